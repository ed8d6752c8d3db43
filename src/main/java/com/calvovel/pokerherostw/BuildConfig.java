package com.calvovel.pokerherostw;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
