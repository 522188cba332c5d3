package com.lansaria.insight32.android;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
