package com.fenrivel.hulovpn.ui.model;

/**
 * Holds title and description text for a yearly plan and a monthly plan.
 */
public class SubscriptionInfo {

    public String yearTitle;

    public String yearDesc;

    public String monthTitle;

    public String monthDesc;
}
