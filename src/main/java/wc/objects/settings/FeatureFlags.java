/*
 * Static settings with fixed answers: the flag is always off and the limit is always four.
 */
package wc.objects.settings;

public final class FeatureFlags {

    public static boolean isEnabled() {
        return false;
    }

    public static int getLimit() {
        return 4;
    }
}
