package com.fenrivel.hulovpn.ui.model;

import java.io.Serializable;

/**
 * Serializable type with no fields or methods of its own.
 */
public class SmartServer implements Serializable {
}
