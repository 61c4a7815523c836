package com.valrefen.network.saf.safdatabase;

/**
 * Utility class to keep a reference to a single code R string.
 * {@link #string}
 */

public final class R {

    private R() {}

    /**
     * A class of constants representing XML resource IDs for strings files
     */

    public static final class string {
        private string() {}
        public static final int app_name = 2131755077;
    }
}
