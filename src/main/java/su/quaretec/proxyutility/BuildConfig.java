package su.quaretec.proxyutility;

/** Build constants; a Gradle build generates this class, the Maven build keeps it as source. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "su.quaretec.proxyutility";
    public static final int VERSION_CODE = 1099;
    public static final String VERSION_NAME = "1.11.0";
    public static final boolean IS_REMOVE_SETTINGS_FLAG_VIA_META_PARAM = true;
}
