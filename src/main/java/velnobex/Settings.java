/*
 * Holds the program's persisted environment settings: window geometry, proxy and FTP proxy
 * details, crawl options, file paths and a recent-files list. The constructor fills every field
 * with a default taken from the screen size and platform paths; load then overwrites those fields
 * from a binary file named by dir and fileName, and save writes them back. The file carries no
 * field names or version, so load and save must read and write the same fields in the same order
 * and with the same types; a change to one without the other shifts every later read. keepOpen is
 * copied by copyFrom but is neither saved nor loaded, so it always starts from its default.
 */
package velnobex;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

/**
 * Contains the environment settings for VelnoBex.
 */
public final class Settings {
    String dir;
    String fileName;
    int windowX;
    int windowY;
    int windowWidth;
    int windowHeight;
    int sidePaneWidth;
    boolean showStatus;

    boolean keepOpen;

    boolean proxyEnabled;
    String proxyHost;
    int proxyPort;

    String ftpProxyHost;
    int ftpProxyPort;
    String username;
    String password;
    boolean localOnly;
    boolean followLinks;
    boolean saveCookies;
    boolean verbose;
    boolean useCache;
    int maxConnections;
    long totalBytes;

    long flags;
    boolean showImages;
    boolean followRedirects;
    boolean checkUpdates;
    String language;
    boolean autoStart;
    String referer;
    int retryCount;
    String cookieFile;
    String logFile;
    String templateFile;
    boolean useHttps;

    boolean ignoreRobots;
    boolean skipExisting;
    boolean showProgress;
    boolean confirmOverwrite;
    boolean compress;

    String filterUrl;
    String outputDir;

    String startPage;
    String homePage;

    /**
     * Raw Vector of path strings, most recent at index 0; addRecent, removeRecent and clearRecent
     * are the shown ways it changes besides load.
     */
    Vector recentFiles;

    public Settings() {
        setDefaults();
    }

    private void setDefaults() {
        dir = WCClass.getSecondaryPath();
        // OS type 1 uses "VelnoBex.opt" and any other type uses "jwc.opt".
        fileName = WCClass.getOsType() != 1 ? "jwc.opt" : "VelnoBex.opt";

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // The window starts centred at three quarters of the screen in each direction, with the
        // side pane a third of that width; a 1600x1200 screen gives x 200, y 150, width 1200,
        // height 900 and side pane 400.
        windowX = screenSize.width / 8;
        windowY = screenSize.height / 8;
        windowWidth = 3 * screenSize.width / 4;
        windowHeight = 3 * screenSize.height / 4;
        sidePaneWidth = windowWidth / 3;

        showStatus = true;
        keepOpen = true;

        proxyEnabled = false;
        proxyHost = "";
        proxyPort = 80;

        ftpProxyHost = "";
        ftpProxyPort = 21;
        username = "";
        password = "";
        localOnly = false;
        followLinks = true;
        saveCookies = true;
        verbose = true;
        useCache = true;
        maxConnections = 5;
        totalBytes = 0;

        // Bit 0 of flags is what isRecursive tests, so the default of 1 makes recursion on.
        flags = 1;
        showImages = true;
        followRedirects = true;
        checkUpdates = false;
        language = "";
        autoStart = false;
        referer = "";
        retryCount = 0;
        cookieFile = "";
        logFile = "";
        templateFile = "";

        useHttps = false;

        ignoreRobots = false;
        skipExisting = false;
        showProgress = true;
        confirmOverwrite = true;
        compress = false;

        filterUrl = "";
        outputDir = "";

        startPage = "";
        homePage = "";

        recentFiles = new Vector();
    }

    // loads and initializes the settings
    public final boolean load() {
        boolean success = true; // report success by default
        try {
            File optFile = new File(dir, fileName);
            // A missing file throws FileNotFoundException, so load returns false and the defaults
            // stay. Fields are assigned as they are read, so a file that ends early leaves the
            // earlier fields loaded and the rest at their defaults.
            RandomAccessFile reader = new RandomAccessFile(optFile, "r");

            windowX = reader.readInt();
            windowY = reader.readInt();
            windowWidth = reader.readInt();
            windowHeight = reader.readInt();
            sidePaneWidth = reader.readInt();
            showStatus = reader.readBoolean();

            proxyEnabled = reader.readBoolean();
            proxyHost = reader.readUTF();
            proxyPort = reader.readInt();

            ftpProxyHost = reader.readUTF();
            ftpProxyPort = reader.readInt();
            username = reader.readUTF();
            password = reader.readUTF();
            localOnly = reader.readBoolean();
            followLinks = reader.readBoolean();
            saveCookies = reader.readBoolean();
            verbose = reader.readBoolean();
            useCache = reader.readBoolean();
            maxConnections = reader.readInt();
            totalBytes = reader.readLong();

            flags = reader.readLong();
            showImages = reader.readBoolean();
            followRedirects = reader.readBoolean();
            checkUpdates = reader.readBoolean();
            language = reader.readUTF();
            autoStart = reader.readBoolean();
            referer = reader.readUTF();
            retryCount = reader.readInt();
            cookieFile = reader.readUTF();
            logFile = reader.readUTF();
            templateFile = reader.readUTF();

            useHttps = reader.readBoolean();

            ignoreRobots = reader.readBoolean();
            skipExisting = reader.readBoolean();
            showProgress = reader.readBoolean();
            confirmOverwrite = reader.readBoolean();
            compress = reader.readBoolean();

            filterUrl = reader.readUTF();
            outputDir = reader.readUTF();

            startPage = reader.readUTF();
            homePage = reader.readUTF();

            // The saved count tells how many strings follow; they are appended to the list already
            // held, which is empty right after construction.
            int recentCount = reader.readInt();
            for (int i=0; i < recentCount; i++) {
                String file = reader.readUTF();
                recentFiles.add(file);
            }

            reader.close(); // close the file reader
        } catch (FileNotFoundException ex) {
            success = false; // signal failure
        } catch (IOException ex) {
            success = false; // signal failure
        }

        return success;
    }

