package com.zalnonix.sitaemultichoice;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
