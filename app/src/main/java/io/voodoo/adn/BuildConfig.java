package io.voodoo.adn;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final boolean FORCE_LOGS = false;
    public static final String LIBRARY_PACKAGE_NAME = "io.voodoo.adn";
    public static final String BUILD_TYPE = "release";
    public static final String SDK_VERSION = "3.3.1";
    public static final String ADAPTER_VERSION = "3.3.1.1";
    public static final String EXTRA_FEATURE_VERSION = "3.3.1.1";
    public static final String TRACKER_BASE_URL = "https://tracker.example/sdk";
}
