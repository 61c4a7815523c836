/*
 * A SqlUtcDateString subtype whose constructors pass a Date or String straight to the parent.
 */
package com.valrefen.network.freeway.saf;

import java.util.Date;

public class LockHandle extends SqlUtcDateString {

    public LockHandle() {
    }

    public LockHandle(Date date) {
        super(date);
    }

    public LockHandle(String date) {
        super(date);
    }
}
