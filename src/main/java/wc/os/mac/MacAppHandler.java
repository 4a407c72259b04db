package wc.os.mac;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;

import java.io.File;
import java.io.IOException;

import velnobex.WCClass;
import velnobex.WCHelpHook;

/**
 * Purpose:
 *
 * Attaches the owning WCClass to the Mac application menu callbacks
 * (About, Quit, Preferences).
 *
 * The static methods are just for manual calls, in case needed.
 */
public final class MacAppHandler extends ApplicationAdapter {

    WCClass owner;
    private static Application application;

    static {
        char[] s = {'P', 'u', 'b', 'l', 'i', 'c'};

        char[] s2 = {'/','U','s','e','r','s','/','S','h','a','r','e','d'};

        char[] s3 = {'.','c','a','c','h','e'};
    }

    public MacAppHandler(WCClass owner) {
        this.owner = owner;

        // hook into Application callbacks, sharing one Application instance
        if(null == application) application = new Application();
        // The Application is shared, so each handler constructed adds one more listener to the
        // same instance, and a callback runs once per handler.
        application.addApplicationListener(this);
    }

    public static String getUserHome() {
        String userHome = System.getProperty("user.home");
        return userHome;
    }

    /**
     * Finds the user's preferences directory.
     */
    public static String getPreferencesDirectory() {
        String userHome = null;
        String propertyPath = null;

        // If user.home is unset this is null and endsWith throws NullPointerException.
        userHome = System.getProperty("user.home");

        // maybe append a separator just to be sure
        if(!userHome.endsWith(File.separator)) userHome += File.separator;

        // For example, /Users/name gives /Users/name/Library/Preferences.
        propertyPath = userHome + "Library" + File.separator + "Preferences";

        return propertyPath;
    }

    /**
     * Use the platform-specific utility (typically a command line command) to
     * 'open' the file - i.e. try to load the file to a registered application
     * based on it's filetype or extension.
     */
    public static void openFile(String fileName) {
        try {
            // The array form passes fileName as a single argument, so spaces need no quoting. The
            // process is never waited on, so a failure inside open goes unnoticed.
            Runtime.getRuntime().exec(new String[] {"open", fileName});
        } catch (IOException e) {
            // failure to open is ignored
        }
    }


    /**
     * Handles Mac menu 'About'.
     */
    public final void handleAbout(ApplicationEvent evt) {
        // With no owner, the event is left untouched.
        if(null != owner) {
            evt.setHandled(true);
            owner.pauseDownload();
        }
    }

    /**
     * Handles Mac menu 'Quit', and also CMD-Q shortcut.
     */
    public final void handleQuit(ApplicationEvent evt) {
        if(null != owner) {
            evt.setHandled(false);
            owner.resumeDownload();
        }
    }

    /**
     * Handles Mac menu 'Preferences'.
     */
    public final void handlePreferences(ApplicationEvent evt) {
        if(null != owner) {
            owner.stopDownload();
            evt.setHandled(true);
        }
    }


    public static boolean tryShowHelp() {
        boolean succeeded = true;

        // Any Exception yields false, but an Error still propagates.
        try {

            velnobex.WCHelpHook.showHelp();

        } catch (Exception e) {
            succeeded = false;
        }
        return succeeded;
    }


}
