package app.valrodex.app;

/** Build constants (the values of the manifest's versionName and versionCode). */
public final class BuildConfig {
    public static final String APPLICATION_ID = "app.valrodex.app";
    public static final String VERSION_NAME = "0.120.1";
    public static final int VERSION_CODE = 120;

    private BuildConfig() {}
}
