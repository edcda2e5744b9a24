package com.bririvan.android.imclient;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
