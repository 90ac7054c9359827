package com.lantelix.androidsms;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
