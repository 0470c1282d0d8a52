package com.taltero.yr;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
