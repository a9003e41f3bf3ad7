package com.duowan.voicegame;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
