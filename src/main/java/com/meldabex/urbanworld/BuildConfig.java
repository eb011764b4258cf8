package com.meldabex.urbanworld;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