    // saves the settings
    public final boolean save() {
        boolean success = true; // report success by default
        try {
            File optFile = new File(dir, fileName);
            // Mode "rw" creates the file when it is absent, and writing starts at offset 0.
            RandomAccessFile writer = new RandomAccessFile(optFile, "rw");

            writer.writeInt(windowX);
            writer.writeInt(windowY);
            writer.writeInt(windowWidth);
            writer.writeInt(windowHeight);
            writer.writeInt(sidePaneWidth);
            writer.writeBoolean(showStatus);

            writer.writeBoolean(proxyEnabled);
            // Each string goes through writeUTF, so it must be non-null; the defaults are "" for
            // that reason. A string whose encoded form exceeds 65535 bytes throws
            // UTFDataFormatException, an IOException, and save returns false.
            writer.writeUTF(proxyHost);
            writer.writeInt(proxyPort);

            writer.writeUTF(ftpProxyHost);
            writer.writeInt(ftpProxyPort);
            writer.writeUTF(username);
            writer.writeUTF(password);
            writer.writeBoolean(localOnly);
            writer.writeBoolean(followLinks);
            writer.writeBoolean(saveCookies);
            writer.writeBoolean(verbose);
            writer.writeBoolean(useCache);
            writer.writeInt(maxConnections);
            writer.writeLong(totalBytes);

            writer.writeLong(flags);
            writer.writeBoolean(showImages);
            writer.writeBoolean(followRedirects);
            writer.writeBoolean(checkUpdates);
            writer.writeUTF(language);
            writer.writeBoolean(autoStart);
            writer.writeUTF(referer);
            writer.writeInt(retryCount);
            writer.writeUTF(cookieFile);
            writer.writeUTF(logFile);
            writer.writeUTF(templateFile);

            writer.writeBoolean(useHttps);

            writer.writeBoolean(ignoreRobots);
            writer.writeBoolean(skipExisting);
            writer.writeBoolean(showProgress);
            writer.writeBoolean(confirmOverwrite);
            writer.writeBoolean(compress);

            writer.writeUTF(filterUrl);
            writer.writeUTF(outputDir);

            writer.writeUTF(startPage);
            writer.writeUTF(homePage);

            // The count is written before the entries so load knows how many readUTF calls to
            // make.
            int recentCount = recentFiles.size();
            writer.writeInt(recentCount);
            for (int i=0; i < recentFiles.size(); i++) {
                String file = (String)recentFiles.get(i);
                writer.writeUTF(file);
            }

            writer.close(); // close the file
        } catch (FileNotFoundException ex) {
            // signal failure
            success = false;
        } catch (IOException ex) {
            // signal failure
            success = false;
        }

        return success;
    }

    // gets the window bounds
    public final Rectangle getWindowBounds() {
        return new Rectangle(windowX, windowY, windowWidth, windowHeight);
    }

    // sets the window bounds
    public final void setWindowBounds(Rectangle value) {
        windowX = value.x;
        windowY = value.y;
        windowWidth = value.width;
        windowHeight = value.height;
    }

    public final int getSidePaneWidth() {
        return sidePaneWidth;
    }

    public final void setSidePaneWidth(int value) {
        sidePaneWidth = value;
    }

    public final boolean isShowStatus() {
        return showStatus;
    }

    public final void setShowStatus(boolean value) {
        showStatus = value;
    }

    public final boolean isProxyEnabled() {
        return proxyEnabled;
    }

    public final String getProxyHost() {
        return proxyHost;
    }

    /**
     * The ports are handed out as strings.
     */
    public final String getProxyPort() {
        // The int port is turned into its decimal text, so 8080 becomes "8080".
        return Integer.toString(proxyPort);
    }

    public final String getUsername() {
        return username;
    }

    public final String getPassword() {
        return password;
    }

    public final String getFtpProxyHost() {
        return ftpProxyHost;
    }

    public final String getFtpProxyPort() {
        return Integer.toString(ftpProxyPort);
    }

    public final boolean isLocalOnly() {
        return localOnly;
    }

    public final boolean isFollowLinks() {
        return followLinks;
    }

    public final boolean isRecursive() {
        // Only bit 0 matters: flags 3 gives true, flags 2 gives false.
        return (flags & 1L) == 1L;
    }

