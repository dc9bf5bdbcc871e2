package com.aldenex.unroot;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
