package com.ralvania.incallrecorder;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
