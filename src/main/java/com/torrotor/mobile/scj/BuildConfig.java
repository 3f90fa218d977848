package com.torrotor.mobile.scj;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
