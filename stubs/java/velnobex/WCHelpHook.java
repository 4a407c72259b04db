package velnobex;

/**
 * Stand-in for the licence hook that MacAppHandler.tryShowHelp calls. There is no licence
 * service here, so it always refuses, and WCClass.isLicensed() stays false.
 */
public final class WCHelpHook {

    public static void showHelp() {
        throw new IllegalStateException("no licence");
    }
}
