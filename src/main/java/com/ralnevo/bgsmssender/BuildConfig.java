package com.ralnevo.bgsmssender;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
