package ru.elletix.app;

/**
 * Build-time configuration values.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ru.elletix.app";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "site";
    public static final int VERSION_CODE = 23;
    public static final String VERSION_NAME = "1.2.7";

    // Update channel and whether the app updates itself.
    public static final String UPDATE_CHANNEL = "site";
    public static final boolean SELF_UPDATE = true;
}