    /**
     * Both mode checks return a constant false whatever the settings hold.
     */
    public static boolean isSafeMode() {
        return false;
    }

    public static boolean isTestMode() {
        return false;
    }

    /**
     * Strings are shared rather than copied, which is harmless since they are immutable.
     * recentFiles is not copied, so each object keeps its own list.
     */
    public final void copyFrom(Settings value) {
        dir = value.dir;
        fileName = value.fileName;
        windowX = value.windowX;
        windowY = value.windowY;
        windowWidth = value.windowWidth;
        windowHeight = value.windowHeight;
        sidePaneWidth = value.sidePaneWidth;
        showStatus = value.showStatus;

        keepOpen = value.keepOpen;

        proxyEnabled = value.proxyEnabled;
        proxyHost = value.proxyHost;
        proxyPort = value.proxyPort;

        ftpProxyHost = value.ftpProxyHost;
        ftpProxyPort = value.ftpProxyPort;
        username = value.username;
        password = value.password;
        localOnly = value.localOnly;
        followLinks = value.followLinks;
        saveCookies = value.saveCookies;
        verbose = value.verbose;
        useCache = value.useCache;
        maxConnections = value.maxConnections;
        totalBytes = value.totalBytes;

        flags = value.flags;
        showImages = value.showImages;
        followRedirects = value.followRedirects;
        checkUpdates = value.checkUpdates;
        language = value.language;
        autoStart = value.autoStart;
        referer = value.referer;
        retryCount = value.retryCount;
        cookieFile = value.cookieFile;
        logFile = value.logFile;
        templateFile = value.templateFile;

        useHttps = value.useHttps;

        ignoreRobots = value.ignoreRobots;
        skipExisting = value.skipExisting;
        showProgress = value.showProgress;
        confirmOverwrite = value.confirmOverwrite;
        compress = value.compress;

        filterUrl = value.filterUrl;
        outputDir = value.outputDir;

        startPage = value.startPage;
        homePage = value.homePage;
    }

    public final int getRecentCount() {
        return recentFiles.size();
    }

    public final String getRecent(int index) {
        // An index outside 0 to size minus one returns "" instead of throwing; with three entries,
        // index 3 or -1 both give "".
        if (index >= 0 && index <= getRecentCount()-1) {
            return (String)recentFiles.get(index);
        }
        return "";
    }

    public final void addRecent(String file) {
        // The lookup ignores case, so adding "A.TXT" when "a.txt" is listed removes the old entry
        // and puts the new spelling at the top.
        int i = indexOfRecent(file);
        if (i != -1) {
            // already exists
            removeRecent(i); // remove the old one first
        }

        // Shifting moves entries 0 to 2 into slots 1 to 3. With [A,B,C], adding D first appends C
        // to give [A,B,C,C], then copies B and A down to give [A,A,B,C]. An empty list gives -1
        // here and the loop is skipped.
        int count = Math.min(getRecentCount()-1, 2); // shift at most the first three entries down
        for (i = count; i >= 0; i--) {
            String current = (String) recentFiles.get(i);
            // When slot i+1 exists it is overwritten; when the list is one short the last entry is
            // appended instead. A list of four loses its fourth entry, so [A,B,C,E] plus D becomes
            // [D,A,B,C].
            if (i+1 <= getRecentCount()-1) {
                // update the index
                recentFiles.set(i+1, current); // update the index
            }
            else {
                recentFiles.add(current); // add new at the end
            }
        }

        // insert the new one at the top of the list
        if (getRecentCount()>0) {
            // Slot 0 now holds a duplicate of the old first entry, so overwriting it completes the
            // shift; the add branch is only reached when the list was empty.
            recentFiles.set(0, file); // update zero index
        }
        else {
            recentFiles.add(file); // add a new entry
        }
    }

    public final void removeRecent(int index) {
        // An index outside the list is ignored without any change.
        if (index >= 0 && index <= getRecentCount() - 1) {
            int count = getRecentCount();
            // Each later entry moves up one slot, so removing index 0 from [A,B,C] gives [B,C,C]
            // before the last slot is dropped, leaving [B,C].
            for (int i = index; i < count-1; i++) {
                String next = (String) recentFiles.get(i+1);
                recentFiles.set(i, next); // move the following entry up
            }

            // finally remove the last item
            if (count>0) {
                recentFiles.remove(count-1); // remove the last index
            }
        }
    }

    private int indexOfRecent(String file) {
        int count = getRecentCount();
        for (int i=0; i<count; i++) {
            String current = (String)recentFiles.get(i);
            // The first case-insensitive match wins, and -1 means the file is not listed.
            if (file.compareToIgnoreCase(current)==0) {
                // return the found instance
              return i;
            }
        }
        return -1;
    }

    public final void clearRecent() {
        recentFiles.removeAllElements();
    }

    public final boolean isSaveCookies() {
        return saveCookies;
    }

    public final boolean isVerbose() {
        return verbose;
    }

    public final String getOutputDir() {
        return outputDir;
    }

    public final void setOutputDir(String value) {
        outputDir = value;
    }
}
