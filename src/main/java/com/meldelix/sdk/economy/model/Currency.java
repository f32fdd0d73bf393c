/*
 * Holds a currency's code and its singular and plural display names, set once by the constructor
 * and only read afterwards. isExactMatch compares all three fields, so two currencies with the
 * same code but a changed display name do not match.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.util.EqualsUtils;

/**
 * A virtual currency of the game, with its display names.
 */
public class Currency {
    /** The currency code. */
    protected String mCode;
    /** The name for an amount of one. */
    protected String mNameSingular;
    /** The name for any other amount. */
    protected String mNamePlural;

    /**
     * Creates a currency with the given code and names.
     * @param code the currency code
     * @param nameSingular the singular name
     * @param namePlural the plural name
     */
    public Currency(String code, String nameSingular, String namePlural) {
        this.mCode = code;
        this.mNameSingular = nameSingular;
        this.mNamePlural = namePlural;
    }

    public String getCode() {
        return mCode;
    }

    public String getNameSingular() {
        return mNameSingular;
    }

    public String getNamePlural() {
        return mNamePlural;
    }

    /**
     * Test to see if the other currency EXACTLY equals this one: code and both names.
     * @param other currency to compare
     * @return true if all three fields match
     */
    public boolean isExactMatch(final Currency other) {
        // other must not be null, since its fields are read directly; each pair of fields is
        // compared through EqualsUtils.areEqual.
        return EqualsUtils.areEqual(this.mCode, other.mCode) &&
                EqualsUtils.areEqual(this.mNameSingular, other.mNameSingular) &&
                EqualsUtils.areEqual(this.mNamePlural, other.mNamePlural);
    }

    @Override
    public String toString() {
        return "Code:" + mCode + "Singular:" + mNameSingular + "Plural:" + mNamePlural;
    }
}
