package app.selsario;

public final class BuildConfig {
    /**
     * Application id.
     */
    public static final String APPLICATION_ID = "app.selsario";
    /**
     * Build type name (debug / release).
     */
    public static final String BUILD_TYPE = "release";
    /**
     * Product flavor name.
     */
    public static final String FLAVOR = "web";
    /**
     * App version code.
     */
    public static final int VERSION_CODE = 1000902;
    /**
     * App version name.
     */
    public static final String VERSION_NAME = "1.0.9";

    /**
     * Whether this is a debug build.
     */
    public static final boolean DEBUG = false;
}
