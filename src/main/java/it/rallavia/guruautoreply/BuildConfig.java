package it.rallavia.guruautoreply;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "it.rallavia.guruautoreply";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 124;
    public static final String VERSION_NAME = "1.8.83";
}
