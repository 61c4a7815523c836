/*
 * Maps account kinds to one-letter codes; UNSPECIFIED's code is null.
 */
package com.valrefen.poilib.host;

public enum AccountType
{
    CHECKING("C"),
    SAVINGS("S"),
    UNSPECIFIED(null)
    ;

    public final String value;

    AccountType(String value)
    {
        this.value = value;
    }
}
