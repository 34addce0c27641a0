/*
 * Holds one compile-time constant; the private constructor keeps the class from being
 * instantiated.
 */
package unnamed;

/**
 * Build-time settings. useCustomDownloadDir picks the app's own public folder for downloads
 * instead of the system Downloads folder.
 */
public final class AppConfig {

    public static final boolean useCustomDownloadDir = false;

    private AppConfig() {
    }
}
