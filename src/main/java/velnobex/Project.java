/*
 * Holds one download project: crawl options, the tree of links to fetch, the counters and flags of
 * a running download, and a text log kept in a file beside the project. A run goes through
 * showOptions, which picks the mode, then prepareDownload, which resets tree states, counters and
 * flags, then download, which each fetch thread runs as its loop, and ends with finish. The thread
 * calling download with primary true takes the first item, starts WorkerThread objects in slots 1
 * and up, and alone decides that the work has run out. All threads share the tree and the
 * counters, which change through synchronized helpers. Tree, status and text updates are queued to
 * the Swing event thread, while saveProject and loadProject store a marker, the options and the
 * tree, in that order, in one file.
 */
package velnobex;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.SwingUtilities;

// Download project: crawl settings, the link tree, download counters and the session log.
public final class Project {

    /**
     * Main window. The notify methods tolerate it being null, but prepareDownload, clearLog,
     * readLog and appendLog call it directly, so it must be set before a run or a project load.
     */
    MainFrame ui = null;
    Settings settings = null;
    CrawlSettings options;
    /**
     * Link tree shared by every download thread; nodes are added through the synchronized addItem
     * and addPageItem.
     */
    FileTree queue;
    boolean loaded = false;
    boolean changed = false;
    /**
     * An empty filePath means the project has never been saved; getLogPath then builds the log
     * name from the output folder and the title instead.
     */
    String filePath = "";
    String logPath = "";

    /**
     * Local output folder chosen by resolveStartUrl, always ending in a separator once set there.
     */
    String startUrl = "";
    String currentFile = "";
    /**
     * Selects both the start URL in options and the root node returned by getItem; convertLinks
     * steps it through the start URLs and sets it back to 0.
     */
    int currentIndex = 0;
    boolean running = false;
    boolean preview = false;
    boolean refreshing = false;
    boolean checking = false;
    /**
     * Set by stop(). download's loop condition and shouldContinue test it, and prepareDownload and
     * finish clear it.
     */
    boolean stopped = false;
    boolean paused = false;
    /**
     * finish posts its closing message and counters only while this is false; prepareDownload
     * clears it for each run.
     */
    boolean summarized = false;
    /**
     * Cleared by the primary thread when it finds no node and no busy worker; worker threads that
     * find no node then leave their loop.
     */
    boolean active;
    /**
     * 0 after a user stop or a normal end, 1 for the file-count limit, 2 for the time limit, 3 for
     * the total-size limit, as set in shouldContinue and spelled out by finish and appendLog.
     */
    int stopReason = 0;
    boolean readOnly = false;
    /**
     * Download mode picked by showOptions, one of 1, 2, 4 or 8; prepareDownload, resetCounters,
     * getDisplayCount, shouldContinue and download branch on it.
     */
    int mode = 1;
    int threadLimit = 10;
    int fileCount = 0;
    int errorCount = 0;
    /**
     * Raised before every fetch attempt and lowered only when the attempt fails or its file is
     * rejected, so it grows with accepted items instead of returning to zero; shouldContinue
     * compares it with getMaxPages().
     */
    int activeThreads = 0;
    long totalBytes = 0;
    /**
     * Fixed by resetCounters at the start of a run; getDisplayCount shows it in modes 4 and 8.
     */
    int baseCount = 0;
    /**
     * pageCount, savedCount and skipCount are filled by computeCounts from the tree before a run;
     * resetCounters then seeds baseCount and fileCount from them.
     */
    int pageCount = 0;
    int savedCount = 0;
    int skipCount = 0;
    boolean ready = false;
    FileNode selected = null;
    /**
     * Full length of every file fetched in this run, while totalBytes only gains the change in
     * size when a file is fetched again.
     */
    int sessionBytes;
    /**
     * Stamped by prepareDownload; the time limit in shouldContinue is measured from it.
     */
    Date startTime;
    /**
     * Download threads indexed by thread id, capped at 100 slots; startThreads fills only slots 1
     * and up, and hasPendingWork reads them.
     */
    WorkerThread[] threads = new WorkerThread[100];
    /**
     * idle[id] is true while that thread found no node to fetch, which lets the primary thread
     * tell whether any worker is still busy.
     */
    boolean[] idle = new boolean[100];

    /**
     * Defaults are set before the tree is built, because the root is created from
     * options.title.
     */
    public Project() {
        options = new CrawlSettings();
        options.setDefaults();
        queue = new FileTree();
        hasStartItem();
    }

    public final void setUi(MainFrame ui) {
        this.ui = ui;
    }

    public final void setSettings(Settings settings) {
        this.settings = settings;
    }

    public final FileNode getQueueHead() {
        return queue.getRoot();
    }

    /**
     * Renames the root node to the given URL; returns false only when the tree has no root.
     */
    public final boolean setCurrentUrl(String url) {
        FileNode head;
        head = getQueueHead();
        if (head == null) {
            return false;
        }
        head.setName(url);
        return true;
    }

    /**
     * Synchronized because several download threads add nodes at once; the project is marked
     * changed only when the tree returned a node for the addition.
     */
    public final synchronized FileNode addItem(FileNode node) {
        FileNode added;
        added = queue.addLeaf(node);
        if (added != null) {
            setChanged(true);
        }
        return added;
    }

    /**
     * Same as addItem but adds through addGroup.
     */
    public final synchronized FileNode addPageItem(FileNode node) {
        FileNode added;
        added = queue.addGroup(node);
        if (added != null) {
            setChanged(true);
        }
        return added;
    }

    /**
     * Cuts off a fragment before searching from the root, so "page.html#top" finds the node named
     * "page.html"; a URL without '#' is searched as given.
     */
    public final FileNode findItem(String url) {
        FileNode found;
        int anchor;
        anchor = url.indexOf("#");
        if (anchor != -1) {
            url = url.substring(0, anchor);
        }
        found = queue.findByName(getQueueHead(), url);
        return found;
    }

    public final int getMode() {
        return mode;
    }

    public final boolean isReady() {
        return ready;
    }

    public final FileNode getSelected() {
        return selected;
    }

    /**
     * Creates the folders above a file path. Returns false when the path has no parent and also
     * whenever mkdirs creates nothing, which includes a folder that already exists, so copyFile
     * ignores the result.
     */
    public final boolean makeDirectory(String filePath) {
        PathUtils scratch;
        String parent;
        scratch = new PathUtils();
        parent = scratch.getParentPath(filePath);
        if (parent.length() == 0) {
            return false;
        }
        return createDirectories(parent);
    }

    /**
     * Returns false instead of throwing when the security manager refuses; mkdirs also creates any
     * missing parents.
     */
    private static boolean createDirectories(String path) {
        File dir;
        boolean created;
        created = false;
        try {
            dir = new File(path, "");
            created = dir.mkdirs();
        } catch (SecurityException exc) {
            created = false;
        }
        return created;
    }

    /**
     * File.delete removes a directory only when it is empty, so callers that delete a file and
     * then its parent remove the folder only when that file was its last entry.
     */
    private static boolean deleteDirectory(String path) {
        File dir;
        boolean deleted;
        deleted = false;
        try {
            dir = new File(path, "");
            deleted = dir.delete();
        } catch (SecurityException exc) {
            deleted = false;
        }
        return deleted;
    }

