package tv.seldevo.nativeplayer;

/** Compile-time build metadata. */
public final class BuildConfig {
    public static final String APPLICATION_ID = "tv.seldevo.nativeplayer";
    public static final String DEFAULT_SERVER_URL = "http://media-server.example";

    public static final String UPDATE_MANIFEST_URL =
        "https://downloads.example/seldevo-updates/latest.json";
    public static final String REPORT_ENDPOINT_URL =
        "https://downloads.example/seldevo-api/report-app.php";

    public static final String VERSION_NAME = "0.5.13";
    public static final int VERSION_CODE = 129;

    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String BUILD_TYPE = "debug";
}
