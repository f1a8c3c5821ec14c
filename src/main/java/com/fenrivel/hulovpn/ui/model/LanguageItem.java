package com.fenrivel.hulovpn.ui.model;

/**
 * Holds one language entry, identified by the country-region string passed to the constructor.
 */
public class LanguageItem {

    public LanguageItem(String countryRegion) {
        this.languageCountry = countryRegion;
    }

    public String languageCountry;
}