    private static boolean deleteFile(String path) {
        File file;
        boolean deleted;
        deleted = false;
        try {
            file = new File(path);
            deleted = file.delete();
        } catch (SecurityException exc) {
            deleted = false;
        }
        return deleted;
    }

    /**
     * Copies in 100 KB chunks after creating the target's folders and returns false on any
     * security or I/O error.
     */
    public final boolean copyFile(String srcPath, String dstPath) {
        DataInputStream in;
        DataOutputStream out;
        boolean ok;
        int len;
        byte[] buf;
        ok = true;
        try {
            // Paths equal when case is ignored count as a successful copy; opening the target for
            // writing would otherwise truncate the very file being read.
            if (srcPath.compareToIgnoreCase(dstPath) == 0) {
                return true;
            }
            in = new DataInputStream(new FileInputStream(srcPath));
            makeDirectory(dstPath);
            out = new DataOutputStream(new FileOutputStream(dstPath));
            buf = new byte[100 * 1024];
            while ((len = in.read(buf, 0, buf.length)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        } catch (SecurityException exc) {
            ok = false;
        } catch (FileNotFoundException exc) {
            ok = false;
        } catch (IOException exc) {
            ok = false;
        }
        return ok;
    }

    private static boolean fileExists(String path) {
        File file;
        boolean exists;
        exists = false;
        try {
            file = new File(path);
            exists = file.exists();
        } catch (SecurityException exc) {
            exists = false;
        }
        return exists;
    }

    /**
     * Starts a DownloadWorker and returns true at once; the run itself happens on that thread.
     * startLinkConversion differs only in the second constructor argument.
     */
    public final boolean startDownload() {
        DownloadWorker worker;
        worker = new DownloadWorker(this, 0);
        worker.start();
        return true;
    }

    /**
     * Sets the flag that download's loop and shouldContinue check; shouldContinue then leaves
     * stopReason at 0 so a user stop is not reported as a limit. paused is cleared here because
     * prepareDownload does not reset it, and refreshing and checking are cleared as well.
     */
    public final boolean stop() {
        stopped = true;
        paused = false;
        if (refreshing) {
            refreshing = false;
        }
        if (checking) {
            checking = false;
        }
        return true;
    }

    public final boolean setPaused(boolean val) {
        paused = val;
        return true;
    }

    /**
     * Readies tree states, counters, flags and the log for a run in the current mode; download
     * must come after it. The tree changes and counter reset happen before resolveStartUrl, which
     * returns false when no output folder is configured, and then running stays unset.
     */
    public final boolean prepareDownload() {
        PathUtils scratch;
        int mode;
        mode = getMode();
        // Mode 1 with the regex option on rebuilds the tree as a bare root and reloads the view;
        // without it the tree is kept and setAllTypes gets (0, 6) from the root or the selection,
        // and the root is redrawn.
        if (mode == 1) {
            if (options.isUseRegex()) {
                clearItems();
                hasStartItem();
                ui.reloadTree();
            }
            else {
                changeItemState(0, 6);
                notifyItem(true, getQueueHead());
            }
        }
        else if (mode == 2) {
            changeItemState(0, 1);
        }
        else if (mode == 8) {
            changeSelectedState(3, 1);
        }
        scratch = new PathUtils();
        resetCounters();
        if (!resolveStartUrl(true)) {
            return false;
        }
        // currentFile holds the directory part of the active start URL.
        currentFile = scratch.getDirectoryUrl(options.getStartUrl(currentIndex));
        running = true;
        stopped = false;
        active = true;
        stopReason = 0;
        summarized = false;
        ui.setControlsEnabled(false);
        // The log file is derived from the project path and emptied, so each run starts a fresh
        // log.
        logPath = getLogPath(filePath);
        clearLog();
        // Must be stamped before any thread reaches shouldContinue, which subtracts it from the
        // current time for the time limit.
        startTime = new Date();
        // Order stays 4 until finish replaces it, so a project saved during the run stores 4,
        // which showOptions treats like the stopped order 1 and offers mode 2 for.
        options.setOrder(4);
        setChanged(true);
        // Node counts are refreshed after the tree states were changed above.
        queue.recountNodes();
        refreshUi();
        return true;
    }

    /**
     * Ends a run. options.order records how it ended: 1 after a stop or a limit, 2 after a full
     * download, 3 after a full preview. Unless summarized is set, the end message and the counters
     * are posted, e.g. stopReason 2 gives "Stopped - Total Time exceeded the limit". The run flags
     * are cleared afterwards in every case.
     */
    public final void finish() {
        String msg;
        String reason;
        if (!isPreview()) {
            options.setOrder(stopped || stopReason != 0 ? 1 : 2);
        }
        else {
            options.setOrder(stopped || stopReason != 0 ? 1 : 3);
        }
        if (!summarized) {
            if (stopped || stopReason != 0) {
                msg = "Stopped";
                switch (stopReason) {
                case 1:
                    reason = " - Number of Files exceeded the limit";
                    break;
                case 2:
                    reason = " - Total Time exceeded the limit";
                    break;
                case 3:
                    reason = " - Total Disk Space exceeded the limit";
                    break;
                default:
                    reason = "";
                    break;
                }
                if (reason.length() > 0) {
                    msg = msg + reason;
                }
            }
            else {
                msg = "Completed";
            }
            notifyText(msg, 32);
            updateCounters();
            notifyRefresh();
        }
        running = false;
        preview = false;
        stopped = false;
        active = false;
        refreshUi();
    }

    /**
     * Fetch loop run by every download thread, with threadId indexing threads and idle. With
     * primary true the thread takes the first item, restarts missing workers on each pass and
     * alone decides when the work has run out; other threads leave when active is cleared or their
     * id reaches getMaxLevels(). It returns true in every case.
     */
    public final boolean download(String startUrl, int threadId, boolean primary) {
        FileNode node;
        HttpDownloader downloader;
        HtmlLinkScanner scanner;
        PathUtils scratch;
        MathUtils pathHolder;
        MathUtils retryHolder;
        MathUtils skipHolder;
        MathUtils urlHolder;
        MathUtils throttleHolder;
        Date downloadStart;
        boolean forceFile;
        boolean deepLevel;
        boolean leafNode;
        boolean lastAttempt;
        String url;
        String localPath;
        String parentPath;
        String content;
        long sizeBefore;
        node = null;
        downloader = new HttpDownloader();
        scanner = new HtmlLinkScanner(this);
        scratch = new PathUtils();
        pathHolder = new MathUtils();
        retryHolder = new MathUtils();
        skipHolder = new MathUtils();
        urlHolder = new MathUtils();
        downloadStart = new Date();
        throttleHolder = new MathUtils();
        // The first throttle call of this thread returns without waiting and clears this flag.
        throttleHolder.flagHolder.value = true;
        if (primary) {
            forceFile = true;
        }
        else {
            forceFile = false;
        }
        url = "";
        // Mode 1 on the primary thread: the start URL passed in is fetched, and a relative one is
        // first turned into a file URL. The root node is claimed with status 1 when its status is
        // 0 or 4; otherwise the next node from the tree is taken and its url replaces the start
        // URL.
        if (forceFile && getMode() == 1) {
            if (forceFile && startUrl != "") {
                url = startUrl;
                if (startUrl != "" && !scratch.isAbsoluteUrl(url)) {
                    url = PathUtils.toFileUrl(url);
                }
            }
            if (forceFile && (node = getItem()) != null) {
                if (node.getStatus() == 0 || node.getStatus() == 4) {
                    node.setStatus(1);
                }
                else {
                    node = findNextItem();
                    if (node != null) {
                        url = node.url;
                    }
                }
            }
        }
        else {
            // Other modes, or a non-primary thread: a primary thread takes its first node from
            // findNextItem, while a worker starts with an empty url and waits for the node search
            // at the end of the pass.
            if (forceFile) {
                node = findNextItem();
                if (node != null) {
                    url = node.url;
                }
            }
            if ((getMode() == 4 || getMode() == 8) && forceFile) {
                notifyText("Downloading...", 32);
            }
        }
        // The first URL goes through the scanner's scanString and the text it returns replaces
        // url.
        if (forceFile) {
            String biased;
            scanner.scanString(url, urlHolder.textHolder);
            biased = urlHolder.textHolder.value;
            url = biased;
        }
        // Each pass fetches url when it is not empty, picks the next node, and leaves through
        // shouldContinue; while paused a pass only sleeps 500 ms.
        while (!stopped) {
            if (isPaused()) {
                WCClass.sleepMillis(500);
            }
            else {
                if (url != "") {
                    incrementActive();
                    idle[threadId] = false;
                    if (node == null) {
                        deepLevel = true;
                        leafNode = true;
                    }
                    else {
                        // deepLevel holds for node depths below half of getThreadCount(), e.g.
                        // depths 0 to 2 when it is 6; only then does the URL written by
                        // buildLocalPath replace url.
                        deepLevel = node.depth < options.getThreadCount() / 2;
                        leafNode = node.count == 1;
                    }
                    localPath = scratch.buildLocalPath(url, deepLevel, leafNode, this, pathHolder.textHolder);
                    if (deepLevel) {
                        url = pathHolder.textHolder.value;
                    }
                    if (forceFile) {
                        notifyText("Downloading...", 32);
                    }
                    if (forceFile) {
                        // lastAttempt tells the downloader whether a failure is final: never for
                        // the first item, for a node once its depth reaches getThreadCount(), and
                        // always when there is no node. parentPath is the parent node's url, or
                        // empty.
                        lastAttempt = false;
                        parentPath = "";
                    }
                    else if (node != null) {
                        lastAttempt = node.depth >= options.getThreadCount();
                        if (node.parent != null) {
                            parentPath = node.parent.url;
                        }
                        else {
                            parentPath = "";
                        }
                    }
                    else {
                        lastAttempt = true;
                        parentPath = "";
                    }
                    if (node != null) {
                        // The node's earlier size lets totalBytes grow only by the difference when
                        // a saved file is fetched again.
                        sizeBefore = node.size;
                    }
                    else {
                        sizeBefore = 0;
                    }
                    // Waits so that at least getPauseSeconds() pass between the last successful
                    // download and this request.
                    throttle(downloadStart, throttleHolder.flagHolder);
                    if (downloader.download(url, localPath, threadId,
                                            this, lastAttempt, retryHolder.flagHolder, skipHolder.flagHolder,
                                            sizeBefore, parentPath, settings, urlHolder.textHolder)) {
                        // Restarted only after a success, so the pause is measured from the last
                        // successful download and failures do not reset it.
                        downloadStart = new Date();
                        url = urlHolder.textHolder.value;
                        if (node != null) {
                            node.setUrl(url);
                        }
                        // First item only: its node is looked up through the scanner, and when
                        // none is found the loop ends; the node gets the type code of the saved
                        // file in count and forceFile stays off from here on.
                        if (forceFile) {
                            if (node == null) {
                                node = scanner.lookupItem(url, localPath);
                                if (node == null) {
                                    break;
                                }
                            }
                            node.count = scratch.getTypeCode(localPath, false, this, null);
                            forceFile = false;
                        }
                        if (node != null) {
                            node.setLocalPath(localPath);
                            // A full run marks the node with status 2; a preview marks only nodes
                            // whose count is 1 that way and sets the others to 1.
                            if (!isPreview()) {
                                node.setStatus(2);
                            }
                            else {
                                node.setStatus(node.count == 1 ? 2 : 1);
                            }
                            node.size = downloader.getContentLength();
                            notifyItem(false, node);
                        }
                        // Nodes with count 1 are scanned for further links here, which is how the
                        // tree grows during a run.
                        recordItem(url, localPath, threadId, scanner, node);
                        if (isPaused()) {
                            notifyStatus("", "", "", threadId, 7);
                        }
                        else {
                            notifyStatus(url, formatSize(downloader.getContentLength(), true),
                                         downloader.getStatus() == 2 ? "Unchanged" : "Done",
                                         threadId, 7);
                        }
                        // A full run counts the file only if validateItem keeps it, and adds bytes
                        // only when the downloader status is 0: the change from sizeBefore goes to
                        // totalBytes, the full length to sessionBytes. E.g. a file refetched at
                        // 1500 bytes after 1000 adds 500 and 1500. A rejected file takes back the
                        // active count and its node returns to status 1.
                        if (!isPreview()) {
                            if (validateItem(node, downloader.getContentLength())) {
                                incrementFileCount();
                                if (downloader.getStatus() == 0) {
                                    addBytes(downloader.getContentLength() - sizeBefore);
                                    addSessionBytes(downloader.getContentLength());
                                }
                                updateCounters();
                            }
                            else {
                                decrementActive();
                                if (node != null) {
                                    node.setStatus(1);
                                    notifyItem(false, node);
                                }
                            }
                        }
                        else {
                            // A preview counts every fetched file at its full length; checkItem
                            // decides whether the node is set back to status 1.
                            incrementFileCount();
                            addBytes(downloader.getContentLength());
                            updateCounters();
                            if (checkItem(node)) {
                                if (node != null) {
                                    node.setStatus(1);
                                    notifyItem(false, node);
                                }
                            }
                        }
                    }
                    else {
                        // Failed attempt. With the retry flag set, node.depth rises by one per
                        // retry, so for this code it counts attempts: with getThreadCount() 4 a
                        // node failing again and again is tried at depths 0 to 4 and the attempt
                        // at depth 4 is final, giving status 3 and the downloader's error code in
                        // the node's high bits.
                        decrementActive();
                        if (retryHolder.flagHolder.value) {
                            if (forceFile) {
                                if (node == null) {
                                    node = scanner.lookupItem(url, localPath);
                                    if (node == null) {
                                        break;
                                    }
                                }
                                forceFile = false;
                            }
                            if (node != null) {
                                if (node.depth >= options.getThreadCount()) {
                                    node.setStatus(3);
                                    notifyItem(false, node);
                                    node.setHighBits(downloader.getErrorCode());
                                    // Downloader status 1 goes to markCompleted, which counts an
                                    // error once per node, and the node's high bits then take the
                                    // result code; any other status counts as skipped.
                                    if (downloader.getStatus() == 1) {
                                        markCompleted(node);
                                        node.setHighBits(downloader.getResultCode());
                                    }
                                    else {
                                        incrementSkipped();
                                    }
                                }
                                else {
                                    // From half of getThreadCount() on, stripTrailingSlash may
                                    // change the node's url, and the changed url is then the one
                                    // retried; in modes 4 and 8 the node's flags are set to 1.
                                    if (node.depth >= options.getThreadCount() / 2 &&
                                        scratch.stripTrailingSlash(node, this)) {
                                        url = node.getUrl();
                                    }
                                    node.setStatus(0);
                                    node.depth = node.depth + 1;
                                    if (getMode() == 4 || getMode() == 8) {
                                        node.flags = 1;
                                    }
                                }
                            }
                        }
                        else {
                            // No retry: the node gets status 0 when the skip flag is set and 3
                            // otherwise, and error or skip accounting happens only without the
                            // skip flag.
                            if (node != null) {
                                node.setStatus(skipHolder.flagHolder.value ? 0 : 3);
                                notifyItem(false, node);
                            }
                            if (!skipHolder.flagHolder.value) {
                                if (node != null) {
                                    node.setHighBits(downloader.getErrorCode());
                                }
                                if (downloader.getStatus() == 1) {
                                    if (node != null) {
                                        markCompleted(node);
                                        node.setHighBits(downloader.getResultCode());
                                    }
                                }
                                else {
                                    incrementSkipped();
                                }
                            }
                            // With logging on, a 404 for a file saved earlier deletes the local
                            // copy and its folder if that is now empty, writes the deletion to the
                            // log and clears localPath.
                            if (downloader.getResponseCode() == 404 &&
                                options.isUseLogging() &&
                                node != null &&
                                node.localPath.length() != 0) {
                                if (fileExists(node.localPath)) {
                                    deleteFile(node.localPath);
                                    content = scratch.getParentPath(node.localPath);
                                    if (content.length() != 0) {
                                        if (content.length() != 0) {
                                            deleteDirectory(content);
                                        }
                                    }
                                    logMessage(new StringBuffer().append("  Local file ").append(node.localPath).
                                               append(
                                                       " doesn't exist on the web site anymore and is deleted.").
                                               toString());
                                    node.localPath = "";
                                }
                            }
                        }
                    }
                }
                // A worker whose id is at or past getMaxLevels() ends after its current item, e.g.
                // ids 3 and up when the limit is lowered to 3.
                if (!primary && threadId > options.getMaxLevels() - 1) {
                    notifyStatus("", "", "", threadId, 7);
                    break;
                }
                if (isPaused()) {
                    notifyStatus("", "", "", threadId, 7);
                    WCClass.sleepMillis(500);
                }
                else {
                    // When no node is left, the primary ends the run only if no worker in slot 1
                    // and up is busy, clearing active; workers sleep 500 ms and leave once active
                    // is false. url is emptied so the next pass fetches nothing.
                    node = findNextItem();
                    if (node != null) {
                        url = node.url;
                    }
                    else {
                        idle[threadId] = true;
                        notifyStatus("", "", "", threadId, 7);
                        if (primary) {
                            if (!hasPendingWork(false)) {
                                deactivate();
                                break;
                            }
                        }
                        else {
                            if (!active) {
                                break;
                            }
                            WCClass.sleepMillis(500);
                        }
                        url = "";
                    }
                    // The primary thread restarts missing or dead workers on every pass that is
                    // not paused.
                    if (primary) {
                        startThreads();
                    }
                }
            }
            if (!shouldContinue()) {
                break;
            }
        }
        idle[threadId] = false;
        return true;
    }

    /**
     * Scans a saved file for links only when its node has count 1. Returns false when there is no
     * node, and true without scanning once the tree holds 100,000,000 nodes, so the tree stops
     * growing there.
     */
    private boolean recordItem(String url, String localPath, int threadId, HtmlLinkScanner scanner, FileNode node) {
        boolean scanned;
        PathUtils scratch;
        scanned = false;
        scratch = new PathUtils();
        if (node == null) {
            return false;
        }
        if (queue.getNodeCount() >= 100000000) {
            return true;
        }
        if (node.count == 1) {
            scanned = scanner.scanFile(url, localPath, node, threadId);
        }
        return scanned;
    }

    public final boolean startLinkConversion() {
        DownloadWorker worker;
        worker = new DownloadWorker(this, 1);
        worker.start();
        return true;
    }

    /**
     * Converts links in the saved files of each start URL's tree, working in the folder of the
     * last download found by resolveStartUrl(false). When no such folder is known it restores the
     * convert mode and returns false. While it runs, refreshing is set, and stop() clears it.
     */
    public final boolean convertLinks() {
        int savedMode;
        FileNode root;
        PathUtils scratch;
        int entryCount;
        int total;
        int i;
        savedMode = options.getConvertMode();
        // The convert mode is forced to at least 1 while links are converted and put back at the
        // end.
        if (savedMode == 0) {
            options.setConvertMode(1);
        }
        if (!resolveStartUrl(false)) {
            options.setConvertMode(savedMode);
            return false;
        }
        refreshing = true;
        refreshUi();
        // One pass when useStartUrls is set, otherwise one pass per entry of startUrlCount.
        if (options.useStartUrls) {
            total = 1;
        }
        else {
            total = options.startUrlCount;
        }
        scratch = new PathUtils();
        for (i = 0; i < total; ++i) {
            // getItem and currentFile both depend on currentIndex, so it is set before each pass;
            // it goes back to 0 only after a root was found and converted.
            currentIndex = i;
            root = getItem();
            if (root != null) {
                currentFile = scratch.getDirectoryUrl(options.getStartUrl(
                        currentIndex));
                entryCount = queue.countNodes(root);
                queue.convertLinks(root, this, entryCount);
                currentIndex = 0;
            }
        }
        refreshing = false;
        refreshUi();
        options.setConvertMode(savedMode);
        return true;
    }

    protected final void setChanged(boolean val) {
        changed = val;
    }

    /**
     * Creates a root named from options.title when the tree has none and returns false only when
     * that creation fails. It follows clearItems in newProject, closeProject, resetProject and
     * loadProject so the tree regains a root.
     */
    private boolean hasStartItem() {
        FileNode head;
        head = getQueueHead();
        if (head == null && queue.newProject(options.title) == null) {
            return false;
        }
        return true;
    }

    private void clearItems() {
        queue.removeNode(getQueueHead());
    }

    /**
     * Returns false to end the calling thread's loop and records the cause in stopReason. A user
     * stop gives reason 0, and modes 4 and 8 skip every limit.
     */
    private boolean shouldContinue() {
        Date now;
        if (stopped) {
            stopReason = 0;
            return false;
        }
        if (getMode() == 4 || getMode() == 8) {
            return true;
        }
        // The file-count limit is checked only when isLimitFileCount() is on. It stops the run when
        // either the file count or the active count reaches getMaxPages().
        if (options.isLimitFileCount() &&
            (fileCount >= options.getMaxPages() ||
             activeThreads >= options.getMaxPages())) {
            stopReason = 1;
            return false;
        }
        // The time limit is in minutes: 30 means the run stops once more than 1,800,000 ms have
        // passed since startTime.
        if (options.isLimitTime()) {
            now = new Date();
            if (now.getTime() - startTime.getTime() >
                options.getTimeLimit() * 60 * 1000) {
                stopReason = 2;
                return false;
            }
        }
        // The size limit compares totalBytes, so a refetched file counts only with its change in
        // size.
        if (options.isLimitTotalSize() &&
            getTotalBytes() > options.getMaxTotalSize()) {
            stopReason = 3;
            return false;
        }
        return true;
    }

    protected final FileNode getItem() {
        return queue.getNodeAt(currentIndex);
    }

    /**
     * Asks the tree for a node to fetch, first with minDepth 0; findLink also writes a value into
     * the holder, which starts at Integer.MAX_VALUE. When nothing is found and getDepthLimit() is
     * 0, a second search uses that value as minDepth.
     */
    private FileNode findNextItem() {
        int minDepth;
        FileNode result;
        MathUtils minHolder;
        minHolder = new MathUtils();
        minHolder.intHolder.value = Integer.MAX_VALUE;
        minDepth = 0;
        result = queue.findLink(getQueueHead(), this, minDepth, minHolder.intHolder);
        if (result != null || options.getDepthLimit() != 0) {
            return result;
        }
        minDepth = minHolder.intHolder.value;
        result = queue.findLink(getQueueHead(), this, minDepth, minHolder.intHolder);
        return result;
    }

    protected final boolean isRunning() {
        return running;
    }

    protected final boolean isPreview() {
        return preview;
    }

    protected final boolean isStopped() {
        return stopped;
    }

    protected final boolean isPaused() {
        return paused;
    }

    protected final boolean isRefreshing() {
        return refreshing;
    }

    /**
     * baseCount is set before skipCount is cleared, because mode 8 copies the skipped count from
     * computeCounts. Mode 2 resumes fileCount from savedCount so files already saved stay counted;
     * every other mode starts at 0.
     */
    private void resetCounters() {
        int mode;
        mode = getMode();
        switch (mode) {
        case 1:
        case 2:
            baseCount = queue.getNodeCount();
            break;
        case 4:
            baseCount = pageCount;
            break;
        case 8:
            baseCount = skipCount;
            break;
        default:
            baseCount = queue.getNodeCount();
            break;
        }
        if (mode != 2) {
            fileCount = 0;
        }
        else {
            fileCount = savedCount;
        }
        errorCount = 0;
        activeThreads = 0;
        skipCount = 0;
        sessionBytes = 0;
    }

    private synchronized void incrementFileCount() {
        ++fileCount;
    }

    /**
     * Modes 1 and 2 show the live node count, modes 4 and 8 the baseCount fixed at the start of
     * the run, any other mode the node count.
     */
    private int getDisplayCount() {
        switch (getMode()) {
        case 1:
        case 2:
            return queue.getNodeCount();
        case 4:
        case 8:
            return baseCount;
        }
        return queue.getNodeCount();
    }

    private synchronized void incrementErrors() {
        ++errorCount;
    }

    /**
     * Gives the node status 5 and counts one error; a node already at 5 is left alone, so repeated
     * calls raise errorCount only once per node.
     */
    public final void markCompleted(FileNode node) {
        if (node.getStatus() == 5) {
            return;
        }
        node.setStatus(5);
        notifyItem(false, node);
        incrementErrors();
    }

    private synchronized void incrementActive() {
        ++activeThreads;
    }

    /**
     * Floors the count at zero, so a decrement without a matching increment cannot make it
     * negative.
     */
    private synchronized void decrementActive() {
        --activeThreads;
        if (activeThreads < 0) {
            activeThreads = 0;
        }
    }

    private synchronized void addBytes(long bytes) {
        totalBytes += bytes;
    }

    protected final long getTotalBytes() {
        return totalBytes;
    }

    private synchronized void incrementSkipped() {
        ++skipCount;
    }

    private long getSkipped() {
        return skipCount;
    }

    private synchronized void addSessionBytes(long bytes) {
        sessionBytes += bytes;
    }

    private long getSessionBytes() {
        return sessionBytes;
    }

    public final int getStopReason() {
        return stopReason;
    }

    public final boolean isStopRequested() {
        return stopped;
    }

    /**
     * With setDefault the output folder is options.saveFolder, which is also remembered as
     * lastSavedPath; otherwise the remembered folder is used, so conversion works where the last
     * download saved. Returns false when the folder is empty; otherwise it gets a trailing
     * separator and is created, and a folder that already exists is fine.
     */
    protected final boolean resolveStartUrl(boolean setDefault) {
        if (setDefault) {
            startUrl = options.saveFolder;
            options.lastSavedPath = startUrl;
        }
        else {
            startUrl = options.lastSavedPath;
        }
        if (startUrl.length() != 0) {
            PathUtils scratch;
            scratch = new PathUtils();
            startUrl = scratch.withTrailingSeparator(startUrl);
            createDirectories(startUrl);
        }
        else {
            return false;
        }
        return true;
    }

    /**
     * Decides whether a fetched file is kept. Nodes whose count is not 1 always pass. For count 1
     * the count must share a bit with getAttributeMask(), the node must be enabled and the size
     * must pass both size checks, since the flag in sizeHolder is false. A failing file that was
     * saved is deleted with its folder if now empty, and false is returned; a failing node with no
     * local path still returns true.
     */
    private boolean validateItem(FileNode node, long size) {
        boolean ok;
        PathUtils scratch;
        MathUtils sizeHolder;
        String parentPath;
        if (node == null) {
            return false;
        }
        if (node.count != 1) {
            return true;
        }
        sizeHolder = new MathUtils();
        scratch = new PathUtils();
        sizeHolder.flagHolder.value = false;
        ok = true;
        if (!((node.count & options.getAttributeMask()) != 0 && node.enabled &&
              CrawlSettings.isAlwaysEnabled() && CrawlSettings.isAlwaysEnabled() &&
              (!sizeHolder.flagHolder.value ? options.checkMaxFileSize(size) &&
               options.checkMinFileSize(size) : true))) {
            if (node.localPath.length() != 0) {
                deleteFile(node.localPath);
                parentPath = scratch.getParentPath(node.localPath);
                if (parentPath.length() != 0) {
                    deleteDirectory(parentPath);
                }
                node.localPath = "";
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Preview check for nodes with count 1: with the filter option off, the saved file and its
     * folder if empty are removed and false is returned; otherwise the file stays and true is
     * returned. Other nodes return true.
     */
    private boolean checkItem(FileNode node) {
        PathUtils scratch;
        String parentPath;
        boolean ok;
        if (node == null) {
            return false;
        }
        if (node.count != 1) {
            return true;
        }
        scratch = new PathUtils();
        ok = true;
        if (!options.isUseFilter() && node.localPath.length() != 0) {
            deleteFile(node.localPath);
            parentPath = scratch.getParentPath(node.localPath);
            if (parentPath.length() != 0) {
                deleteDirectory(parentPath);
            }
            node.localPath = "";
            ok = false;
        }
        return ok;
    }

    /**
     * Writes the marker, then the options, then the tree, the order loadProject reads back. The
     * tree is stored against the directory of the active start URL and the project's folder.
     * changed stays true when saving mid-run because a run keeps altering the tree.
     */
    public final boolean saveProject(String filePath) {
        File file;
        RandomAccessFile raf;
        PathUtils scratch;
        String startUrl;
        String parentPath;
        boolean ok;
        ok = true;
        try {
            file = new File(filePath);
            raf = new RandomAccessFile(file, "rw");
            raf.writeUTF("VelnoBex Project J File v1.0");
            options.save(raf);
            scratch = new PathUtils();
            startUrl = scratch.getDirectoryUrl(options.getStartUrl(currentIndex));
            parentPath = scratch.getParentPath(filePath);
            queue.save(raf, startUrl, parentPath);
            raf.close();
            if (!isRunning()) {
                setChanged(false);
            }
            else {
                setChanged(true);
            }
        } catch (FileNotFoundException exc) {
            ok = false;
        } catch (IOException exc) {
            ok = false;
        }
        return ok;
    }

    /**
     * Returns false without touching the project when the marker differs. Options are loaded
     * before hasStartItem because the new root is named from options.title, and before the start
     * directory is taken from the loaded start URLs. readLog then fills the log view, so ui must
     * be set before loading.
     */
    public final boolean loadProject(String filePath) {
        File file;
        RandomAccessFile raf;
        String marker;
        PathUtils scratch;
        String startUrl;
        String parentPath;
        boolean ok;
        ok = true;
        try {
            file = new File(filePath);
            raf = new RandomAccessFile(file, "r");
            marker = raf.readUTF();
            if (marker.compareTo("VelnoBex Project J File v1.0") != 0) {
                raf.close();
                return false;
            }
            // reset state so nodes from a previous session do not carry over
            options.setDefaults();
            clearItems();
            options.load(raf);
            scratch = new PathUtils();
            startUrl = scratch.getDirectoryUrl(options.getStartUrl(currentIndex));
            parentPath = scratch.getParentPath(filePath);
            hasStartItem();
            queue.load(raf, startUrl, parentPath);
            raf.close();
            setFilePath(filePath);
            loaded = true;
            readLog();
        } catch (FileNotFoundException exc) {
            ok = false;
        } catch (IOException exc) {
            ok = false;
        }
        return ok;
    }

    public final boolean resetOptions() {
        options.setDefaults();
        return true;
    }

    /**
     * Fresh tree with an empty file path, marked changed; unlike closeProject the current options
     * are kept.
     */
    public final boolean newProject() {
        clearItems();
        hasStartItem();
        setFilePath("");
        loaded = true;
        setChanged(true);
        return true;
    }

    /**
     * Clears the tree, restores default options and marks the project as not loaded; changed is
     * left as it was.
     */
    public final boolean closeProject() {
        clearItems();
        hasStartItem();
        resetOptions();
        setFilePath("");
        loaded = false;
        return true;
    }

    /**
     * Links the view to this project first, then has the tree fill it.
     */
    public final boolean attach(ContentTree tree) {
        tree.setManager(this);
        return queue.assignValues(tree);
    }

    /**
     * Queues the tree update on the Swing event thread. The Runnable copies the arguments and
     * checks ui only when it runs, so a null ui silently drops the update; synchronized only
     * orders the posting.
     */
    public final synchronized boolean notifyItem(final boolean val, final FileNode node) {
        SwingUtilities.invokeLater(new Runnable() {
            private final boolean flag = val;
            private final FileNode item = node;

            public final void run() {
                if (ui == null) {
                    return;
                }
                ui.updateItem(flag, item, options.getLinkDepth());
            }
        });
        return true;
    }

    /**
     * Queues one status row for a thread in the same way; download sends empty strings with kind 7
     * to blank a thread's row.
     */
    public final synchronized boolean notifyStatus(final String s1, final String s2,
                                                   final String s3, final int threadId, final int type) {
        SwingUtilities.invokeLater(new Runnable() {
            private final String first = s1;
            private final String second = s2;
            private final String third = s3;
            private final int thread = threadId;
            private final int kind = type;

            public final void run() {
                if (ui == null) {
                    return;
                }
                ui.updateStatus(first, second, third, thread, kind);
            }
        });
        return true;
    }

    private synchronized boolean notifyRefresh() {
        SwingUtilities.invokeLater(new Runnable() {
            public final void run() {
                if (ui == null) {
                    return;
                }
                ui.downloadFinished();
            }
        });
        return true;
    }

    public final synchronized boolean notifyText(final String text,
                                                 final int type) {
        SwingUtilities.invokeLater(new Runnable() {
            private final String message = text;
            private final int kind = type;

            public final void run() {
                if (ui == null) {
                    return;
                }
                ui.setStatusText(message, kind);
            }
        });
        return true;
    }

    /**
     * Posts each counter as its own queued text update with a distinct kind value; the byte totals
     * go through formatSize with zero shown as "0 bytes".
     */
    public final synchronized void updateCounters() {
        notifyText(Integer.toString(fileCount), 8);
        notifyText(formatSize(getTotalBytes(), false), 16);
        notifyText(Integer.toString(getDisplayCount()), 128);
        notifyText(Integer.toString(errorCount), 256);
        notifyText(Integer.toString((int) getSkipped()), 512);
        notifyText(formatSize(getSessionBytes(), false), 1024);
    }

    public final synchronized boolean notifyProgress(final int val) {
        SwingUtilities.invokeLater(new Runnable() {
            private final int progress = val;

            public final void run() {
                if (ui == null) {
                    return;
                }
                ui.setProgress(progress);
            }
        });
        return true;
    }

    /**
     * Formats a byte count with one unit. E.g. 1536 divides to 1.5, then below 1, so the exponent
     * is 1, the value is multiplied back to 1.5 and the result is "1.5 KB"; 500 stays at exponent
     * 0 and gives "500 bytes". Zero gives "unknown" only when showZeroAsUnknown is set, else "0
     * bytes".
     */
    public static String formatSize(long size, boolean showZeroAsUnknown) {
        String text;
        double value;
        int exponent;
        String unit;
        text = null;
        if (!showZeroAsUnknown || size != 0) {
            value = size;
            exponent = 0;
            // the failing test divides once more; undone right after the loop
            while ((value /= 1024.0) >= 1.0 && exponent < 10) {
                ++exponent;
            }
            value = value * 1024.0;
            if (exponent == 0) {
                text = new StringBuffer().append("").append((int) value).toString();
            }
            else {
                // Keeps one decimal by cutting the text, not rounding: 2047 bytes gives 1.999...,
                // shown as "1.9 KB".
                int idx = (text = new StringBuffer().append("").append(value).toString()).
                        indexOf('.');
                if (idx != -1 && idx < text.length() - 1) {
                    text = text.substring(0, idx + 2);
                }
            }
            text = text + " ";
            switch (exponent) {
            case 0:
                unit = "bytes";
                break;
            case 1:
                unit = "KB";
                break;
            case 2:
                unit = "MB";
                break;
            default:
                unit = "GB";
                break;
            }
            text = text + unit;
        }
        else {
            text = "unknown";
        }
        return text;
    }

    public final boolean isLoaded() {
        return loaded;
    }

    public final void setFilePath(String val) {
        filePath = val;
    }

    public final String getFilePath() {
        return filePath;
    }

    public final boolean isChanged() {
        return changed;
    }

    public final boolean isReadOnly() {
        return readOnly;
    }

    public static boolean isEnabled() {
        return false;
    }

    public final int getThreadLimit() {
        return threadLimit;
    }

    /**
     * Returns 0 without a request when no run is active; otherwise returns the downloader's probe
     * result and sets the skip flag to true.
     */
    public final int probeSize(String url, BoolHolder skipFlag) {
        HttpDownloader downloader;
        int size;
        if (!isRunning()) {
            return 0;
        }
        downloader = new HttpDownloader();
        size = downloader.probeContentType(url, this, settings);
        skipFlag.value = true;
        return size;
    }

    /**
     * Spaces requests by getPauseSeconds(). The first call only clears the flag. E.g. with 3
     * seconds and 1200 ms since the last success it sleeps 1800 ms; a zero or negative setting or
     * an elapsed time of at least 3000 ms means no wait.
     */
    private void throttle(Date startTime, BoolHolder firstDownload) {
        Date now;
        int delaySeconds;
        long elapsedMs;
        if (firstDownload.value) {
            now = new Date();
            firstDownload.value = false;
            return;
        }
        delaySeconds = options.getPauseSeconds();
        if (delaySeconds <= 0) {
            return;
        }
        now = new Date();
        elapsedMs = now.getTime() - startTime.getTime();
        if (elapsedMs >= delaySeconds * 1000) {
            return;
        }
        WCClass.sleepMillis((int) (delaySeconds * 1000 - elapsedMs));
    }

    /**
     * Returns true at the first thread slot that is filled and not idle. With isTop false the scan
     * starts at slot 1, which skips the primary's own slot; it stops at getMaxLevels() or at 100,
     * the array size.
     */
    private boolean hasPendingWork(boolean isTop) {
        boolean isRunning;
        int index;
        if (isTop) {
            index = 0;
        }
        else {
            index = 1;
        }
        for (isRunning = false; !isRunning && index < options.getMaxLevels() && index < 100;
                         index++) {
            if (threads[index] == null) {
                continue;
            }
            if (idle[index]) {
                continue;
            }
            isRunning = true;
        }
        return isRunning;
    }

    private void deactivate() {
        active = false;
    }

    /**
     * Fills every slot from 1 up to getMaxLevels()-1, capped at 99, that is empty or holds a
     * finished thread, with a new worker for the current start URL.
     */
    private void startThreads() {
        for (int index = 1; index < options.getMaxLevels() && index < 100; index++) {
            if (threads[index] == null || !threads[index].isAlive()) {
                threads[index] = new WorkerThread(this, 0,
                                                  currentIndex, index);
                threads[index].start();
            }
        }
    }

    /**
     * Picks the mode for the next run and returns false only when the dialog is cancelled, leaving
     * mode unchanged. With nothing to resume (order neither 1 nor 4, no counted pages or skips,
     * dynamic flag false) mode 1 is set without asking. Otherwise bit 2 offers a resume, 4 pages,
     * 8 skips, with 4 then 2 then 1 as default: e.g. order 2 with 5 pages gives types 4 and
     * default 4.
     */
    public final boolean showOptions() {
        int order;
        MathUtils dynamicHolder;
        DownloadTypeDialog dialog;
        int availableTypes;
        int defaultType;
        order = options.getOrder();
        // Without a dialog, orders 1 and 4 (stopped or interrupted) select mode 2, and every other
        // order selects mode 1.
        if (Settings.isSafeMode() || Settings.isTestMode()) {
            mode = order == 1 || order == 4 ? 2 : 1;
            return true;
        }
        dynamicHolder = new MathUtils();
        dynamicHolder.flagHolder.value = false;
        computeCounts(dynamicHolder.flagHolder);
        if (order != 1 &&
            order != 4 && pageCount == 0 &&
            skipCount == 0 && !dynamicHolder.flagHolder.value) {
            mode = 1;
            return true;
        }
        availableTypes = 0;
        if (order == 1 ||
            order == 4 || dynamicHolder.flagHolder.value) {
            availableTypes = 2;
        }
        if (pageCount != 0) {
            availableTypes |= 4;
        }
        if (skipCount != 0) {
            availableTypes |= 8;
        }
        if ((availableTypes & 4) != 0) {
            defaultType = 4;
        }
        else if ((availableTypes & 2) != 0) {
            defaultType = 2;
        }
        else {
            defaultType = 1;
        }
        dialog = new DownloadTypeDialog(ui, true, availableTypes, defaultType);
        dialog.show();
        if (!dialog.isConfirmed()) {
            return false;
        }
        mode = dialog.selectedType;
        return true;
    }

    /**
     * Zeroes the four counters first, so they stay zero when countStates reports failure; the
     * dynamic flag is also reset to false before the tree is walked.
     */
    private boolean computeCounts(BoolHolder result) {
        boolean counted;
        MathUtils pageHolder, skipHolder, bytesHolder, completeHolder;
        counted = false;
        savedCount = 0;
        skipCount = 0;
        pageCount = 0;
        totalBytes = 0;
        pageHolder = new MathUtils();
        skipHolder = new MathUtils();
        bytesHolder = new MathUtils();
        completeHolder = new MathUtils();
        pageHolder.intHolder.value = 0;
        skipHolder.intHolder.value = 0;
        bytesHolder.intHolder.value = 0;
        completeHolder.intHolder.value = 0;
        result.value = false;
        counted = queue.countStates(getQueueHead(),
                        pageHolder.intHolder, skipHolder.intHolder,
                        result,
                        bytesHolder.intHolder,
                        completeHolder.intHolder, this);
        if (counted) {
            pageCount = pageHolder.intHolder.value;
            skipCount = skipHolder.intHolder.value;
            totalBytes = bytesHolder.intHolder.value;
            savedCount = completeHolder.intHolder.value;
        }
        return counted;
    }

    /**
     * Both state changers work from the selected node when ready is set, otherwise from the root.
     */
    private boolean changeItemState(int oldMask, int flags) {
        FileNode root;
        if (!isReady()) {
            root = getQueueHead();
        }
        else {
            root = getSelected();
        }
        return queue.setAllTypes(root, oldMask, flags);
    }

    private boolean changeSelectedState(int newValue, int filter) {
        FileNode root;
        if (!isReady()) {
            root = getQueueHead();
        }
        else {
            root = getSelected();
        }
        return queue.setTypeValue(root, newValue, filter);
    }

    /**
     * Flips the low bits of each selected node between 0 and 1, so any value other than 1 becomes
     * 1; null entries and nodes of type 1 are skipped, and each changed node is redrawn.
     */
    public final void toggleItems(Vector selection) {
        int i;
        FileNode item;
        if (selection.size() == 0) {
            return;
        }
        for (i = 0; i < selection.size(); ++i) {
            item = (FileNode) selection.get(i);
            if (item == null) {
                continue;
            }
            if (item.type == 1) {
                continue;
            }
            if (item.getLowBits() == 1) {
                item.setLowBits(0);
            }
            else {
                item.setLowBits(1);
            }
            notifyItem(false, item);
        }
    }

    public final void resetProject() {
        clearItems();
        hasStartItem();
    }

    /**
     * Counts over the whole tree from the root into the five holders.
     */
    public final boolean countItems(IntHolder found, IntHolder downloaded,
                                    IntHolder totalSize, IntHolder filtered,
                                    IntHolder errors) {
        return queue.countItems(getQueueHead(), found,
                                downloaded, totalSize,
                                filtered, errors);
    }

    public final String getStartUrl() {
        return startUrl;
    }

    /**
     * Derives the log file name: "dir/site.prj" gives "dir/site.log", a path without a dot simply
     * gets ".log" appended, and an unsaved project uses the output folder plus the title, e.g.
     * "out/" and "Site" give "out/Site.log".
     */
    private String getLogPath(String path) {
        String log;
        int idx;
        log = null;
        if (path.length() == 0) {
            log = startUrl;
            log = new StringBuffer().append(log).append(
                    options.getTitle()).toString();
        }
        else {
            log = path;
            idx = path.lastIndexOf('.');
            if (idx != -1) {
                log = log.substring(0, idx);
            }
        }
        log = new StringBuffer().append(log).append(".log").toString();
        return log;
    }

    /**
     * Opening with "rw" creates the log file if it is missing, and setLength(0) empties it; the
     * view is cleared only when this succeeds.
     */
    private boolean clearLog() {
        boolean ok;
        RandomAccessFile raf;
        ok = true;
        try {
            raf = new RandomAccessFile(logPath, "rw");
            raf.setLength(0);
            raf.close();
            ui.clearLogView();
        } catch (IOException exc) {
            ok = false;
        }
        return ok;
    }

    /**
     * Reads the whole log and turns each byte into one char without charset decoding, matching
     * writeBytes in appendLog, so ASCII text comes back unchanged. The view is replaced with the
     * content, which is empty for an empty file.
     */
    private boolean readLog() {
        boolean ok;
        RandomAccessFile raf;
        long size;
        byte[] buf;
        String content;
        int index;
        ok = true;
        content = "";
        logPath = getLogPath(filePath);
        try {
            raf = new RandomAccessFile(logPath, "r");
            size = raf.length();
            if (size != 0) {
                buf = new byte[(int) size];
                raf.readFully(buf);
                content = "";
                for (index = 0; index < buf.length; ++index) {
                    content = new StringBuffer().append(content).append(
                            String.valueOf((char) buf[index])).toString();
                }
            }
            raf.close();
            ui.clearLogView();
            ui.appendLog(content);
        } catch (IOException exc) {
            ok = false;
        }
        return ok;
    }

    /**
     * Appends one entry to the end of the log file and echoes it to the view. Type 0 is a start
     * header with a time stamp, types 1 and 2 an end line preceded by a blank line, type 2 also
     * the stop reason, type 3 the file count and total size; any other type writes the line as
     * given. Every entry gets a final line break, so a type 0 header is followed by a blank line.
     */
    public final synchronized boolean appendLog(int type, String line) {
        String title, stamp, reason, summary, entry, remainder;
        String newline;
        boolean ok;
        RandomAccessFile raf;
        long size;
        ok = true;
        try {
            raf = new RandomAccessFile(logPath, "rw");
            size = raf.length();
            raf.seek(size);
            newline = WCClass.lineSeparator();
            switch (type) {
            case 0:
                if (!isPreview()) {
                    title = "Download is Started";
                }
                else {
                    title = "Preview is Started";
                }
                stamp = DateFormat.getDateTimeInstance().format(new Date());
                title = new StringBuffer().append(title).append(" (").append(stamp).
                        append(")").toString();
                entry = new StringBuffer().append(title).
                        append(newline).toString();
                break;
            case 1:
                if (!isPreview()) {
                    title = "Download is Completed";
                }
                else {
                    title = "Preview is Completed";
                }
                stamp = DateFormat.getDateTimeInstance().format(new Date());
                title = new StringBuffer().append(title).append(" (").append(stamp).
                        append(")").toString();
                entry = new StringBuffer().append(newline).
                        append(title).toString();
                break;
            case 2:
                if (!isPreview()) {
                    title = "Download is Stopped";
                }
                else {
                    title = "Preview is Stopped";
                }
                stamp = DateFormat.getDateTimeInstance().format(new Date());
                title = new StringBuffer().append(title).append(" (").append(stamp).
                        append(")").toString();
                switch (getStopReason()) {
                case 0:
                    reason = "";
                    break;
                case 1:
                    reason = " - Number of Files exceeded the limit";
                    break;
                case 2:
                    reason = " - Total Time exceeded the limit";
                    break;
                case 3:
                    reason = " - Total Disk Space exceeded the limit";
                    break;
                default:
                    reason = "";
                    break;
                }
                if (reason.length() > 0) {
                    title = new StringBuffer().append(title).append(reason).toString();
                }
                entry = new StringBuffer().append(newline).
                        append(title).toString();
                break;
            case 3:
                summary = new StringBuffer().append("Summary:").append(
                        newline).toString();
                summary = new StringBuffer().append(summary).append(" Number of Files: ").
                        toString();
                summary = new StringBuffer().append(summary).
                        append(Integer.toString(fileCount)).toString();
                summary = new StringBuffer().append(summary).append("     ").toString();
                summary = new StringBuffer().append(summary).append(" Total Size: ").
                        toString();
                summary = new StringBuffer().append(summary).
                        append(formatSize(getTotalBytes(), false)).toString();
                entry = new StringBuffer().append(newline).
                        append(summary).toString();
                break;
            case 4:
                entry = line;
                break;
            default:
                entry = line;
                break;
            }
            remainder = new StringBuffer().append(entry).
                        append(newline).toString();
            // writeBytes keeps only the low byte of each char, which is why readLog can rebuild
            // the text byte by byte.
            raf.writeBytes(remainder);
            raf.close();
            ui.appendLog(remainder);
        } catch (IOException exc) {
            ok = false;
        }
        return ok;
    }

    private boolean logMessage(String msg) {
        return appendLog(4, msg);
    }

    private void refreshUi() {
        if (ui != null) {
            ui.updateControls();
        }
    }

    /**
     * A preview never allows link conversion.
     */
    public final boolean canConvertLinks() {
        if (isPreview()) {
            return false;
        }
        // A zero convert mode turns link conversion off.
        if (options.getConvertMode() == 0) {
            return false;
        }
        return true;
    }

    /**
     * Shows a progress dialog whose text carries the dialog's placeholder, running from 0 to 5 in
     * steps of 1, and returns whether the dialog reports that it was started.
     */
    public final boolean showConvertLinks() {
        ProgressDialog dialog;
        dialog = new ProgressDialog(ui);
        dialog.template = new StringBuffer().append("Converting Links in ").
                          append(ProgressDialog.placeholder).
                          append(" seconds...").toString();
        dialog.minimum = 0;
        dialog.maximum = 5;
        dialog.increment = 1;
        dialog.startProgress(false);
        dialog.show();
        if (!dialog.isStarted()) {
            return false;
        }
        return true;
    }

}
