/*
 * Starts the application and holds shared static helpers. The constructor detects the operating
 * system, creates the Mac handler, feature flags, Project and MainFrame, then places and shows the
 * frame at its saved bounds. The static osType, read by other classes through getOsType, stays 0
 * until a WCClass is constructed. The other statics wrap MacAppHandler paths and file opening,
 * build OS-specific image paths and compose the title.
 */
package velnobex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.UIManager;

import wc.objects.settings.FeatureFlags;
import wc.os.mac.MacAppHandler;

public class WCClass {
	/**
	 * getAppTitle joins these characters into a string and appends them after a space when
	 * FeatureFlags.isEnabled() is true.
	 */
	static final char[] trialSuffixChars = {'(', 'T', 'r', 'i', 'a', 'l', ' ',
	'V', 'e', 'r', 's', 'i', 'o', 'n', ')'};
	
	// 0 = Windows, 1 = Mac, 2 = Linux
	static int osType = 0;

	static MacAppHandler macSupport;
	static FeatureFlags registration;
  /**
   * False here, so the constructor validates the frame instead of packing it, and then applies the
   * saved bounds.
   */
  boolean packOnCreate = false;
	
	// Main Objects
	Project downloadJob;
	public MainFrame mainFrame;

	public WCClass() {

                // Detect OS and construct Mac support object
                WCClass.detectOs();
                // detectOs runs first, so osType is already set when the handler and the frame are
                // constructed.
                WCClass.macSupport = new MacAppHandler(this);
                
                WCClass.registration = new FeatureFlags();

		// Create Download Project
		this.downloadJob = new Project();

		// Create Frame
		this.mainFrame = new MainFrame(downloadJob);

		// Display Main Window
		if(packOnCreate)
		   this.mainFrame.pack();
		else
		   this.mainFrame.validate();
		Dimension realSize;
		// Only the width and height of the saved bounds replace the current size; x and y become
		// the location.
		Rectangle r = mainFrame.getSavedBounds();
		realSize = mainFrame.getSize();
                realSize.width = r.width;
                realSize.height = r.height;
                mainFrame.setLocation(r.x, r.y);
		mainFrame.setSize(realSize);
		mainFrame.finishLayout();
		mainFrame.setVisible(true);
	}
	
	//Main of VelnoBex
	public static void main(String[] args) {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch(Exception ex) {
			// A failed look-and-feel change is only printed, and startup continues with the
			// default look and feel.
			ex.printStackTrace();
		}
		new WCClass();
	}

	/**
	 * An interruption ends the sleep early without being reported to the caller.
	 */
	public static void sleepMillis(int time) {
	  try{Thread.sleep(time); }
	  catch(InterruptedException e) {
	  }
	}

        /**
         * A case-insensitive substring match, checked in order: "Mac OS X" lowercases to "mac os
         * x" and gives 1, while an unmatched name such as "SunOS" falls back to 0.
         */
        private static void detectOs() {
         // Extract Operating system
	 String osName = System.getProperty("os.name").toLowerCase();

         // Determine Current Operating System that we're On
         if (osName.indexOf("windows") != -1) {
                 osType = 0;
         } else if (osName.indexOf("mac") != -1) {
                 osType = 1;
         } else if (osName.indexOf("linux") != -1) {
                 osType = 2;
         } else {
                 osType = 0;
         }

        }
         
        public static int getOsType() {
            return osType;
        }

        public static String getPrimaryPath() {
            return MacAppHandler.getUserHome();
        }

        public static String getSecondaryPath() {
            return MacAppHandler.getPreferencesDirectory();
        }

        public static void openLocation(String s) {
           PathUtils u = new PathUtils();
           String cmd = s;
           if (!u.hasUrlPrefix(cmd)) 
               cmd = "file://" + cmd;
           MacAppHandler.openFile(cmd);
        }

        public static String lineSeparator() {
           return System.getProperty("line.separator");
        }

        public final void pauseDownload() {
                mainFrame.pauseDownload();
        }

        public final void resumeDownload() {
                mainFrame.resumeDownload();
        }

        public final void stopDownload() {
                mainFrame.stopDownload();
        }

        public static java.awt.Color backgroundColor() {
                // Packs red, green and blue into one int as 0xRRGGBB with each channel at 176,
                // giving a mid-light gray.
                Color whiter = new Color(176+176*256+176*256*256);
                return whiter;
        }

        public static java.net.URL getImageResource(String s) {
            final String pre_image_path = "images/";
            String targetPath = pre_image_path;
            // Builds images/<os>/<name>, for example images/mac/dlg/about_logo.gif. The path is
            // resolved relative to the class velnobex.WCClass.
            // getResource returns null when nothing is found.
            if (WCClass.getOsType() == 0) {
                    targetPath = targetPath + "win/";
            } else if (WCClass.getOsType() == 1) {
                    targetPath = targetPath + "mac/";
            } else if (WCClass.getOsType() == 2) {
                    targetPath = targetPath + "linux/";
            }
            String images_path = targetPath + s;
            java.net.URL url = WCClass.class.getResource(images_path);
            return url;
        }

        public static boolean isLicensed() {
	    return MacAppHandler.tryShowHelp();
        }

        public static String getAppTitle() {
            String s = null;
            s = "VelnoBex";
            if(FeatureFlags.isEnabled()) {
	       s = s + " " + String.valueOf(WCClass.trialSuffixChars);
	    }
            return s;
        }
	
} // public class WCClass
