package com.pax.dal;

import com.pax.dal.entity.ENavigationKey;

/**
 * Stand-in for the PAX NeptuneLite device abstraction layer (vendor SDK, not served by any
 * registry), with the members the app and the EFT service call.
 */
public interface IDAL {
    IPrinter getPrinter();

    boolean checkNavigationKeyEnabled(ENavigationKey key);

    void enableNavigationKey(ENavigationKey key, boolean enable);

    void showNavigationBar();

    void hideNavigationBar();

    boolean checkNavigationBarVisible();
}
