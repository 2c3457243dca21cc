package config;

/**
 * Features switched on in this build.
 */
public final class FeatureFlags {
    public static boolean autoConnectVisible = true;

    private FeatureFlags() {
    }
}
