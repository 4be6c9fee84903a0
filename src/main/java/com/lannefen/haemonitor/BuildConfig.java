package com.lannefen.haemonitor;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
