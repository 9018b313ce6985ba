package com.drarebex.tclib;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
