package com.hp.libpageliftkernel;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
