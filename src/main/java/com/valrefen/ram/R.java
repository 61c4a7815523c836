package com.valrefen.ram;

/**
 * Top level resource class.
 */
public final class R {

    private R() {
        // Purely static resource access
    }

    public static final class string {

        private string() {
            // Purely static resource access
        }

        public static final int app_name = 0x7f100045;
    }
}
