/*
 * Describes a currency: its name, its fraction digit count, and two symbol forms. Each symbol form
 * has a grapheme, a template and a right-to-left flag.
 */
package com.fenrivel.hulovpn.ui.model;

public class CurrencyInfo {

    public String name;

    public int fractionSize;

    public static class Symbol {
        public String grapheme;
        public String template;
        public boolean rtl;
    }

    public Symbol symbol;

    public Symbol uniqSymbol;
}
