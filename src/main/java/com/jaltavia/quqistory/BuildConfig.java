package com.jaltavia.quqistory;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
