package com.pax.neptunelite.api;

import android.content.Context;

import com.pax.dal.IDAL;
import com.pax.dal.IPrinter;
import com.pax.dal.entity.ENavigationKey;

import java.util.EnumSet;

/**
 * Stand-in for PAX NeptuneLiteUser (vendor SDK, not served by any registry). It hands out a device
 * layer that keeps the navigation bar and key states in memory and a printer that is always idle,
 * as a PAX terminal without a job would report.
 */
public class NeptuneLiteUser {

    private static NeptuneLiteUser instance;
    private IDAL dal;

    public static NeptuneLiteUser getInstance() {
        if (instance == null) {
            instance = new NeptuneLiteUser();
        }
        return instance;
    }

    public synchronized IDAL getDal(Context context) throws Exception {
        if (dal == null) {
            dal = new StandInDal();
        }
        return dal;
    }

    private static class StandInDal implements IDAL {
        private final EnumSet<ENavigationKey> enabled = EnumSet.allOf(ENavigationKey.class);
        private boolean barVisible = true;
        private final IPrinter printer = new IPrinter() {
            @Override
            public int getStatus() {
                return -4;
            }

            @Override
            public int start() {
                // Nothing is printed here and 0 comes back, whereas a PAX printer prints its
                // buffered job on start().
                return 0;
            }
        };

        @Override
        public IPrinter getPrinter() {
            return printer;
        }

        @Override
        public boolean checkNavigationKeyEnabled(ENavigationKey key) {
            return enabled.contains(key);
        }

        @Override
        public void enableNavigationKey(ENavigationKey key, boolean enable) {
            if (enable) enabled.add(key);
            else enabled.remove(key);
        }

        @Override
        public void showNavigationBar() {
            barVisible = true;
        }

        @Override
        public void hideNavigationBar() {
            barVisible = false;
        }

        @Override
        public boolean checkNavigationBarVisible() {
            return barVisible;
        }
    }
}
