package com.example.icecastplayer;

/**
 * Generated class for a build.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.example.icecastplayer";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 5;
    public static final String VERSION_NAME = "1.6";
    public static final String UPDATE_CONFIG_URL = "https://updates.castplayer.example/config/update.json";
}
