package com.pax.dal.entity;

/**
 * Stand-in for the PAX DAL navigation key enum (vendor SDK, not served by any registry).
 */
public enum ENavigationKey {
    BACK, HOME, RECENT
}
