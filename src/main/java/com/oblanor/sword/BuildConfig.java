package com.oblanor.sword;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
}
