package com.valrefen.network.freeway;

@SuppressWarnings("ALL")
public final class BuildConfig {
    public static final String VERSION_NAME = "2.24.0";
}
