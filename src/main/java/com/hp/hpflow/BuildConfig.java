package com.hp.hpflow;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
