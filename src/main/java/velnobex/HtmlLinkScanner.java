/*
 * Scans a downloaded HTML file for references and either queues them on the Project or rewrites
 * them in place to point at local copies. scanFile and rewriteFile open the file and pass it to
 * scanStream or rewriteStream, which read it line by line. Each opening from the tags table is
 * located with findTagStart and its closing with findTagEnd, and the text between them goes to
 * parseTagUrls or rewriteTagValues; anchors, table cells and forms are searched again for inner
 * tags by scanNested or rewriteNested. Both paths call collectTagUrls, which picks a collector by
 * tag type to put raw attribute values in a Vector; applyUrls then decodes, resolves and queues
 * them, while the rewrite path swaps them inside the tag text. Steps talk through instance fields:
 * findTagStart sets tagIndex for everything after it, and the attribute scanners leave their
 * result in valueStart, valueEnd and nextIndex, which each caller reads right after the scan that
 * set them.
 */
package velnobex;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

/**
 * Parses HTML content to extract link references.
 */
public final class HtmlLinkScanner {

    // Matches a tag string with the type of tag to which it corresponds.
    class TagSpec {
        /** The string that opens the tag. */
        String open;

        /** The string that closes the tag. */
        String close;

        /** true if the tag may have attributes; false otherwise. */
        boolean hasAttrs;

        /** The tag type (one of the typeTag constants). */
        int type;
    }

    // Matches a coded HTML entity with its decoded character.
    class EntityDef {
        /** An HTML coded entity. */
        String entity;

        /** The corresponding decoded character. */
        char ch;
    }

    /** Groups the NAME, TYPE and VALUE of a form input. */
    static class AttrSpec {
        /** The NAME of the input. */
        String name;

        /** The TYPE of the input. */
        String type;

        /** The VALUE of the input. */
        String value;
    }

    // Tag types.
    private static final int typeTagTitle = 1, typeTagFrame = 2, typeTagBody = 3, typeTagAnchor = 4,
            typeTagImage = 5, typeTagApplet = 6, typeTagSound = 7, typeTagAreaMap = 8, typeTagObject = 9,
            typeTagEmbed = 10, typeTagScript = 11, typeTagMeta = 12, typeTagForm = 13, typeTagFormInput = 14,
            typeTagFormSelect = 15, typeTagComment = 16, typeTagLink = 17, typeTagTable = 18,
            typeTagTableHeader = 19, typeTagTableData = 20, typeTagBase = 21, typeTagStyle = 22,
            typeTagStyleRef = 23;

    /** The HTML elements this class explores. */
    TagSpec tags[] = {
        // Title.
        new TagSpec() { { open = "<TITLE>"; close = "</TITLE>"; hasAttrs = false; type =
                typeTagTitle; } },

        // Frame (thru SRC).
        new TagSpec() { { open = "<FRAME"; close = ">"; hasAttrs = true; type =
                typeTagFrame; } },

        // Body (thru BACKGROUND and the event handlers).
        new TagSpec() { { open = "<BODY"; close = ">"; hasAttrs = true; type =
                typeTagBody; } },

        // Anchor (thru HREF and a nested IMG SRC).
        new TagSpec() { { open = "<A"; close = ">"; hasAttrs = true; type =
                typeTagAnchor; } },

        // Image (thru SRC and LOWSRC).
        new TagSpec() { { open = "<IMG"; close = ">"; hasAttrs = true; type =
                typeTagImage; } },

        // Java applet (thru CODE, CODEBASE and each PARAM's url-looking VALUE).
        new TagSpec() { { open = "<APPLET"; close = "/APPLET>"; hasAttrs = true; type =
                typeTagApplet; } },

        // Background sound (thru SRC).
        new TagSpec() { { open = "<BGSOUND"; close = ">"; hasAttrs = true; type =
                typeTagSound; } },

        // Area-type map (thru HREF).
        new TagSpec() { { open = "<AREA"; close = ">"; hasAttrs = true; type =
                typeTagAreaMap; } },

        // Object (thru CODE, CODEBASE, each PARAM's url-looking VALUE, and SRC).
        new TagSpec() { { open = "<OBJECT"; close = "/OBJECT>"; hasAttrs = true; type =
                typeTagObject; } },

        // Embedded object (thru SRC and CODE).
        new TagSpec() { { open = "<EMBED"; close = ">"; hasAttrs = true; type =
                typeTagEmbed; } },

        // Script (thru quoted strings).
        new TagSpec() { { open = "<SCRIPT"; close = "/SCRIPT>"; hasAttrs = true; type =
                typeTagScript; } },

        // Meta (thru URL).
        new TagSpec() { { open = "<META"; close = ">"; hasAttrs = true; type =
                typeTagMeta; } },

        // Form (thru ACTION, select options and login fields).
        new TagSpec() { { open = "<FORM"; close = "/FORM>"; hasAttrs = true; type =
                typeTagForm; } },

        // Form input (thru quoted strings).
        new TagSpec() { { open = "<INPUT"; close = ">"; hasAttrs = true; type =
                typeTagFormInput; } },

        // Form selections (thru quoted strings and OPTION's VALUEs).
        new TagSpec() { { open = "<SELECT"; close = "/SELECT>"; hasAttrs = true; type =
                typeTagFormSelect; } },

        // Comment (skips everything in between).
        new TagSpec() { { open = "<!--"; close = "-->"; hasAttrs = false; type =
                typeTagComment; } },

        // Link (thru HREF).
        new TagSpec() { { open = "<LINK"; close = ">"; hasAttrs = true; type =
                typeTagLink; } },

        // Table (thru BACKGROUND).
        new TagSpec() { { open = "<TABLE"; close = ">"; hasAttrs = true; type =
                typeTagTable; } },

        // Table header cell (thru BACKGROUND and url-looking attribute values).
        new TagSpec() { { open = "<TH"; close = ">"; hasAttrs = true; type =
                typeTagTableHeader; } },

        // Table data cell (thru BACKGROUND and url-looking attribute values).
        new TagSpec() { { open = "<TD"; close = ">"; hasAttrs = true; type =
                typeTagTableData; } },

        // Base (thru HREF as the base url for local references).
        new TagSpec() { { open = "<BASE"; close = ">"; hasAttrs = true; type =
                typeTagBase; } },

        // Style (thru quoted strings).
        new TagSpec() { { open = "<STYLE"; close = "/STYLE"; hasAttrs = true; type =
                typeTagStyle; } },

        // Style url(...) reference.
        new TagSpec() { { open = "URL("; close = ")"; hasAttrs = false; type =
                typeTagStyleRef; } }
    };

    // The entities that this class decodes.
    EntityDef[] entities = {
        // Quotation mark.
        new EntityDef() { { entity = "&quot;"; ch = '\"'; } },

        // Ampersand.
        new EntityDef() { { entity = "&amp;"; ch = '&'; } },

        // Less-than symbol.
        new EntityDef() { { entity = "&lt;"; ch = '<'; } },

        // Greater-than symbol.
        new EntityDef() { { entity = "&gt;"; ch = '>'; } },

        // No break space.
        new EntityDef() { { entity = "&nbsp;"; ch = ((char)160); } },

        // Inverted exclamation mark.
        new EntityDef() { { entity = "&iexcl;"; ch = ((char)161); } },

        // Cent sign.
        new EntityDef() { { entity = "&cent;"; ch = ((char)162); } },

        // Pound sterling.
        new EntityDef() { { entity = "&pound;"; ch = ((char)163); } },

        // General currency.
        new EntityDef() { { entity = "&curren;"; ch = ((char)164); } },

        // Yen sign.
        new EntityDef() { { entity = "&yen;"; ch = ((char)165); } },

        // Broken vertical line.
        new EntityDef() { { entity = "&brvbar;"; ch = ((char)166); } },

        // Section sign.
        new EntityDef() { { entity = "&sect;"; ch = ((char)167); } },

        // Umlaut (diaeresis).
        new EntityDef() { { entity = "&uml;"; ch = ((char)168); } },

        // Copyright sign.
        new EntityDef() { { entity = "&copy;"; ch = ((char)169); } },

        // Feminine ordinal.
        new EntityDef() { { entity = "&ordf;"; ch = ((char)170); } },

        // Left guillemet.
        new EntityDef() { { entity = "&laquo;"; ch = ((char)171); } },

        // Not sign.
        new EntityDef() { { entity = "&not;"; ch = ((char)172); } },

        // Soft hyphen.
        new EntityDef() { { entity = "&shy;"; ch = ((char)173); } },

        // Registered trademark sign.
        new EntityDef() { { entity = "&reg;"; ch = ((char)174); } },

        // Macron accent.
        new EntityDef() { { entity = "&macr;"; ch = ((char)175); } },

        // Degree sign.
        new EntityDef() { { entity = "&deg;"; ch = ((char)176); } },

        // Plus or minus sign.
        new EntityDef() { { entity = "&plusmn;"; ch = ((char)177); } },

        // Superscript two.
        new EntityDef() { { entity = "&sup2;"; ch = ((char)178); } },

        // Superscript three.
        new EntityDef() { { entity = "&sup3;"; ch = ((char)179); } },

        // Acute accent.
        new EntityDef() { { entity = "&acute;"; ch = ((char)180); } },

        // Micro sign.
        new EntityDef() { { entity = "&micro;"; ch = ((char)181); } },

        // Paragraph sign.
        new EntityDef() { { entity = "&para;"; ch = ((char)182); } },

        // Middle dot.
        new EntityDef() { { entity = "&middot;"; ch = ((char)183); } },

        // Cedilla.
        new EntityDef() { { entity = "&cedil;"; ch = ((char)184); } },

        // Superscript one.
        new EntityDef() { { entity = "&sup1;"; ch = ((char)185); } },

        // Masculine ordinal.
        new EntityDef() { { entity = "&ordm;"; ch = ((char)186); } },

        // Right guillemet.
        new EntityDef() { { entity = "&raquo;"; ch = ((char)187); } },

        // Fraction one-fourth.
        new EntityDef() { { entity = "&frac14;"; ch = ((char)188); } },

        // Fraction one-half.
        new EntityDef() { { entity = "&frac12;"; ch = ((char)189); } },

        // Fraction three-fourths.
        new EntityDef() { { entity = "&frac34;"; ch = ((char)190); } },

        // Inverted question mark.
        new EntityDef() { { entity = "&iquest;"; ch = ((char)191); } },

        // Cap. A, grave acc.
        new EntityDef() { { entity = "&Agrave;"; ch = ((char)192); } },

        // Cap. A, acute acc.
        new EntityDef() { { entity = "&Aacute;"; ch = ((char)193); } },

        // Cap. A, circum. acc.
        new EntityDef() { { entity = "&Acirc;"; ch = ((char)194); } },

        // Cap. A, tilde.
        new EntityDef() { { entity = "&Atilde;"; ch = ((char)195); } },

        // Cap. A, diaeresis.
        new EntityDef() { { entity = "&Auml;"; ch = ((char)196); } },

        // Cap. A, ring.
        new EntityDef() { { entity = "&Aring;"; ch = ((char)197); } },

        // Cap. AE diphthong.
        new EntityDef() { { entity = "&AElig;"; ch = ((char)198); } },

        // Cap. C, cedilla.
        new EntityDef() { { entity = "&Ccedil;"; ch = ((char)199); } },

        // Cap. E, grave acc.
        new EntityDef() { { entity = "&Egrave;"; ch = ((char)200); } },

        // Cap. E, acute acc.
        new EntityDef() { { entity = "&Eacute;"; ch = ((char)201); } },

        // Cap. E, circum. acc.
        new EntityDef() { { entity = "&Ecirc;"; ch = ((char)202); } },

        // Cap. E, diaeresis.
        new EntityDef() { { entity = "&Euml;"; ch = ((char)203); } },

        // Cap. I, grave acc.
        new EntityDef() { { entity = "&Igrave;"; ch = ((char)204); } },

        // Cap. I, acute acc.
        new EntityDef() { { entity = "&Iacute;"; ch = ((char)205); } },

        // Cap. I, circum. acc.
        new EntityDef() { { entity = "&Icirc;"; ch = ((char)206); } },

        // Cap. I, diaeresis.
        new EntityDef() { { entity = "&Iuml;"; ch = ((char)207); } },

        // Cap. Eth, Icelandic.
        new EntityDef() { { entity = "&ETH;"; ch = ((char)208); } },

        // Cap. N, tilde.
        new EntityDef() { { entity = "&Ntilde;"; ch = ((char)209); } },

        // Cap. O, grave acc.
        new EntityDef() { { entity = "&Ograve;"; ch = ((char)210); } },

        // Cap. O, acute acc.
        new EntityDef() { { entity = "&Oacute;"; ch = ((char)211); } },

        // Cap. O, circum. acc.
        new EntityDef() { { entity = "&Ocirc;"; ch = ((char)212); } },

        // Cap. O, tilde.
        new EntityDef() { { entity = "&Otilde;"; ch = ((char)213); } },

        // Cap. O, diaeresis.
        new EntityDef() { { entity = "&Ouml;"; ch = ((char)214); } },

        // Multiplication sign.
        new EntityDef() { { entity = "&times;"; ch = ((char)215); } },

        // Cap. O, slash.
        new EntityDef() { { entity = "&Oslash;"; ch = ((char)216); } },

        // Cap. U, grave acc.
        new EntityDef() { { entity = "&Ugrave;"; ch = ((char)217); } },

        // Cap. U, acute acc.
        new EntityDef() { { entity = "&Uacute;"; ch = ((char)218); } },

        // Cap. U, circum. acc.
        new EntityDef() { { entity = "&Ucirc;"; ch = ((char)219); } },

        // Cap. U, diaeresis.
        new EntityDef() { { entity = "&Uuml;"; ch = ((char)220); } },

        // Cap. Y, acute acc.
        new EntityDef() { { entity = "&Yacute;"; ch = ((char)221); } },

        // Cap. THORN, Icelandic.
        new EntityDef() { { entity = "&THORN;"; ch = ((char)222); } },

        // Small sharp s, German.
        new EntityDef() { { entity = "&szlig;"; ch = ((char)223); } },

        // Small a, grave acc.
        new EntityDef() { { entity = "&agrave;"; ch = ((char)224); } },

        // Small a, acute acc.
        new EntityDef() { { entity = "&aacute;"; ch = ((char)225); } },

        // Small a, circum. acc.
        new EntityDef() { { entity = "&acirc;"; ch = ((char)226); } },

        // Small a, tilde.
        new EntityDef() { { entity = "&atilde;"; ch = ((char)227); } },

        // Small a, diaeresis.
        new EntityDef() { { entity = "&auml;"; ch = ((char)228); } },

        // Small a, ring.
        new EntityDef() { { entity = "&aring;"; ch = ((char)229); } },

        // Small ae diphthong.
        new EntityDef() { { entity = "&aelig;"; ch = ((char)230); } },

        // Small c, cedilla.
        new EntityDef() { { entity = "&ccedil;"; ch = ((char)231); } },

        // Small e, grave acc.
        new EntityDef() { { entity = "&egrave;"; ch = ((char)232); } },

        // Small e, acute acc.
        new EntityDef() { { entity = "&eacute;"; ch = ((char)233); } },

        // Small e, circum. acc.
        new EntityDef() { { entity = "&ecirc;"; ch = ((char)234); } },

        // Small e, diaeresis.
        new EntityDef() { { entity = "&euml;"; ch = ((char)235); } },

        // Small i, grave acc.
        new EntityDef() { { entity = "&igrave;"; ch = ((char)236); } },

        // Small i, acute acc.
        new EntityDef() { { entity = "&iacute;"; ch = ((char)237); } },

        // Small i, circum. acc.
        new EntityDef() { { entity = "&icirc;"; ch = ((char)238); } },

        // Small i, diaeresis.
        new EntityDef() { { entity = "&iuml;"; ch = ((char)239); } },

        // Small eth, Icelandic.
        new EntityDef() { { entity = "&ieth;"; ch = ((char)240); } },

        // Small n, tilde.
        new EntityDef() { { entity = "&ntilde;"; ch = ((char)241); } },

        // Small o, grave acc.
        new EntityDef() { { entity = "&ograve;"; ch = ((char)242); } },

        // Small o, acute acc.
        new EntityDef() { { entity = "&oacute;"; ch = ((char)243); } },

        // Small o, circum. acc.
        new EntityDef() { { entity = "&ocirc;"; ch = ((char)244); } },

        // Small o, tilde.
        new EntityDef() { { entity = "&otilde;"; ch = ((char)245); } },

        // Small o, diaeresis.
        new EntityDef() { { entity = "&ouml;"; ch = ((char)246); } },

        // Division sign.
        new EntityDef() { { entity = "&divide;"; ch = ((char)247); } },

        // Small o, slash.
        new EntityDef() { { entity = "&oslash;"; ch = ((char)248); } },

        // Small u, grave acc.
        new EntityDef() { { entity = "&ugrave;"; ch = ((char)249); } },

        // Small u, acute acc.
        new EntityDef() { { entity = "&uacute;"; ch = ((char)250); } },

        // Small u, circum. acc.
        new EntityDef() { { entity = "&ucirc;"; ch = ((char)251); } },

        // Small u, diaeresis.
        new EntityDef() { { entity = "&uuml;"; ch = ((char)252); } },

        // Small y, acute acc.
        new EntityDef() { { entity = "&yacute;"; ch = ((char)253); } },

        // Small thorn, Icelandic.
        new EntityDef() { { entity = "&thorn;"; ch = ((char)254); } },

        // Small y, diaeresis.
        new EntityDef() { { entity = "&yuml;"; ch = ((char)255); } }
    };

    /** The place where results are broadcast. */
    Project host;

    /**
     * Index into tags of the kind last found by findTagStart, or -1 when none was found.
     * findTagEnd, parseTagUrls, collectTagUrls and rewriteTagValues all read it, so findTagStart
     * must run before them, and the nested scanners put back the outer value before they return.
     */
    int tagIndex = -1;
    /**
     * Position of an unclosed "<!--" in the text last given to hasOpenComment, or -1; findTagEnd
     * reads it right after that call to cut its search short.
     */
    int commentStart = -1;
    /**
     * Start (inclusive) of the value found by the last call to scanAttrValue, scanAttrValueList or
     * scanSimpleAttrValue; callers take substring(valueStart, valueEnd) at once, before another
     * scan overwrites it.
     */
    int valueStart = -1;
    /**
     * End (exclusive) of that same value, which is the position of its closing quote or of the
     * character that stopped an unquoted value.
     */
    int valueEnd = -1;
    /**
     * Where the next search should start: set by scanAttrValueList for the next value of a list
     * and by parseInputTag for the next input.
     */
    int nextIndex = -1;

    /**
     * The project receives the queued nodes and status messages and supplies the options and the
     * stop and refresh flags that the scans check.
     */
    public HtmlLinkScanner(Project project) {
        host = project;
    }

    /**
     * Parses a downloaded containing file and queues the files it refers to.
     * @param rootUrl Full Url of the containing file
     * @param localPath Local path of the containing file
     * @param ft      Containing file (in the queue) being parsed
     * @param threadId Id passed on with the status message
     * @return false if the file could not be read or parsed
     */
    public final boolean scanFile(String rootUrl, String localPath, FileNode ft, int threadId) {
        // Returns false when opening or closing the file throws or when scanStream reports a read
        // or substring failure; tags handled before a failure stay queued.
        boolean scanOk;

        try {
            PathUtils io = new PathUtils();
            MathUtils tools = new MathUtils();

            // Report the analysis status.
            host.notifyStatus("", "", "Analyzing...", threadId, 4);

            // Open the file for reading.
            File file = new File(localPath);
            // RandomAccessFile.readLine turns each byte into one char, so the scan works on bytes
            // and a multi-byte character arrives as several chars.
            RandomAccessFile rafList = new RandomAccessFile(file, "r");

            // Obtain the current directory, against which relative references are resolved.
            tools.textHolder.value = io.getDirectoryUrl(rootUrl);

            // Parse the file.
            scanOk = scanStream(rafList, tools.textHolder, ft);
            // scanStream catches its own read errors and returns false, so in that case the file
            // is still closed and the item still reported; only an exception from opening or
            // closing skips the report.
            rafList.close();

            // Let it be known that we've parsed the contents of the file.
            host.notifyItem(true, ft);

        } catch (FileNotFoundException fileE) {
            // A missing file ends the scan without notifyItem being called.
            scanOk = false;
        } catch (IOException ioE) {
            scanOk = false;
        }
        return scanOk;
    }

    /**
     * Rewrites the references in a downloaded containing file so that they point to the local copies.
     *
     * @param ft The file to be rewritten
     * @return false if any error occurred; otherwise the file has been replaced by its rewritten copy.
     */
    public final boolean rewriteFile(FileNode ft) {
        // The rewritten text goes to a temporary file; the original is replaced only when
        // rewriteStream returns true, otherwise the temporary file is deleted and the original
        // left as it was.
        boolean refreshOk;
        File temp = null;
        RandomAccessFile rafTemp = null;

        try {
            PathUtils io = new PathUtils();
            MathUtils tools = new MathUtils();

            // An empty local path means there is no file to rewrite; this return comes before any
            // temporary file exists.
            if (ft.localPath.length() == 0) {
                return false;
            }

            // The rewritten contents go to a temporary file beside the original first, so that
            // renameTo never has to move it to another drive.
            temp = File.createTempFile("wcmac", ".tmp", new File(ft.localPath).getParentFile());
            // When the local path has no parent directory, getParentFile gives null and
            // createTempFile uses the default temporary directory instead. The new file is empty,
            // so writing starts at offset 0.
            rafTemp = new RandomAccessFile(temp, "rw");

            // Open the original file for reading, keeping its timestamp.
            File file = new File(ft.localPath);
            // Read before anything changes so the rewritten file can get the original modification
            // time back; File.lastModified gives 0 for a file that does not exist.
            long n64LastModified = file.lastModified();

            // Opened after the temporary file, so a FileNotFoundException here reaches its catch
            // with rafTemp open, which is why that catch closes and deletes the temporary file.
            RandomAccessFile rafList = new RandomAccessFile(file, "r");

            // Obtain the current directory, against which relative references are resolved.
            tools.textHolder.value = io.getDirectoryUrl(ft.getUrl());

            // Re-write references in the containing file.
            refreshOk = rewriteStream(rafList, rafTemp, tools.textHolder, ft, true);

            // Both files are done with.
            rafTemp.close();
            // Both files are closed before the delete and rename below, which act on the paths
            // rather than on the open handles.
            rafList.close();

            // As long as no errors occurred, replace the original file.
            if (refreshOk) {
                // The original is deleted first because File.renameTo may refuse to overwrite an
                // existing target on some platforms.
                file.delete();
                // The timestamp is restored only when the rename reports success.
                if (temp.renameTo(file)) {
                    file.setLastModified(n64LastModified);
                }
            } else {
                // A failed or stopped rewrite removes only the partial temporary file.
                temp.delete();
            }
        } catch (FileNotFoundException fileE) {
            // Raised either for the temporary file or for the original; the original is not
            // touched on this path.
            refreshOk = false;
            // The original could not be opened, so its temporary copy is closed and removed.
            try {
                if (rafTemp != null) {
                    rafTemp.close();
                    temp.delete();
                }
            } catch (IOException closeE) {
            }
        } catch (IOException ioE) {
            // Any other I/O failure, for instance from createTempFile, also returns false.
            refreshOk = false;
        }
        return refreshOk;
    }

    /**
     * Expands the {:NN-MM|W} ranges in the given url and queues all the resulting urls.
     * @param theCurUrl The url to expand
     * @param curDir    Receives the url of the first expansion
     * @return          false if the url holds no range or nothing was found
     */
    public final boolean scanString(String theCurUrl, StringHolder curDir) {
        // Set first so the caller sees a value even when one of the early returns below is taken.
        curDir.value = theCurUrl;
        PathUtils io = new PathUtils();
        MathUtils tools;
        tools = new MathUtils();

        // Obtain the parent directory of the url.
        tools.textHolder.value = io.getDirectoryUrl(theCurUrl);

        // Extract the urls of the range.
        Vector vecFileUrl = new Vector();
        if (!expandRange(theCurUrl, vecFileUrl, true, curDir)) {
            return false;
        }
        // A range whose begin exceeds its end, such as "{:5-2}", expands to nothing.
        int iLastTag = vecFileUrl.size();
        if (iLastTag == 0) {
            return false;
        }
        // A null first entry counts as no result. Otherwise the urls are queued below under the
        // queue head with tag type 0, which equals none of the type constants, so applyUrls
        // applies neither its BASE nor its FRAME handling.
        if ((String) vecFileUrl.get(0) == null) {
            return false;
        }

        // Queue all the files that are found along the way.
        applyUrls(vecFileUrl, tools.textHolder, 0, host.getQueueHead());
        vecFileUrl.removeAllElements();
        return true;
    }

    /**
     * Reads the file line by line and hands each complete tag to parseTagUrls. tagIndex1 is -1
     * between tags; while a tag opened on an earlier line is still unclosed it stays non-negative
     * and thePriorTag holds the text gathered so far, so the next line is searched only for the
     * closing. Returns false on a read or substring failure, leaving already queued tags in place.
     */
    private boolean scanStream(RandomAccessFile rafSource, StringHolder curDir, FileNode ft) {
        // An exception is possible, but it is easier (and quicker) to catch it than to check for it.
        boolean htmlOk = true;

        try {
            int tagIndex1 = -1;
            String thePriorTag = "";
            int loopCount = 0;
            String currentLine;
            // The host's stop flag is checked once per line, so a stop takes effect between lines,
            // not in the middle of a long one.
            while (((currentLine = rafSource.readLine()) != null) && !host.isStopped()) {
                // readLine has already dropped the terminators, so the pieces of a tag split over
                // lines are joined with no separator, and an empty line adds nothing.
                if (currentLine.length() == 0) {
                    continue;
                }

                // loopCount counts lines and tags together, so the pause runs once per 100 of them
                // combined.
                if ((loopCount++ % 100) == 0) {
                    pauseForProgress();
                }

                while (true) {
                    boolean bNewTag;
                    if (tagIndex1 == -1) {
                        // findTagStart also sets tagIndex to the kind whose opening is nearest.
                        if ((tagIndex1 = findTagStart(currentLine)) == -1) {
                            break;
                        }
                        // Moves tagIndex1 from the opening to the first character after it.
                        // Example: for the line `x <IMG SRC="a.gif">` the opening is at 2, so
                        // tagIndex1 becomes 6 and thePriorTag becomes ` SRC="a.gif">`.
                        tagIndex1 += tags[tagIndex].open.length();
                        thePriorTag = currentLine.substring(tagIndex1);
                        bNewTag = true;
                    } else {
                        // The tag was opened on an earlier line.
                        bNewTag = false;
                    }
                    int tagIndex2;
                    // A tag opened on an earlier line closes at the first closing of the new line,
                    // so that search starts at 0. In the example the closing '>' is found at 18.
                    if ((tagIndex2 = findTagEnd(currentLine, bNewTag ? tagIndex1 : 0)) == -1) {
                        // A new unclosed tag already has the rest of its line in thePriorTag; a
                        // continuing one adds the whole line. The break keeps tagIndex1, so the
                        // next line continues the same tag.
                        if (!bNewTag) {
                            thePriorTag = thePriorTag + currentLine;
                        }
                        break;
                    }
                    String maybeTag;
                    if (bNewTag) {
                        // In the example this is ` SRC="a.gif"`: the collectors receive the text
                        // between opening and closing, without either of them.
                        maybeTag = currentLine.substring(tagIndex1, tagIndex2);
                    } else {
                        maybeTag = thePriorTag + currentLine.substring(0, tagIndex2);
                    }

                    // Treat this tag.
                    parseTagUrls(maybeTag, curDir, ft);
                    if ((loopCount++ % 100) == 0) {
                        pauseForProgress();
                    }
                    // Anchors, table cells and forms may hold further tags inside the text just
                    // cut out, so that text is searched again for inner tags.
                    if ((tags[tagIndex].type == typeTagAnchor) || (tags[tagIndex].type == typeTagTableHeader)
                        || (tags[tagIndex].type == typeTagTableData) || (tags[tagIndex].type == typeTagForm))
                    {
                        // Scan for nested elements ...
                        MathUtils vars = new MathUtils();
                        // The counter starts at 0 for each outer tag and is shared by all
                        // recursive calls, which raise it but never lower it, so it caps the total
                        // number of nested scans made for this tag rather than the depth.
                        vars.intHolder.value = 0;
                        scanNested(maybeTag, curDir, ft, vars.intHolder);
                    }

                    tagIndex1 = -1;
                    // scanNested restores tagIndex before returning, so the closing length used
                    // here is still this tag's. In the example nextPos is 18 + 1 = 19.
                    int nextPos = tagIndex2 + tags[tagIndex].close.length();
                    thePriorTag = "";
                    // Ends the line when at most one character follows the closing; in the example
                    // 19 is not below 19 − 1, so the line is done.
                    if (nextPos >= currentLine.length() - 1) {
                        break;
                    }
                    // The rest of the line is searched for more tags, with positions counted from
                    // 0 again.
                    currentLine = currentLine.substring(nextPos, currentLine.length());
                }
            }
        } catch (IOException | IndexOutOfBoundsException e) {
            // Catches the readLine or substring method failure.
            htmlOk = false;
        }
        return htmlOk;
    }

    /**
     * Searches the text of a container tag for other tags and queues their urls, recursing into
     * inner containers. Each tag found is cut off the front of the string and the search restarts
     * at 0 in what is left; the loop ends when no opening remains or an inner tag has no closing.
     * Returns false only on a substring failure.
     */
    private boolean scanNested(String srcNestedTag, StringHolder cDir, FileNode f, IntHolder iNestingLevel) {
        boolean htmlOk = true;
        // Maximum level of nested tags.
        if (iNestingLevel.value > 100) {
            return true;
        }
        iNestingLevel.value++;

        int loopCount = 0;
        // Every findTagStart call overwrites tagIndex, so the outer kind is kept here to step over
        // repeats of it and to be restored at the end.
        int currentTag = tagIndex;
        String nestedTag = srcNestedTag;
        int tagIndex1 = 0;
        int searchEnd = nestedTag.length() - 1;

        try {
            // An empty string gives searchEnd -1, so the loop body never runs.
            while ((tagIndex1 != -1) && (tagIndex1 <= searchEnd)) {
                // A -1 result leaves the loop through its condition.
                if ((tagIndex1 = findTagStart(nestedTag, tagIndex1)) == -1) {
                    continue;
                }
                // An opening of the same kind as the outer tag is stepped over instead of parsed,
                // for instance an "<A" inside an anchor's text.
                if (tagIndex == currentTag) {
                    tagIndex1 += tags[tagIndex].open.length();
                    continue;
                }

                // Start of the inner tag's attribute text, just past its opening.
                int tagIndex2 = tagIndex1 + tags[tagIndex].open.length();
                int tagEnd;
                // An inner tag without a closing ends the search; the text after its opening is
                // not examined.
                if ((tagEnd = findTagEnd(nestedTag, tagIndex2)) == -1) {
                    tagIndex1 = -1;
                    continue;
                }

                // Treat this tag.
                String theCurTag = nestedTag.substring(tagIndex2, tagEnd);
                parseTagUrls(theCurTag, cDir, f);
                if ((loopCount++ % 100) == 0) {
                    pauseForProgress();
                }
                if ((tags[tagIndex].type == typeTagAnchor) || (tags[tagIndex].type == typeTagTableHeader)
                    || (tags[tagIndex].type == typeTagTableData) || (tags[tagIndex].type == typeTagForm))
                {
                    // Scan for nested elements ...
                    scanNested(theCurTag, cDir, f, iNestingLevel);
                }

                // Advance past this tag.
                nestedTag = nestedTag.substring(tagEnd + tags[tagIndex].close.length());
                // nestedTag now starts just after the inner tag's closing, so searching begins
                // again at 0.
                tagIndex1 = 0;
                searchEnd = nestedTag.length() - 1;
            }
        } catch (IndexOutOfBoundsException ioobE) {
            // Catch the substring method failure.
            htmlOk = false;
        }

        // Gives the caller back the kind it was handling, since findTagStart and the recursive
        // calls above changed tagIndex.
        tagIndex = currentTag;

        return htmlOk;
    }

    /**
     * Copies the source to rafDest line by line, writing text outside tags unchanged and each
     * tag's text after rewriteTagValues and rewriteNested have replaced its references. The tag
     * state works as in scanStream. Returns false when the host stops refreshing or on a read or
     * substring failure, and rewriteFile then discards the output.
     */
    private boolean rewriteStream(RandomAccessFile rafSource, RandomAccessFile rafDest,
                                  StringHolder cDir, FileNode ft, boolean bNotTrivialRewrite)
    {
        // An exception is possible, but it is easier (and quicker) to catch it than to check for it.
        boolean htmlOk = true;

        try {
            int tagIndex1 = -1;
            String thePriorTag = "";
            int loopCount = 0;
            MathUtils tools = new MathUtils();
            // The offset marks the first byte after the last line read, so readPrecedingLine looks
            // back only over the terminators of the current line.
            tools.longHolder.offset = 0L;
            String currentLine;
            while ((currentLine = rafSource.readLine()) != null) {
                // Checked once per line; returning here leaves a partial output that rewriteFile
                // deletes.
                if (!host.isRefreshing()) {
                    return false;
                }

                // Put back the line terminators that readLine dropped.
                String prevLine = readPrecedingLine(rafSource, tools.longHolder);
                // Appending the line's own terminators, such as "\r\n", keeps the original line
                // breaks; writeBytes writes the low byte of each char, so unchanged text is copied
                // back byte for byte.
                currentLine = currentLine + prevLine;

                if (currentLine.length() == 0) {
                    continue;
                }

                if ((loopCount++ % 100) == 0) {
                    pauseForProgress();
                }

                while (true) {
                    boolean bNewTag;
                    if (tagIndex1 == -1) {
                        // With no tag open and no opening on the line, the whole line, terminators
                        // included, is written unchanged.
                        if ((tagIndex1 = findTagStart(currentLine)) == -1) {
                            rafDest.writeBytes(currentLine);
                            break;
                        }
                        // The text before the tag and the opening itself go out unchanged; only
                        // the text between opening and closing is ever rewritten.
                        if ((tagIndex1 += tags[tagIndex].open.length()) > 0) {
                            rafDest.writeBytes(currentLine.substring(0, tagIndex1));
                        }
                        thePriorTag = currentLine.substring(tagIndex1);
                        bNewTag = true;
                    } else {
                        // The tag was opened on an earlier line.
                        bNewTag = false;
                    }
                    int tagIndex2;
                    // An unclosed tag writes nothing yet; its text waits in thePriorTag until a
                    // later line closes it or the file ends.
                    if ((tagIndex2 = findTagEnd(currentLine, bNewTag ? tagIndex1 : 0)) == -1) {
                        if (!bNewTag) {
                            thePriorTag = thePriorTag + currentLine;
                        }
                        break;
                    }
                    String maybeTag;
                    if (bNewTag) {
                        maybeTag = currentLine.substring(tagIndex1, tagIndex2);
                    } else {
                        maybeTag = thePriorTag + currentLine.substring(0, tagIndex2);
                    }

                    // Treat this tag.
                    String res;
                    // An empty result, from a failing collector or from no current kind, keeps the
                    // tag text as it was.
                    if ((res = rewriteTagValues(maybeTag, cDir, ft, bNotTrivialRewrite)).length() > 0) {
                        maybeTag = res;
                    }
                    if ((loopCount++ % 100) == 0) {
                        pauseForProgress();
                    }
                    if ((tags[tagIndex].type == typeTagAnchor) || (tags[tagIndex].type == typeTagTableHeader)
                        || (tags[tagIndex].type == typeTagTableData) || (tags[tagIndex].type == typeTagForm))
                    {
                        // Scan for nested elements ...
                        MathUtils vars = new MathUtils();
                        vars.intHolder.value = 0;
                        // rewriteNested returns the container's text with its inner tags already
                        // rewritten.
                        maybeTag = rewriteNested(maybeTag, cDir, ft, bNotTrivialRewrite, vars.intHolder);
                    }
                    // The tag text replaces exactly the span between the opening written before it
                    // and the closing written after it.
                    rafDest.writeBytes(maybeTag);

                    tagIndex1 = -1;
                    int closeStart = tagIndex2;
                    int nextPos = tagIndex2 + tags[tagIndex].close.length();
                    thePriorTag = "";
                    // The closing is copied from the line rather than from the tags table, so its
                    // original letter case is kept.
                    rafDest.writeBytes(currentLine.substring(closeStart, nextPos));

                    // Unlike scanStream, this loop runs until nothing is left, because every
                    // remaining character has to be written.
                    if (nextPos >= currentLine.length()) {
                        break;
                    }
                    currentLine = currentLine.substring(nextPos, currentLine.length());
                }
            }
            // A tag or comment still open at the end of the file is written as it stands.
            rafDest.writeBytes(thePriorTag);
            return htmlOk;
        } catch (IOException | IndexOutOfBoundsException e) {
            // Catch the readLine or substring method failure.
            return false;
        }
    }

    /**
     * Like scanNested, but rewrites each inner tag and puts the result back into the container's
     * text, which is returned. Past the nesting cap, or after a substring failure, the text is
     * returned with the changes made so far.
     */
    private String rewriteNested(String srcNestedTag, StringHolder cDir, FileNode f, boolean bNotTrivialRewrite,
                                 IntHolder iNestingLevel)
    {
        // Maximum level of nested tags.
        if (iNestingLevel.value > 100) {
            return srcNestedTag;
        }
        iNestingLevel.value++;

        new PathUtils();
        int loopCount = 0;
        // Kept to step over repeats of the outer kind and to restore tagIndex at the end.
        int currentTag = tagIndex;
        String nestedTag = srcNestedTag;
        int tagIndex1 = 0;
        int searchEnd = nestedTag.length() - 1;

        try {
            while ((tagIndex1 != -1) && (tagIndex1 <= searchEnd)) {
                if ((tagIndex1 = findTagStart(nestedTag, tagIndex1)) == -1) {
                    continue;
                }
                if (tagIndex == currentTag) {
                    tagIndex1 += tags[tagIndex].open.length();
                    continue;
                }

                int tagIndex2 = tagIndex1 + tags[tagIndex].open.length();
                int tagEnd;
                if ((tagEnd = findTagEnd(nestedTag, tagIndex2)) == -1) {
                    tagIndex1 = -1;
                    continue;
                }

                // Treat this tag.
                String theCurTag;
                // The unmodified inner text is kept so it can be located in nestedTag and swapped
                // for the rewritten one.
                String theCurInitialTag = theCurTag = nestedTag.substring(tagIndex2, tagEnd);
                String res;
                if ((res = rewriteTagValues(theCurTag, cDir, f, bNotTrivialRewrite)).length() > 0) {
                    theCurTag = res;
                }
                if ((loopCount++ % 100) == 0) {
                    pauseForProgress();
                }
                if ((tags[tagIndex].type == typeTagAnchor) || (tags[tagIndex].type == typeTagTableHeader)
                    || (tags[tagIndex].type == typeTagTableData) || (tags[tagIndex].type == typeTagForm))
                {
                    // Scan for nested elements ...
                    theCurTag = rewriteNested(theCurTag, cDir, f, bNotTrivialRewrite, iNestingLevel);
                }

                // Replace the tag and advance past it.
                nestedTag = PathUtils.replaceLinkTarget(nestedTag, theCurInitialTag, theCurTag);
                // The next search position comes from tagEnd as measured before the replacement,
                // one past the end of the closing; it is counted in the text as it was before the
                // swap.
                tagIndex1 = (tagEnd + tags[tagIndex].close.length()) + 1;
                searchEnd = nestedTag.length() - 1;
            }
        } catch (IndexOutOfBoundsException ioobE) {
        }

        // Restores the outer kind, as in scanNested; a substring failure caught above also ends up
        // here.
        tagIndex = currentTag;

        return nestedTag;
    }

    /**
     * Returns the position in theCurUrl of the nearest opening at or after tIndex1 among all
     * kinds, setting tagIndex to that kind, or returns -1 with tagIndex -1. On equal positions the
     * earlier entry of tags wins, because only a strictly smaller position replaces the best so
     * far.
     */
    private int findTagStart(String theCurUrl, int tIndex1) {
        // Returns the nearest opening tag and stores its kind in tagIndex.
        int tIndex2 = -1;
        tagIndex = -1;

        // Positions are found in the rest of the string and shifted back by tIndex1 at the end.
        String theRestOfUrl = theCurUrl.substring(tIndex1);
        for (int x = 0; x < tags.length; x++) {
            int n = 0;
            boolean bFoundFilledTag = false;

            // Matching ignores case, so "<img" and "<Img" both match "<IMG".
            while ((n = indexOfIgnoreCase(theRestOfUrl, tags[x].open, n)) != -1) {
                // For kinds with attributes the opening counts only when followed by a space, CR,
                // LF, '>' or the end of the string. This keeps "<A" from matching "<APPLET" or
                // "<AREA" and "<TH" from matching "<THEAD"; an opening at the very end of a line
                // is accepted so a tag split over lines is still found. A tab after the opening
                // does not count.
                if (tags[x].hasAttrs) {
                    int after;
                    // Bypass any instance of the opening that is not immediately followed by a space, a new-line,
                    // or the closing character ('>').
                    if ((after = n + tags[x].open.length()) < theRestOfUrl.length()
                            && theRestOfUrl.charAt(after) != ' ' && theRestOfUrl.charAt(after) != '\n'
                            && theRestOfUrl.charAt(after) != '\r' && theRestOfUrl.charAt(after) != '>') {
                        // Searches again after this occurrence for one that qualifies.
                        n = after;
                    } else {
                        bFoundFilledTag = true;
                    }
                } else {
                    bFoundFilledTag = true;
                }
                if (bFoundFilledTag) {
                    break;
                }
            }

            if (bFoundFilledTag && ((tIndex2 == -1) || (n < tIndex2))) {
                // The closest opening (and its tag) must be stored.
                tIndex2 = n;
                tagIndex = x;
            }
        }
        if (tIndex2 != -1) {
            // Turns the position back into one in the full string.
            tIndex2 += tIndex1;
        }

        return tIndex2;
    }

    /**
     * Searches the whole string.
     */
    private int findTagStart(String theCurUrl) {
        return findTagStart(theCurUrl, 0);
    }

    /**
     * Returns the position of the current kind's closing in theCurTag at or after tIndex1, or -1,
     * in which case callers treat the tag as continuing. Needs tagIndex from the findTagStart that
     * found this tag; with no valid kind it returns the first '>' of the whole string and ignores
     * tIndex1.
     */
    private int findTagEnd(String theCurTag, int tIndex1) {
        // Returns the end of the current tag. The current tag information must be up to date.
        if ((tagIndex >= 0) && (tagIndex <= tags.length - 1)) {
            String currentTag = theCurTag.substring(tIndex1, theCurTag.length());
            if (hasOpenComment(currentTag)) {
                // Only look for the closing before the unclosed comment.
                int n;
                // When the remaining text holds "<!--" and no "-->", the closing counts only
                // before that comment. Example: in ` HREF="a"> <!-- x` the '>' at 9 lies before
                // the comment at 11 and is found; in ` HREF="a" <!-- x >` the result is -1.
                if ((n = indexOfIgnoreCase(currentTag.substring(0, commentStart), tags[tagIndex].close)) == -1) {
                    return -1;
                }
                return n + tIndex1;
            }
            int n;
            int tagClose;
            if ((n = indexOfIgnoreCase(currentTag, tags[tagIndex].close)) == -1) {
                // A plain '>' closing has no shorter form to fall back on.
                if (tags[tagIndex].close.compareTo(">") == 0) {
                    tagClose = -1;
                } else {
                    // Try the closing without its final '>'.
                    String theCurClose = tags[tagIndex].close;
                    // Longer closings are tried again without their last '>', so "/SCRIPT>"
                    // becomes "/SCRIPT" and "</SCRIPT >" still closes; "/STYLE" and ")" have no
                    // '>' and are searched unchanged.
                    if (theCurClose.charAt(theCurClose.length() - 1) == '>') {
                        theCurClose = theCurClose.substring(0, theCurClose.length() - 1);
                    }
                    if ((tagClose = indexOfIgnoreCase(currentTag, theCurClose)) != -1) {
                        tagClose += tIndex1;
                    }
                }
            } else {
                tagClose = n + tIndex1;
            }
            return tagClose;
        }
        return indexOfIgnoreCase(theCurTag, ">");
    }

    /**
     * Comments are removed from all tags but SCRIPT and STYLE, whose text is kept whole. Urls are
     * queued only when the collector returns true, so any a collector added before returning false
     * are dropped. Returns false also when no kind is current.
     */
    private boolean parseTagUrls(String theCurTag, StringHolder cDir, FileNode f) {
        // Looks for urls inside the current tag and queues them.
        if ((tagIndex >= 0) && (tagIndex <= (tags.length - 1))) {
            Vector vecFileUrl = new Vector();
            if ((tags[tagIndex].type != typeTagScript) && (tags[tagIndex].type != typeTagStyle)) {
                // Strips any commented-out contents.
                theCurTag = stripComments(theCurTag);
            }
            boolean tagOk;
            if (tagOk = collectTagUrls(theCurTag, vecFileUrl, f)) {
                applyUrls(vecFileUrl, cDir, tags[tagIndex].type, f);
            }
            vecFileUrl.removeAllElements();
            return tagOk;
        }
        return false;
    }

    /**
     * The collectors append raw attribute values without decoding or resolving them. The TITLE
     * case renames p_ftCurFileTag and adds nothing, the comment case adds nothing, and an unknown
     * type returns false.
     */
    private boolean collectTagUrls(String p_theCurTag, Vector p_vecFileUrl, FileNode p_ftCurFileTag) {
        // Collects the urls of the current tag without resolving them.
        if ((tagIndex >= 0) && (tagIndex <= (tags.length - 1))) {
            boolean tagOk;
            switch (tags[tagIndex].type) {
                case typeTagTitle:
                    tagOk = appendTitle(p_theCurTag, p_ftCurFileTag);
                    break;
                case typeTagFrame:
                    tagOk = collectFrameSrc(p_theCurTag, p_vecFileUrl);
                    break;
                case typeTagBody:
                    tagOk = collectBackground(p_theCurTag, p_vecFileUrl);
                    break;
                case typeTagAnchor:
                    tagOk = collectAnchors(p_theCurTag, p_vecFileUrl);
                    break;
                case typeTagImage:
                    tagOk = collectLowSrcSrc(p_theCurTag, p_vecFileUrl);
                    break;
                case typeTagApplet:
                    tagOk = collectAppletCode(p_theCurTag, p_vecFileUrl);
                    break;
                case typeTagSound:
                    tagOk = collectScriptSrc(p_theCurTag, p_vecFileUrl);
                    break;
                case typeTagAreaMap:
                    tagOk = collectHref(p_theCurTag, p_vecFileUrl);
                    break;
                case typeTagObject:
                    tagOk = collectObjectCode(p_theCurTag, p_vecFileUrl);
                    break;
                case typeTagEmbed:
                    tagOk = collectSrcCode(p_theCurTag, p_vecFileUrl);
                    break;
                case typeTagScript:
                    tagOk = collectQuotedUrls(p_theCurTag, p_vecFileUrl);
                    break;
                case typeTagMeta:
                    tagOk = collectUrlAttr(p_theCurTag, p_vecFileUrl);
                    break;
                case typeTagForm:
                    tagOk = collectFormActions(p_theCurTag, p_vecFileUrl);
                    break;
                case typeTagFormInput:
                    tagOk = collectInputs(p_theCurTag, p_vecFileUrl);
                    break;
                case typeTagFormSelect:
                    tagOk = collectSelect(p_theCurTag, p_vecFileUrl);
                    break;
                case typeTagComment:
                    tagOk = skipComment();
                    break;
                case typeTagLink:
                    tagOk = collectLinkHref(p_theCurTag, p_vecFileUrl);
                    break;
                case typeTagTable:
                    tagOk = collectTableBackground(p_theCurTag, p_vecFileUrl);
                    break;
                case typeTagTableHeader:
                    tagOk = collectThBackground(p_theCurTag, p_vecFileUrl);
                    break;
                case typeTagTableData:
                    tagOk = collectTdBackground(p_theCurTag, p_vecFileUrl);
                    break;
                case typeTagBase:
                    tagOk = collectBaseHref(p_theCurTag, p_vecFileUrl);
                    break;
                case typeTagStyle:
                    tagOk = collectStyleUrls(p_theCurTag, p_vecFileUrl);
                    break;
                case typeTagStyleRef:
                    tagOk = collectUrlParen(p_theCurTag, p_vecFileUrl);
                    break;
                default:
                    return false;
            }
            return tagOk;
        }
        return false;
    }

    /**
     * Turns raw urls into queue entries. A BASE url replaces cDir, which the caller shares with
     * later tags; any other url is resolved against cDir and the container's url and, when it
     * passes isLinkCandidate, either becomes a new node or, if already known with status 0, is
     * renamed. Always returns true and leaves the vector empty.
     */
    private boolean applyUrls(Vector vecFileUrl, StringHolder cDir, int tTag,
                              FileNode fContainer)
    {
        PathUtils io = new PathUtils();
        MathUtils tools = new MathUtils();

        int iLastTag = vecFileUrl.size();
        for (int x = 0; x < iLastTag; x++) {
            // Decode the entities and strip any tabs from the Url.
            String theCurUrl = stripTabs(decodeEntities((String) vecFileUrl.get(x)));

            if (tTag == typeTagBase) {
                // Local references are relative to this Url from now on.
                cDir.value = io.getDirectoryUrl(theCurUrl);
            } else {
                // Resolved before the candidate check, although only the text as written is
                // tested.
                String theFileUrl = io.resolveRelativePath(theCurUrl, cDir.value, fContainer.url, host);
                if (isLinkCandidate(theCurUrl)) {
                    // Look for the Url in memory.
                    FileNode ftCurFile;
                    if ((ftCurFile = host.findItem(theFileUrl)) == null) {
                        // The holder's value after buildLocalPath is read as the url stored in the
                        // new node.
                        String theFileUrlOnDisk = io.buildLocalPath(theFileUrl, true, true, host, tools.textHolder);
                        String theLocalUrl = tools.textHolder.value;

                        int xFileType;
                        // A type code of 0 from the path on disk leads to asking the host through
                        // probeSize with the local url; the flag holder handed to both calls is
                        // later stored in enabled.
                        if ((xFileType = io.getTypeCode(theFileUrlOnDisk, true, host, tools.flagHolder)) == 0) {
                            xFileType = host.probeSize(theLocalUrl, tools.flagHolder);
                        }

                        String strippedName = PathUtils.getBaseName(theCurUrl);
                        FileNode newNode;

                        // Codes 1 and 32 go through addPageItem, 64 does so only when the name's
                        // extension holds the word "swf", and every other code goes through
                        // addItem. Example: a name whose text after the last '.' is "swf?x=1"
                        // qualifies, since findWord accepts "swf" followed by '?'.
                        if ((xFileType != 1) && (xFileType != 32)) {
                            if (xFileType == 64) {
                                boolean swf = false;
                                int i;
                                if ((i = strippedName.lastIndexOf('.')) != -1
                                        && findWord(strippedName.substring(i + 1), "swf") != -1) {
                                    swf = true;
                                }
                                if (swf) {
                                    newNode = host.addPageItem(fContainer);
                                } else {
                                    newNode = host.addItem(fContainer);
                                }
                            } else {
                                newNode = host.addItem(fContainer);
                            }
                        } else {
                            newNode = host.addPageItem(fContainer);
                        }
                        if (newNode != null) {
                            // The node keeps the type code in count and the flag in enabled;
                            // priority is the level count between the local url and the host's
                            // current file, and rankCandidate is told whether the reference came
                            // from something other than a FRAME.
                            newNode.setUrl(theLocalUrl);
                            newNode.count = xFileType;
                            newNode.enabled = tools.flagHolder.value;
                            newNode.priority = io.countLevelsBetween(theLocalUrl, host.currentFile);
                            newNode.limit = PathUtils.rankCandidate(fContainer, newNode, tTag != typeTagFrame);

                            // An empty base name falls back to the local url so the node still
                            // gets a name.
                            if (strippedName.length() == 0) {
                                strippedName = theLocalUrl;
                            }
                            newNode.setName(strippedName);
                        }
                    } else if (ftCurFile.status == 0) {
                        // A known node with status 0 only has its name refreshed; nodes with any
                        // other status are left alone.
                        String strippedName;
                        if ((strippedName = PathUtils.getBaseName(theCurUrl)).length() == 0) {
                            strippedName = theFileUrl;
                        }
                        ftCurFile.setName(strippedName);
                    }
                }
            }
        }
        // The caller's vector is emptied here so it can serve the next tag.
        vecFileUrl.removeAllElements();
        return true;
    }

    /**
     * Collects the tag's urls again and swaps each one in theCurTag for the local reference
     * computed by PathUtils, returning the new text, or "" when the collector fails or no kind is
     * current. Since collectTagUrls is reused, a TITLE tag can rename ftCurFile here too. Values
     * are not entity-decoded, so the text searched for is exactly what the tag contains.
     */
    private String rewriteTagValues(String theCurTag, StringHolder cDir, FileNode ftCurFile, boolean bNotTrivialRewrite) {
        if ((tagIndex >= 0) && (tagIndex <= (tags.length - 1))) {
            Vector vecFileUrl = new Vector();
            if (!collectTagUrls(theCurTag, vecFileUrl, ftCurFile)) {
                return "";
            }
            PathUtils io = new PathUtils();
            MathUtils tools = new MathUtils();

            int k = vecFileUrl.size();
            for (int i = 0; i < k; i++) {
                // The original, tabs included, is what appears in the tag and so what gets
                // replaced; the tab-free copy is what is resolved.
                String oldTheCurUrl = (String) vecFileUrl.get(i);

                // Strip any tabs from the Url.
                String noTabCurUrl = stripTabs(oldTheCurUrl);

                if (tags[tagIndex].type == typeTagBase) {
                    // Comment out the BASE tag; local references are relative to this Url from now on.
                    if (theCurTag.length() > 0) {
                        StringBuffer us = new StringBuffer(theCurTag);
                        us.insert(1, "!--");
                        us.append("--");
                        theCurTag = us.toString();
                    }
                    // Later references resolve against this directory, as in applyUrls, though
                    // here the url is not entity-decoded first.
                    cDir.value = io.getDirectoryUrl(noTabCurUrl);
                } else if (isLinkCandidate(noTabCurUrl)) {
                    boolean isImage = tags[tagIndex].type == typeTagImage;
                    // rewriteFile passes true. When resolveLink returns true the holder's value
                    // replaces the original text; IMG values are resolved with its last-but-one
                    // flag false.
                    if (bNotTrivialRewrite) {
                        if (io.resolveLink(noTabCurUrl, cDir, ftCurFile.localPath, tools.textHolder, !isImage, host)) {
                            theCurTag = PathUtils.replaceLinkTarget(theCurTag, oldTheCurUrl, tools.textHolder.value);
                        }
                    } else if (io.resolveLinkSimple(noTabCurUrl, cDir, ftCurFile.localPath, tools.textHolder,
                                                    !isImage, host))
                    {
                        tools.textHolder.value = "file://" + tools.textHolder.value;
                        tools.textHolder.value = io.normalizeSeparators(tools.textHolder.value, false);
                        theCurTag = PathUtils.replaceLinkTarget(theCurTag, oldTheCurUrl, tools.textHolder.value);
                    }
                }
            }
            vecFileUrl.removeAllElements();
            return theCurTag;
        }
        return "";
    }

    /**
     * Returns the node for p_theFileUrl: the host's current item when its url matches by
     * directory, otherwise a new node under the queue head, added as a page item when getTypeCode
     * of p_theOriginalUrl gives 1. Returns null for a url that fails isLinkCandidate or when the
     * host adds no node. New nodes get limit 0.
     */
    protected final FileNode lookupItem(String p_theFileUrl, String p_theOriginalUrl) {
        PathUtils io = new PathUtils();
        FileNode ftCurFileTag;

        if (isLinkCandidate(p_theFileUrl)) {
            FileNode ftCurrent;
            if ((ftCurrent = host.getItem()) != null && io.matchesDirectory(ftCurrent.url, p_theFileUrl)) {
                ftCurFileTag = ftCurrent;
            } else {
                int xFileType;
                if ((xFileType = io.getTypeCode(p_theOriginalUrl, false, host, null)) == 1) {
                    if ((ftCurFileTag = host.addPageItem(host.getQueueHead())) == null) {
                        return null;
                    }
                } else if ((ftCurFileTag = host.addItem(host.getQueueHead())) == null) {
                    return null;
                }
                ftCurFileTag.setName(PathUtils.getBaseName(p_theOriginalUrl));
                ftCurFileTag.setUrl(p_theFileUrl);
                ftCurFileTag.count = xFileType;
                ftCurFileTag.limit = 0;
            }
        } else {
            ftCurFileTag = null;
        }

        return ftCurFileTag;
    }

    /**
     * Reports an unclosed comment only when "<!--" occurs and "-->" occurs nowhere in the string,
     * so "--> x <!--" counts as closed. commentStart is reset first, so a false result leaves it
     * at -1.
     */
    private boolean hasOpenComment(String theCurTag) {
        // Records the start of a comment that is not closed in the string.
        commentStart = -1;
        int p1;
        if ((p1 = indexOfIgnoreCase(theCurTag, "<!--")) == -1) {
            return false;
        }
        if (indexOfIgnoreCase(theCurTag, "-->") != -1) {
            return false;
        }
        commentStart = p1;
        return true;
    }

    /**
     * Each "<!--...-->" pair is cut out with its markers unless it lies inside a "<SCRIPT" ...
     * "/SCRIPT>" span of the same string. Example: `x<!-- a -->y` becomes "xy", while
     * `<SCRIPT><!-- a --></SCRIPT>` is kept as it is.
     */
    private String stripComments(String theCurTag) {
        // Removes the comments that are not inside a script.
        String newTag = theCurTag;
        int p1;
        int p2;
        for (int p0 = 0; (p1 = indexOfIgnoreCase(newTag, "<!--", p0)) != -1
                && (p2 = indexOfIgnoreCase(newTag, "-->", p1)) != -1; p0 = p2) {
            boolean outsideScript = true;
            int s1;
            int s2;
            for (int s0 = 0; (s1 = indexOfIgnoreCase(newTag, "<SCRIPT", s0)) != -1
                    && (s2 = indexOfIgnoreCase(newTag, "/SCRIPT>", s1)) != -1; s0 = s2) {
                // The comment must start after the script's opening and its "-->" must begin
                // before the script's closing; touching either end does not count as inside.
                if (p1 > s1 && p2 < s2) {
                    outsideScript = false;
                    break;
                }
            }
            if (outsideScript) {
                StringBuffer us = new StringBuffer(newTag);
                us.delete(p1, p2 + "-->".length());
                newTag = us.toString();
            }
        }
        return newTag;
    }

    /**
     * Case-sensitive search, used where the exact text matters, such as entity names and tabs.
     */
    private static int indexOfExact(String s, String what) {
        return s.indexOf(what);
    }

    private static int indexOfExact(String s, String what, int from) {
        return s.indexOf(what, from);
    }

    /**
     * Ignores case by upper-casing both strings on every call; the index found is then used on the
     * original string.
     */
    private static int indexOfIgnoreCase(String s, String what) {
        return s.toUpperCase().indexOf(what.toUpperCase());
    }

    private static int indexOfIgnoreCase(String s, String what, int from) {
        return s.toUpperCase().indexOf(what.toUpperCase(), from);
    }

    /**
     * Returns the position of the first case-insensitive occurrence of word when it ends the
     * string or is followed by a space, CR, LF, '?' or ';', else -1. Only that first occurrence is
     * tested and the character before it is not checked. Example: "swf;x" gives 0, "swfx" gives
     * -1.
     */
    private int findWord(String s, String word) {
        // Finds the word when it is followed by the end of the string or a separator.
        int p;
        if ((p = indexOfIgnoreCase(s, word)) == -1) {
            return -1;
        }
        if (p + word.length() >= s.length()) {
            return p;
        }
        char ch;
        if ((ch = s.charAt(p + word.length())) != ' ' && ch != '\r' && ch != '\n' && ch != '?' && ch != ';') {
            return -1;
        }
        return p;
    }

    /**
     * Replaces the first exact occurrence; when what is absent the result is "" rather than s.
     */
    private static String replaceOnce(String s, String what, String with) {
        int p;
        if ((p = s.indexOf(what)) == -1) {
            return "";
        }
        return s.substring(0, p) + with + s.substring(p + what.length());
    }

    /**
     * The order of p1 and p2 does not matter and an empty range counts as whitespace. Only space,
     * CR and LF qualify, so `SRC = "x"` passes between "SRC" and '=' while `SRC1="x"` does not.
     */
    private static boolean isWhitespaceRange(String s, int p1, int p2) {
        // Checks that the range holds only whitespace.
        int from = MathUtils.min(p1, p2);
        int to = MathUtils.max(p1, p2);
        for (int p = from; p < to; p++) {
            char ch;
            if ((ch = s.charAt(p)) != ' ' && ch != '\n' && ch != '\r') {
                return false;
            }
        }
        return true;
    }

    /**
     * Tries the names in order from nameEnd.value. The first name found moves the position past
     * it; if an '=' follows anywhere later, nameEnd gets the end of that name and equalPos the '='
     * and true is returned, else the next name is searched from the moved position. Callers still
     * check what lies between the two.
     */
    private boolean findAttrName(String s, String[] names, int count, IntHolder nameEnd, IntHolder equalPos) {
        // Finds the next of the given attribute names followed by an '='.
        int pos = nameEnd.value;
        for (int i = 0; i < count; i++) {
            int p;
            if ((p = indexOfIgnoreCase(s, names[i], pos)) != -1) {
                pos = p + names[i].length();
                int eq;
                if ((eq = indexOfIgnoreCase(s, "=", pos)) != -1) {
                    nameEnd.value = pos;
                    equalPos.value = eq;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the value starting at from after spaces and line breaks: text between double quotes,
     * between "&quot;" pairs or between single quotes, or, unless quotedOnly, an unquoted run
     * ending at a space, CR, LF, '>' or quote. Returns false when only whitespace remains, a
     * closing quote is missing, or quotedOnly meets an unquoted value. Example: for
     * `"javascript:go('p.html')"` the parenthesis step below narrows the bounds to p.html.
     */
    private boolean scanAttrValue(String s, int from, boolean quotedOnly) {
        // Stores the bounds of the attribute value that starts at from in valueStart and valueEnd.
        valueEnd = from;
        valueStart = from;
        int last = s.length() - 1;
        int pos;
        char ch;
        // Leaves pos at the first character that is not a space or line break.
        for (pos = from; pos <= last && ((ch = s.charAt(pos)) == ' ' || ch == '\n' || ch == '\r'); pos++) {}
        if (pos > last) {
            return false;
        }
        // True only when the quote sits exactly at pos, because the search starts there.
        if (pos == indexOfIgnoreCase(s, "\"", pos)) {
            valueStart = pos + "\"".length();
            valueEnd = valueStart;
            int close;
            if ((close = indexOfIgnoreCase(s, "\"", valueEnd)) == -1) {
                return false;
            }
            valueEnd = close;
        } else if (pos == indexOfIgnoreCase(s, "&quot;", pos)) {
            valueStart = pos + "&quot;".length();
            valueEnd = valueStart;
            int close;
            if ((close = indexOfIgnoreCase(s, "&quot;", valueEnd)) == -1) {
                return false;
            }
            valueEnd = close;
        } else if (pos == indexOfIgnoreCase(s, "'", pos)) {
            valueStart = pos + "'".length();
            valueEnd = valueStart;
            int close;
            if ((close = indexOfIgnoreCase(s, "'", valueEnd)) == -1) {
                return false;
            }
            valueEnd = close;
        } else {
            if (quotedOnly) {
                return false;
            }
            valueStart = pos;
            char ch1;
            for (; pos <= last && (ch1 = s.charAt(pos)) != ' ' && ch1 != '\n' && ch1 != '\r' && ch1 != '>'
                    && ch1 != '\'' && ch1 != '"'; pos++) {}
            if (pos > valueStart && s.charAt(pos - 1) == '"') {
                valueEnd = pos - 1;
            } else {
                valueEnd = pos;
            }
        }
        // A quoted value inside parentheses replaces the value, e.g. a url inside a script call.
        int open;
        int close;
        // The parenthesis step applies only when both '(' and ')' fall within the value found; a
        // quoted string right after the '(' then replaces it.
        if ((open = indexOfIgnoreCase(s, "(", valueStart)) != -1 && open <= valueEnd
                && (close = indexOfIgnoreCase(s, ")", open)) != -1 && close <= valueEnd) {
            int inner = open + 1;
            String head = s.substring(0, close);
            int savedStart = valueStart;
            int savedEnd = valueEnd;
            int savedNext = nextIndex;
            // The inner call changes valueStart and valueEnd even when it fails, hence the saved
            // copies; with no quoted string inside the parentheses, such as "go(x)", the first
            // bounds are restored.
            if (!scanAttrValue(head, inner, true)) {
                valueStart = savedStart;
                valueEnd = savedEnd;
                nextIndex = savedNext;
            }
        }
        return true;
    }

    /**
     * Unlike scanAttrValue, takes the nearest quote of any kind at or after pos even when other
     * text comes first. nextIndex is set to the nearest quote of another kind, counted from pos,
     * or else to the closing quote, so the next call pairs that quote with the following one and
     * may return the text lying between two attributes. With no quote left, an unquoted value is
     * read starting at from.
     */
    private boolean scanAttrValueList(String s, int from, boolean quotedOnly) {
        // Like scanAttrValue, but also stores in nextIndex where the next value may start.
        nextIndex = from;
        valueEnd = from;
        valueStart = from;
        int last = s.length() - 1;
        int pos;
        char ch;
        for (pos = from; pos <= last && ((ch = s.charAt(pos)) == ' ' || ch == '\n' || ch == '\r'); pos++) {}
        if (pos > last) {
            return false;
        }
        // A -1 means that kind does not occur; the smaller position is taken when both exist and
        // max picks the one that exists otherwise, or keeps -1.
        int dq = indexOfIgnoreCase(s, "\"", pos);
        int sq = indexOfIgnoreCase(s, "'", pos);
        int eq = indexOfIgnoreCase(s, "&quot;", pos);
        boolean hasDq = dq != -1;
        boolean hasSq = sq != -1;
        boolean hasEq = eq != -1;
        int first;
        if (dq != -1 && sq != -1) {
            first = MathUtils.min(dq, sq);
        } else {
            first = MathUtils.max(dq, sq);
        }
        int quote;
        if (first != -1 && eq != -1) {
            quote = MathUtils.min(first, eq);
        } else {
            quote = MathUtils.max(first, eq);
        }
        if (quote == -1 && quotedOnly) {
            return false;
        }
        // Example: from a position before `"a.html" title='t'` the double quote is nearest, the
        // value is a.html and nextIndex becomes the position of the first single quote.
        if (quote != -1 && quote == indexOfIgnoreCase(s, "\"", quote)) {
            valueStart = quote + "\"".length();
            valueEnd = valueStart;
            int close;
            if ((close = indexOfIgnoreCase(s, "\"", valueEnd)) == -1) {
                return false;
            }
            valueEnd = close;
            if (!hasSq && !hasEq) {
                nextIndex = valueEnd;
            } else if (hasSq && hasEq) {
                nextIndex = MathUtils.min(sq, eq);
            } else {
                nextIndex = MathUtils.max(sq, eq);
            }
        } else if (quote != -1 && quote == indexOfIgnoreCase(s, "&quot;", quote)) {
            valueStart = quote + "&quot;".length();
            valueEnd = valueStart;
            int close;
            if ((close = indexOfIgnoreCase(s, "&quot;", valueEnd)) == -1) {
                return false;
            }
            valueEnd = close;
            if (!hasDq && !hasSq) {
                nextIndex = valueEnd;
            } else if (hasDq && hasSq) {
                nextIndex = MathUtils.min(dq, sq);
            } else {
                nextIndex = MathUtils.max(dq, sq);
            }
        } else if (quote != -1 && quote == indexOfIgnoreCase(s, "'", quote)) {
            valueStart = quote + "'".length();
            valueEnd = valueStart;
            int close;
            if ((close = indexOfIgnoreCase(s, "'", valueEnd)) == -1) {
                return false;
            }
            valueEnd = close;
            if (!hasDq && !hasEq) {
                nextIndex = valueEnd;
            } else if (hasDq && hasEq) {
                nextIndex = MathUtils.min(dq, eq);
            } else {
                nextIndex = MathUtils.max(dq, eq);
            }
        } else {
            if (quotedOnly) {
                return false;
            }
            // Only reached when no quote of any kind remains in the string.
            if (quote == -1) {
                quote = valueStart;
            } else {
                valueStart = quote;
            }
            char ch1;
            // An unquoted value here stops only at a space, CR, LF or '>'.
            for (; quote <= last && (ch1 = s.charAt(quote)) != ' ' && ch1 != '\n' && ch1 != '\r' && ch1 != '>'; quote++) {}
            if (quote > valueStart && s.charAt(quote - 1) == '"') {
                valueEnd = quote - 1;
            } else {
                valueEnd = quote;
            }
            nextIndex = valueEnd;
        }
        // A quoted value inside parentheses replaces the value, e.g. a url inside a script call.
        int open;
        int close;
        if ((open = indexOfIgnoreCase(s, "(", valueStart)) != -1 && open <= valueEnd
                && (close = indexOfIgnoreCase(s, ")", open)) != -1 && close <= valueEnd) {
            int inner = open + 1;
            String head = s.substring(0, close);
            int savedStart = valueStart;
            int savedEnd = valueEnd;
            int savedNext = nextIndex;
            if (!scanAttrValue(head, inner, true)) {
                valueStart = savedStart;
                valueEnd = savedEnd;
                nextIndex = savedNext;
            }
        }
        return true;
    }

    /**
     * Same quoted forms as scanAttrValue but without quotedOnly and without the parenthesis step;
     * an unquoted value runs to a space, CR, LF or '>' and so may hold quote characters. When only
     * whitespace remains it returns false without touching valueStart and valueEnd, so callers
     * must check the result before reading them.
     */
    private boolean scanSimpleAttrValue(String s, int from) {
        // Stores the bounds of the attribute value that starts at from in valueStart and valueEnd.
        int pos = from;
        int last = s.length() - 1;
        char ch;
        for (; pos <= last && ((ch = s.charAt(pos)) == ' ' || ch == '\n' || ch == '\r'); pos++) {}
        if (pos > last) {
            return false;
        }
        if (pos == indexOfIgnoreCase(s, "\"", pos)) {
            valueStart = pos + "\"".length();
            valueEnd = valueStart;
            int close;
            if ((close = indexOfIgnoreCase(s, "\"", valueStart)) == -1) {
                return false;
            }
            valueEnd = close;
        } else if (pos == indexOfIgnoreCase(s, "&quot;", pos)) {
            valueStart = pos + "&quot;".length();
            valueEnd = valueStart;
            int close;
            if ((close = indexOfIgnoreCase(s, "&quot;", valueStart)) == -1) {
                return false;
            }
            valueEnd = close;
        } else if (pos == indexOfIgnoreCase(s, "'", pos)) {
            valueStart = pos + "'".length();
            valueEnd = valueStart;
            int close;
            if ((close = indexOfIgnoreCase(s, "'", valueStart)) == -1) {
                return false;
            }
            valueEnd = close;
        } else {
            valueStart = pos;
            char ch1;
            for (; pos <= last && (ch1 = s.charAt(pos)) != ' ' && ch1 != '\n' && ch1 != '\r' && ch1 != '>'; pos++) {}
            // A single trailing '"' is left out: `NAME=user">` gives user.
            if (pos > valueStart && s.charAt(pos - 1) == '"') {
                valueEnd = pos - 1;
            } else {
                valueEnd = pos;
            }
        }
        return true;
    }

    /**
     * Each string between a '"' or "&quot;" and the next one of either kind is offered to
     * isFetchable. The next search starts at the closing quote, which then opens the next string,
     * so `"a.gif" + "b.gif"` yields a.gif, ` + ` and b.gif, and isFetchable decides which are
     * kept. Returns true when any string was kept.
     */
    private boolean collectDoubleQuoted(String c_theCurTag, Vector c_vecFileUrl) {
        // Collects the url-looking strings between double quotes.
        boolean found = false;
        int last = c_theCurTag.length() - 1;
        int closing;
        for (int p = 0; p <= last; p = closing) {
            int dq = indexOfIgnoreCase(c_theCurTag, "\"", p);
            int eq = indexOfIgnoreCase(c_theCurTag, "&quot;", p);
            int open;
            if (dq != -1 && eq != -1) {
                open = MathUtils.min(dq, eq);
            } else {
                open = MathUtils.max(dq, eq);
            }
            if (open == -1) {
                break;
            }
            int start;
            if (open == dq) {
                start = open + "\"".length();
            } else {
                start = open + "&quot;".length();
            }
            int dq2 = indexOfIgnoreCase(c_theCurTag, "\"", start);
            int eq2 = indexOfIgnoreCase(c_theCurTag, "&quot;", start);
            int close;
            if (dq2 != -1 && eq2 != -1) {
                close = MathUtils.min(dq2, eq2);
            } else {
                close = MathUtils.max(dq2, eq2);
            }
            if (close == -1) {
                break;
            }
            // Leave an escaping backslash out.
            if (close > start && c_theCurTag.charAt(close - 1) == '\\') {
                close--;
            }
            // The closing, or the backslash before it, always lies beyond p, so each round moves
            // the search forward.
            closing = close;
            String theCurUrl = c_theCurTag.substring(start, closing);
            if (isFetchable(theCurUrl)) {
                c_vecFileUrl.add(theCurUrl);
                found = true;
            }
        }
        return found;
    }

    /**
     * Same as collectDoubleQuoted for single quotes only: `'a.gif','b.gif'` offers a.gif, `,` and
     * b.gif before filtering.
     */
    private boolean collectSingleQuoted(String c_theCurTag, Vector c_vecFileUrl) {
        // Collects the url-looking strings between single quotes.
        boolean found = false;
        int last = c_theCurTag.length() - 1;
        int open;
        int start;
        int close;
        int closing;
        for (int p = 0; p <= last && (open = indexOfIgnoreCase(c_theCurTag, "'", p)) != -1
                && (close = indexOfIgnoreCase(c_theCurTag, "'", start = open + "'".length())) != -1; p = closing) {
            // Leave an escaping backslash out.
            if (close > start && c_theCurTag.charAt(close - 1) == '\\') {
                close--;
            }
            closing = close;
            String theCurUrl = c_theCurTag.substring(start, closing);
            if (isFetchable(theCurUrl)) {
                c_vecFileUrl.add(theCurUrl);
                found = true;
            }
        }
        return found;
    }

    private boolean isFetchable(String theCurUrl) {
        // Decides whether a string found in a tag looks like a url worth downloading.
        PathUtils io = new PathUtils();
        MathUtils tools = new MathUtils();
        int length;
        if ((length = theCurUrl.length()) >= 260) {
            length = 259;
        }
        String head = theCurUrl.substring(0, length);
        if (indexOfIgnoreCase(head, "http://") == -1 && indexOfIgnoreCase(head, "https://") == -1
                && indexOfIgnoreCase(head, "ftp://") == -1 && indexOfIgnoreCase(head, "file://") == -1) {
            int typeCode = io.getTypeCodeForUrl(head, true, host, tools.flagHolder);
            boolean flag = tools.flagHolder.value;
            // Because the last term is !flag on its own, this rejects exactly when the code is 0
            // or the flag is false.
            if (typeCode == 0 || typeCode == 64 && !flag || !flag) {
                return false;
            }
        }
        if (indexOfIgnoreCase(head, "\"") == -1 && indexOfIgnoreCase(head, "'") == -1
                && indexOfIgnoreCase(head, "&quot;") == -1 && indexOfIgnoreCase(head, "@") == -1
                && indexOfIgnoreCase(head, ";") == -1 && indexOfIgnoreCase(head, "(") == -1
                && indexOfIgnoreCase(head, ")") == -1) {
            return true;
        }
        return false;
    }

    /**
     * A url without a colon is relative and accepted. A colon at index 1 is accepted after a
     * letter, as in "c:\dir\a.gif", and rejected for "1:x". Any other colon is accepted when the
     * text before the first colon contains http, https, ftp or file in any case, or when a '?'
     * comes before it, as in "page.asp?t=10:30"; "mailto:a", "javascript:go()" and ":x" are
     * rejected.
     */
    private boolean isLinkCandidate(String p_theFileUrl) {
        // Decides whether the given url should be considered a link, judging by its scheme.
        int i;
        if ((i = p_theFileUrl.indexOf(':')) == -1) {
            return true;
        }
        if (i != 1) {
            boolean urlOk;
            String sUrlPrefix = p_theFileUrl.substring(0, i);
            if (indexOfIgnoreCase(sUrlPrefix, "http") == -1 && indexOfIgnoreCase(sUrlPrefix, "https") == -1
                    && indexOfIgnoreCase(sUrlPrefix, "ftp") == -1 && indexOfIgnoreCase(sUrlPrefix, "file") == -1) {
                int j;
                if ((j = p_theFileUrl.indexOf('?')) != -1) {
                    urlOk = j < i;
                } else {
                    urlOk = false;
                }
            } else {
                urlOk = true;
            }
            return urlOk;
        }
        if ((i > 0) && !Character.isLetter(p_theFileUrl.charAt(i - 1))) {
            return false;
        }
        return true;
    }

    /**
     * Named entities are replaced case-sensitively in table order, each until none is left, so
     * "&quot;a&quot;" becomes "\"a\"". Then each "&#digits;" becomes the char with that decimal
     * code, e.g. "&#65;" gives 'A'; a hex form such as "&#x41;", or anything else that does not
     * parse, is left as it is and the search goes on after its "&#".
     */
    private String decodeEntities(String curTag) {
        // Each of the entities in the entities array is converted to its decoded form.
        String newTag = curTag;
        for (int x = 0; x < entities.length; x++) {
            int newLen;
            // The search restarts at 0 after each replacement, in a freshly built string.
            while ((newLen = indexOfExact(newTag, entities[x].entity)) != -1) {
                StringBuffer us = new StringBuffer(newTag);
                us.replace(newLen, newLen + entities[x].entity.length(), String.valueOf(entities[x].ch));
                newTag = us.toString();
            }
        }

        // Decode the numeric entities.
        int n = 0;
        int nTagBegin;
        int nTagEnd;
        while ((n = newTag.indexOf("&#", n)) != -1) {
            nTagBegin = n;
            n = n + "&#".length();
            if ((nTagEnd = newTag.indexOf(";", n)) != -1) {
                String digits = newTag.substring(n, nTagEnd);
                int code;
                try {
                    // trim lets spaces surround the digits, as in "&# 65 ;".
                    code = Integer.parseInt(digits.trim());
                } catch (NumberFormatException nfeE) {
                    continue;
                }
                // A code of 0 is not replaced; n stays past its "&#", so the loop still moves on.
                if (code != 0) {
                    n = nTagBegin;
                    StringBuffer us = new StringBuffer(newTag);
                    us.replace(n, nTagEnd + 1, String.valueOf((char) code));
                    newTag = us.toString();
                }
            }
        }

        return newTag;
    }

    /**
     * Removes all tab characters from the given string.
     * @param p_theCurUrl A string that may contain tab characters
     * @return            The string without tabs
     */
    private String stripTabs(String p_theCurUrl) {
        String newTag;
        int newLen;

        // Each pass removes the first remaining tab; a string with no tab is returned as given.
        for (newTag = p_theCurUrl; (newLen = indexOfExact(newTag, "\t")) != -1; ) {
            StringBuffer us = new StringBuffer(newTag);
            us.delete(newLen, newLen + "\t".length());
            newTag = us.toString();
        }

        return newTag;
    }

    /**
     * Looks only at the first case-insensitive occurrence of attrName, which counts when only
     * spaces and line breaks lie before its '='. The value is the span between the next '"' or
     * "&quot;" and the following one, and the first single-quoted string starting in that span is
     * offered to isFetchable, so at most one url is added per call. Example:
     * `ONCLICK="window.open('pop.html')"` adds pop.html. The result is always false.
     */
    private boolean collectAttrUrl(String thePriorTag, Vector vecFileUrl, String attrName) {
        // Looks for a single-quoted url inside the double-quoted value of the given attribute.
        String theFollowingTag = thePriorTag;
        int tagIndex1;
        if ((tagIndex1 = indexOfIgnoreCase(thePriorTag, attrName)) == -1) {
            return false;
        }
        int nameEnd = tagIndex1 + attrName.length();
        int equalPos;
        if ((equalPos = indexOfIgnoreCase(theFollowingTag, "=", nameEnd)) == -1) {
            return false;
        }
        if (!isWhitespaceRange(theFollowingTag, nameEnd, equalPos)) {
            return false;
        }
        int valuePos = equalPos + "=".length();
        int dq = indexOfIgnoreCase(theFollowingTag, "\"", valuePos);
        int eq = indexOfIgnoreCase(theFollowingTag, "&quot;", valuePos);
        int open;
        if ((dq != -1) && (eq != -1)) {
            open = MathUtils.min(dq, eq);
        } else {
            open = MathUtils.max(dq, eq);
        }
        if (open == -1) {
            return false;
        }
        int tagIndex3;
        if (open == dq) {
            tagIndex3 = open + "\"".length();
        } else {
            tagIndex3 = open + "&quot;".length();
        }
        int dq2 = indexOfIgnoreCase(theFollowingTag, "\"", tagIndex3);
        int eq2 = indexOfIgnoreCase(theFollowingTag, "&quot;", tagIndex3);
        int close;
        if ((dq2 != -1) && (eq2 != -1)) {
            close = MathUtils.min(dq2, eq2);
        } else {
            close = MathUtils.max(dq2, eq2);
        }
        if (close == -1) {
            return false;
        }
        int tagIndex2;
        if (close == dq2) {
            tagIndex2 = close - "\"".length();
        } else {
            tagIndex2 = close - "&quot;".length();
        }
        int quote;
        // After one round tagIndex3 moves past tagIndex2, so the next quote found lies beyond the
        // span and the loop ends.
        for (; (quote = indexOfExact(theFollowingTag, "'", tagIndex3)) != -1 && quote <= tagIndex2
                && scanAttrValue(theFollowingTag, quote, true); tagIndex3 = tagIndex2 + 1) {
            String theCurUrl = theFollowingTag.substring(valueStart, valueEnd);
            if (isFetchable(theCurUrl)) {
                vecFileUrl.add(theCurUrl);
            }
            if (tagIndex2 >= theFollowingTag.length() - 1) {
                break;
            }
        }
        return false;
    }

    /**
     * Each attribute in the list can add at most one url through collectAttrUrl; the result is
     * always true.
     */
    private boolean collectEventHandlers(String theCurTag, Vector vecFileUrl) {
        collectAttrUrl(theCurTag, vecFileUrl, "ONCLICK");
        collectAttrUrl(theCurTag, vecFileUrl, "ONMOUSEOVER");
        collectAttrUrl(theCurTag, vecFileUrl, "ONMOUSEENTER");
        collectAttrUrl(theCurTag, vecFileUrl, "ONMOUSEOUT");
        collectAttrUrl(theCurTag, vecFileUrl, "ONSUBMIT");
        collectAttrUrl(theCurTag, vecFileUrl, "ONBLUR");
        collectAttrUrl(theCurTag, vecFileUrl, "ONCHANGE");
        collectAttrUrl(theCurTag, vecFileUrl, "ONFOCUS");
        collectAttrUrl(theCurTag, vecFileUrl, "ONRESET");
        collectAttrUrl(theCurTag, vecFileUrl, "ONSELECT");
        collectAttrUrl(theCurTag, vecFileUrl, "ONLOAD");
        collectAttrUrl(theCurTag, vecFileUrl, "ONUNLOAD");
        collectAttrUrl(theCurTag, vecFileUrl, "ONBLUR");
        collectAttrUrl(theCurTag, vecFileUrl, "ONFOCUS");

        return true;
    }

    /**
     * Replaces the first "{:" ... "}" group with each value of its range and recurses on every
     * result for the groups after it. The group holds begin-end with an optional "|step", and a
     * step below 1 becomes 1. Examples: "{:08-11}" gives 08, 09, 10, 11; "{:a-c}" gives a, b, c;
     * "{:0-10|5}" gives 0, 5, 10. Returns false when there is no group, no closing '}' or no '-'.
     */
    private boolean expandRange(String theCurUrl, Vector vecFileUrl, boolean bInside,
                                StringHolder theOriginalUrl)
    {
        // Expands the first {:NN-MM[|W]} range of the url, recursing for the ranges after it.
        theOriginalUrl.value = theCurUrl;
        String theInitialUrl = theCurUrl;
        int nOpeningTag;
        if ((nOpeningTag = indexOfIgnoreCase(theCurUrl, "{:", 0)) == -1) {
            return false;
        }
        int nClosingTag;
        if ((nClosingTag = indexOfIgnoreCase(theCurUrl, "}", nOpeningTag)) == -1) {
            return false;
        }
        // Includes the braces, e.g. "{:1-3}", so replaceOnce swaps exactly that text.
        String matchedTag = theCurUrl.substring(nOpeningTag, nClosingTag + 1);

        // The end index works out to nClosingTag, so this is the text between "{:" and "}", e.g.
        // "1-3".
        String entityCode = theCurUrl.substring(nOpeningTag + "{:".length(), nClosingTag - "}".length() + 1);
        int p;
        if ((p = indexOfIgnoreCase(entityCode, "-", 0)) == -1) {
            return false;
        }
        String theCurEntityBegin = entityCode.substring(0, p);
        // A letter has no number to read; the bounds of a character range are set below.
        int nRangeBegin = containsDigit(theCurEntityBegin) ? Integer.parseInt(theCurEntityBegin.trim()) : 0;

        String theCurEntityEnd;
        int nRangeEnd;
        int nRangeStep;
        int q;
        // The '|' is searched for only from the '-' on.
        if ((q = indexOfIgnoreCase(entityCode, "|", p)) != -1) {
            theCurEntityEnd = entityCode.substring(p + 1, q);
            nRangeEnd = containsDigit(theCurEntityEnd) ? Integer.parseInt(theCurEntityEnd.trim()) : 0;
            nRangeStep = Integer.parseInt(entityCode.substring(q + 1, entityCode.length()).trim());
        } else {
            theCurEntityEnd = entityCode.substring(p + 1, entityCode.length());
            nRangeEnd = containsDigit(theCurEntityEnd) ? Integer.parseInt(theCurEntityEnd.trim()) : 0;
            nRangeStep = 1; // Step 1 by default.
        }

        if (nRangeStep <= 0) {
            nRangeStep = 1;
        }

        int nPadLength;
        boolean bNumeric = containsDigit(theCurEntityBegin) && containsDigit(theCurEntityEnd);
        // A range is numeric only when both bounds contain a digit; equal-length bounds starting
        // with '0' ask for padding, so "08" and "11" give width 2.
        if (bNumeric) {
            // Numeric range; a leading zero asks for zero padding to the common length.
            if ((theCurEntityBegin.length() == theCurEntityEnd.length()) && (theCurEntityBegin.charAt(0) == '0')) {
                nPadLength = theCurEntityBegin.length();
            } else {
                nPadLength = 0;
            }
        } else {
            // Character range.
            nRangeBegin = theCurEntityBegin.charAt(0);
            // For a character range the first character of each bound sets the limits, so "{:a-c}"
            // runs from 'a' to 'c'.
            nRangeEnd = theCurEntityEnd.charAt(0);
            nPadLength = 0;
        }

        // The end is included; when begin exceeds end nothing is produced and true is still
        // returned.
        for (int x = nRangeBegin; x <= nRangeEnd; x += nRangeStep) {
            // A character range puts in the character itself.
            String theEntityCurCode = bNumeric ? Integer.toString(x) : String.valueOf((char) x);
            if (nPadLength != 0) {
                while (theEntityCurCode.length() < nPadLength) {
                    theEntityCurCode = "0" + theEntityCurCode;
                }
            }
            String theExpandedUrl;
            // With bInside true, or for every value after the first, the value is substituted into
            // the unchanged input and the result added to the vector. With bInside false the first
            // value is not added: it is substituted into theCurUrl and only passed on to the
            // recursive call.
            if (x != nRangeBegin || bInside) {
                String goodUrl = replaceOnce(new String(theInitialUrl), matchedTag, theEntityCurCode);
                if (x == nRangeBegin) {
                    theOriginalUrl.value = goodUrl;
                }
                vecFileUrl.add(goodUrl);
                theExpandedUrl = goodUrl;
            } else {
                theExpandedUrl = theCurUrl = replaceOnce(theCurUrl, matchedTag, theEntityCurCode);
            }

            // Expand the ranges that follow.
            expandRange(theExpandedUrl, vecFileUrl, false, theOriginalUrl);
            if (x == nRangeBegin) {
                theOriginalUrl.value = theExpandedUrl;
            }
        }
        return true;
    }

    /**
     * Renames the node to the entity-decoded title followed by the former name in parentheses.
     * Example: name "index.html" and title "Home &amp; Away" give "Home & Away (index.html)". A
     * name that already holds '(' is left as it is and false is returned, so a second TITLE or the
     * rewrite pass adds no further title.
     */
    private boolean appendTitle(String c_theCurTag, FileNode c_ft) {
        // Names the file after its title, keeping the former name in parentheses.
        if ((c_ft != null) && (c_ft.getName() != "") && (c_theCurTag.length() != 0)) {
            String temp = c_ft.getName();
            if (temp.indexOf('(') != -1) {
                return false;
            }
            String unpackedTag = decodeEntities(c_theCurTag);
            c_ft.setName(unpackedTag + " (" + temp + ")");
        }
        return true;
    }

    private boolean collectFrameSrc(String c_theCurTag, Vector c_vecFileUrl) {
        int nLookPos;
        int nLookEnd;
        String theFollowingTag = c_theCurTag;
        // Only the first case-insensitive "SRC" in the text is tried, even one inside another
        // word; it counts when only spaces and line breaks lie between it and the next '='. The
        // other single-attribute collectors below follow the same pattern. The result is always
        // true.
        if ((nLookPos = indexOfIgnoreCase(theFollowingTag, "SRC", 0)) != -1) {
            nLookPos += "SRC".length();
            if ((nLookEnd = indexOfIgnoreCase(theFollowingTag, "=", nLookPos)) != -1
                    && isWhitespaceRange(theFollowingTag, nLookPos, nLookEnd)
                    && scanAttrValue(theFollowingTag, nLookEnd + "=".length(), false)) {
                c_vecFileUrl.add(theFollowingTag.substring(valueStart, valueEnd));
            }
        }

        return true;
    }

    /**
     * BODY: the BACKGROUND value, then urls from the event handler attributes.
     */
    private boolean collectBackground(String c_theCurTag, Vector c_vecFileUrl) {
        int nLookPos;
        int nLookEnd;
        String theFollowingTag = c_theCurTag;
        if ((nLookPos = indexOfIgnoreCase(theFollowingTag, "BACKGROUND", 0)) != -1) {
            nLookPos += "BACKGROUND".length();
            if ((nLookEnd = indexOfIgnoreCase(theFollowingTag, "=", nLookPos)) != -1
                    && isWhitespaceRange(theFollowingTag, nLookPos, nLookEnd)
                    && scanAttrValue(theFollowingTag, nLookEnd + "=".length(), false)) {
                c_vecFileUrl.add(theFollowingTag.substring(valueStart, valueEnd));
            }
        }

        // Search for OnXXX=... pairs.
        collectEventHandlers(theFollowingTag, c_vecFileUrl);

        return true;
    }

    /**
     * Pass 0 reads the values after "HREF="; pass 1 looks for "<IMG" from where pass 0 stopped and
     * reads the values after its "SRC=". A pass whose search fails adds nothing and leaves found
     * unchanged. Within a pass the first value is kept whatever it holds and the rest only when
     * isFetchable accepts them.
     */
    private boolean collectAnchors(String c_theCurTag, Vector c_vecFileUrl) {
        // Collects the HREF values and then the SRC values of a nested IMG.
        boolean found = false;
        String theFollowingTag = c_theCurTag;
        int nLookPos = 0;
        int numVars = 2;
        for (int x = 0; x < numVars; x++) {
            switch (x) {
                case 0: {
                    // Search for the 'HREF' definition.
                    int p;
                    if ((p = indexOfIgnoreCase(theFollowingTag, "HREF", nLookPos)) == -1) {
                        continue;
                    }
                    nLookPos = p + "HREF".length();
                    int nLookEnd;
                    if ((nLookEnd = indexOfIgnoreCase(theFollowingTag, "=", nLookPos)) == -1
                            || !isWhitespaceRange(theFollowingTag, nLookPos, nLookEnd)) {
                        continue;
                    }
                    nLookPos = nLookEnd + "=".length();
                    break;
                }
                case 1: {
                    // Search for an 'IMG SRC' definition.
                    int p;
                    if ((p = indexOfIgnoreCase(theFollowingTag, "<IMG", nLookPos)) == -1) {
                        continue;
                    }
                    nLookPos = p + "<IMG".length();
                    int nLookPos2;
                    if ((nLookPos2 = indexOfIgnoreCase(theFollowingTag, "SRC", nLookPos)) == -1) {
                        continue;
                    }
                    nLookPos = nLookPos2 + "SRC".length();
                    int nLookEnd2;
                    if ((nLookEnd2 = indexOfIgnoreCase(theFollowingTag, "=", nLookPos)) == -1
                            || !isWhitespaceRange(c_theCurTag, nLookPos, nLookEnd2)) {
                        continue;
                    }
                    nLookPos = nLookEnd2 + "=".length();
                    break;
                }
                default:
                    break;
            }

            // Up to 1000 values are read; the cap also ends the loop when scanAttrValueList leaves
            // nextIndex where it was.
            for (int y = 0; y < 1000 && scanAttrValueList(c_theCurTag, nLookPos, false); y++) {
                String theCurUrl = c_theCurTag.substring(valueStart, valueEnd);
                // The first value is always kept; the following ones only if they look like urls.
                if ((y == 0) || isFetchable(theCurUrl)) {
                    c_vecFileUrl.add(theCurUrl);
                }
                // Stops once the next value would start past the end of the text.
                if ((nLookPos = nextIndex) >= c_theCurTag.length()) {
                    break;
                }
            }
            found = true;
        }

        // Search for OnXXX=... pairs.
        collectEventHandlers(c_theCurTag, c_vecFileUrl);

        return found;
    }

    /**
     * IMG: two rounds of findAttrName, each continuing where the last one stopped. Example: `
     * LOWSRC="l.gif" SRC="s.gif"` gives l.gif in round one (name end and '=' both at 7) and s.gif
     * in round two (SRC found at 16). A value that cannot be read returns false, and parseTagUrls
     * then drops everything collected.
     */
    private boolean collectLowSrcSrc(String c_theCurTag, Vector c_vecFileUrl) {
        // Collect the occurrences of LOWSRC and SRC.
        String[] tagsToFind = {"LOWSRC", "SRC"};
        String theFollowingTag = c_theCurTag;
        int numTags = tagsToFind.length;
        int nameEnd = 0;
        int equalPos = 0;
        MathUtils tools1 = new MathUtils();
        MathUtils tools2 = new MathUtils();
        for (int x = 0; x < numTags; x++) {
            tools1.intHolder.value = nameEnd;
            tools2.intHolder.value = equalPos;
            if (findAttrName(theFollowingTag, tagsToFind, numTags, tools1.intHolder, tools2.intHolder)) {
                nameEnd = tools1.intHolder.value;
                equalPos = tools2.intHolder.value;
                // Check for the '=' just after the LOWSRC/SRC match.
                if (isWhitespaceRange(theFollowingTag, nameEnd, equalPos)) {
                    nameEnd = equalPos + "=".length();
                    if (!scanAttrValue(c_theCurTag, nameEnd, false)) {
                        return false;
                    }
                    c_vecFileUrl.add(c_theCurTag.substring(valueStart, valueEnd));
                }
            }
        }

        // Search for OnXXX=... pairs.
        collectEventHandlers(c_theCurTag, c_vecFileUrl);

        return true;
    }

    /**
     * APPLET: the CODE value, then the CODEBASE prefix applied to what was collected so far, then
     * PARAM values added without the prefix. Example: CODE="App.class" CODEBASE="classes" gives
     * "classes/App.class".
     */
    private boolean collectAppletCode(String c_theCurTag, Vector c_vecFileUrl) {
        int nLookPos;
        int nLookEnd;
        String theFollowingTag = c_theCurTag;

        // Code.
        if ((nLookPos = indexOfIgnoreCase(theFollowingTag, "CODE", 0)) != -1) {
            nLookPos += "CODE".length();
            if ((nLookEnd = indexOfIgnoreCase(theFollowingTag, "=", nLookPos)) != -1
                    && isWhitespaceRange(theFollowingTag, nLookPos, nLookEnd)
                    && scanAttrValue(theFollowingTag, nLookEnd + "=".length(), false)) {
                c_vecFileUrl.add(theFollowingTag.substring(valueStart, valueEnd));
            }
        }

        // The codebase prefixes the urls stored so far.
        String theCodeBase = "";
        // A CODEBASE without '=' leaves this block at once, so no prefix is applied.
        codeBase: {
            int nBasePos;
            if ((nBasePos = indexOfIgnoreCase(theFollowingTag, "CODEBASE", 0)) != -1) {
                int nBaseEnd;
                if ((nBaseEnd = indexOfIgnoreCase(theFollowingTag, "=", nBasePos + "CODEBASE".length())) == -1) {
                    break codeBase;
                }
                char ch;
                // A '/' is added unless the codebase already ends with '/' or '\'.
                if (scanAttrValue(theFollowingTag, nBaseEnd + "=".length(), false)
                        && (ch = (theCodeBase = theFollowingTag.substring(valueStart, valueEnd))
                                .charAt(theCodeBase.length() - 1)) != '\\' && ch != '/') {
                    theCodeBase = theCodeBase + "/";
                }
            }
            if (theCodeBase != "" && theCodeBase != "./") {
                int iLast = c_vecFileUrl.size();
                for (int i = 0; i < iLast; i++) {
                    String theCurUrl2 = (String) c_vecFileUrl.get(i);
                    c_vecFileUrl.set(i, theCodeBase + theCurUrl2);
                }
            }
        }

        // Collect the url-looking PARAM values.
        int nParamFrom = 0;
        int nParamPos;
        int nValuePos;
        // Each "<PARAM" is followed to its "VALUE" and '='; when something other than whitespace
        // lies between those two, the next "VALUE" and its '=' are used instead, without that
        // check. nParamFrom moves past each '=' used, so the loop keeps advancing.
        while ((nParamPos = indexOfIgnoreCase(theFollowingTag, "<PARAM", nParamFrom)) != -1
                && (nValuePos = indexOfIgnoreCase(theFollowingTag, "VALUE", nParamPos + "<PARAM".length())) != -1) {
            int nValueEnd = nValuePos + "VALUE".length();
            int nEqualPos;
            int nLookEnd2;
            if ((nEqualPos = indexOfIgnoreCase(theFollowingTag, "=", nValueEnd)) == -1
                    || !isWhitespaceRange(theFollowingTag, nValueEnd, nEqualPos)
                    && ((nLookEnd2 = indexOfIgnoreCase(theFollowingTag, "VALUE", nValueEnd)) == -1
                        || (nEqualPos = indexOfIgnoreCase(theFollowingTag, "=", nLookEnd2 + "VALUE".length())) == -1)) {
                break;
            }
            nParamFrom = nEqualPos + "=".length();
            if (!scanAttrValue(theFollowingTag, nParamFrom, false)) {
                break;
            }
            String theCurUrl;
            // Only values holding a '.' that isFetchable accepts are kept, e.g. VALUE="pics/a.gif"
            // but not VALUE="blue".
            if (indexOfExact(theCurUrl = theFollowingTag.substring(valueStart, valueEnd), ".") == -1
                    || !isFetchable(theCurUrl)) {
                continue;
            }
            c_vecFileUrl.add(theCurUrl);
        }

        // Search for OnXXX=... pairs.
        collectEventHandlers(theFollowingTag, c_vecFileUrl);

        return true;
    }

    /**
     * BGSOUND: the SRC value, then urls from the event handler attributes.
     */
    private boolean collectScriptSrc(String c_theCurTag, Vector c_vecFileUrl) {
        int nLookPos;
        int nLookEnd;
        String theNextTag = c_theCurTag;

        if ((nLookPos = indexOfIgnoreCase(theNextTag, "SRC", 0)) != -1) {
            nLookPos += "SRC".length();
            if ((nLookEnd = indexOfIgnoreCase(theNextTag, "=", nLookPos)) != -1
                    && isWhitespaceRange(theNextTag, nLookPos, nLookEnd)
                    && scanAttrValue(theNextTag, nLookEnd + "=".length(), false)) {
                c_vecFileUrl.add(theNextTag.substring(valueStart, valueEnd));
            }
        }

        // Search for OnXXX=... pairs.
        collectEventHandlers(theNextTag, c_vecFileUrl);

        return true;
    }

    /**
     * AREA: the HREF value, then urls from the event handler attributes.
     */
    private boolean collectHref(String c_theCurTag, Vector c_vecFileUrl) {
        int nLookPos;
        int nLookEnd;
        String theFollowingTag = c_theCurTag;

        if ((nLookPos = indexOfIgnoreCase(theFollowingTag, "HREF", 0)) != -1) {
            nLookPos += "HREF".length();
            if ((nLookEnd = indexOfIgnoreCase(theFollowingTag, "=", nLookPos)) != -1
                    && isWhitespaceRange(theFollowingTag, nLookPos, nLookEnd)
                    && scanAttrValue(theFollowingTag, nLookEnd + "=".length(), false)) {
                c_vecFileUrl.add(theFollowingTag.substring(valueStart, valueEnd));
            }
        }

        // Search for OnXXX=... pairs.
        collectEventHandlers(theFollowingTag, c_vecFileUrl);

        return true;
    }

    /**
     * OBJECT: CODE is read only when nothing but whitespace precedes it in the tag text. Unlike
     * collectAppletCode, PARAM values are collected before the CODEBASE prefix is applied, so they
     * get the prefix too; collectSrcCode and the event handlers then add SRC and CODE values
     * without it.
     */
    private boolean collectObjectCode(String c_theCurTag, Vector c_vecFileUrl) {
        int nLookPos;
        int nLookEnd;
        String theFollowingTag = c_theCurTag;

        // Code, only when it is the first attribute.
        if ((nLookPos = indexOfIgnoreCase(theFollowingTag, "CODE", 0)) != -1
                && isWhitespaceRange(theFollowingTag, 0, nLookPos)) {
            nLookPos += "CODE".length();
            if ((nLookEnd = indexOfIgnoreCase(theFollowingTag, "=", nLookPos)) != -1
                    && isWhitespaceRange(theFollowingTag, nLookPos, nLookEnd)
                    && scanAttrValue(theFollowingTag, nLookEnd + "=".length(), false)) {
                c_vecFileUrl.add(theFollowingTag.substring(valueStart, valueEnd));
            }
        }

        // Collect the url-looking PARAM values.
        int nParamFrom = 0;
        int nParamPos;
        int nValuePos;
        while ((nParamPos = indexOfIgnoreCase(theFollowingTag, "<PARAM", nParamFrom)) != -1
                && (nValuePos = indexOfIgnoreCase(theFollowingTag, "VALUE", nParamPos + "<PARAM".length())) != -1) {
            int nValueEnd = nValuePos + "VALUE".length();
            int nEqualPos;
            int nLookEnd2;
            if ((nEqualPos = indexOfIgnoreCase(theFollowingTag, "=", nValueEnd)) == -1
                    || !isWhitespaceRange(theFollowingTag, nValueEnd, nEqualPos)
                    && ((nLookEnd2 = indexOfIgnoreCase(theFollowingTag, "VALUE", nValueEnd)) == -1
                        || (nEqualPos = indexOfIgnoreCase(theFollowingTag, "=", nLookEnd2 + "VALUE".length())) == -1)) {
                break;
            }
            nParamFrom = nEqualPos + "=".length();
            if (!scanAttrValue(theFollowingTag, nParamFrom, false)) {
                break;
            }
            String theCurUrl;
            if (indexOfExact(theCurUrl = theFollowingTag.substring(valueStart, valueEnd), ".") == -1
                    || !isFetchable(theCurUrl)) {
                continue;
            }
            c_vecFileUrl.add(theCurUrl);
        }

        // The codebase prefixes the urls stored so far.
        String theCodeBase = "";
        int nBasePos;
        if ((nBasePos = indexOfIgnoreCase(theFollowingTag, "CODEBASE", 0)) != -1) {
            int nBaseEnd;
            if ((nBaseEnd = indexOfIgnoreCase(theFollowingTag, "=", nBasePos + "CODEBASE".length())) == -1) {
                // A CODEBASE without '=' skips the prefix step but still collects the SRC, CODE
                // and handler urls.
                collectSrcCode(theFollowingTag, c_vecFileUrl);
                collectEventHandlers(theFollowingTag, c_vecFileUrl);
                return true;
            }
            char ch;
            if (scanAttrValue(theFollowingTag, nBaseEnd + "=".length(), false)
                    && (ch = (theCodeBase = theFollowingTag.substring(valueStart, valueEnd))
                            .charAt(theCodeBase.length() - 1)) != '\\' && ch != '/') {
                theCodeBase = theCodeBase + "/";
            }
        }
        if (theCodeBase != "" && theCodeBase != "./") {
            int iLast = c_vecFileUrl.size();
            for (int i = 0; i < iLast; i++) {
                String theCurUrl2 = (String) c_vecFileUrl.get(i);
                c_vecFileUrl.set(i, theCodeBase + theCurUrl2);
            }
        }

        collectSrcCode(theFollowingTag, c_vecFileUrl);
        collectEventHandlers(theFollowingTag, c_vecFileUrl);

        return true;
    }

    /**
     * EMBED, and the tail of collectObjectCode: works like collectLowSrcSrc with the names SRC and
     * CODE.
     */
    private boolean collectSrcCode(String c_theCurTag, Vector c_vecFileUrl) {
        // Collect the occurrences of SRC and CODE.
        String[] tagsToFind = {"SRC", "CODE"};
        String theFollowingTag = c_theCurTag;
        int nameEnd = 0;
        int equalPos = 0;
        MathUtils tools1 = new MathUtils();
        MathUtils tools2 = new MathUtils();
        for (int x = 0; x < 2; x++) {
            tools1.intHolder.value = nameEnd;
            tools2.intHolder.value = equalPos;
            if (findAttrName(theFollowingTag, tagsToFind, 2, tools1.intHolder, tools2.intHolder)) {
                nameEnd = tools1.intHolder.value;
                equalPos = tools2.intHolder.value;
                // Check for the '=' just after the SRC/CODE match.
                if (isWhitespaceRange(theFollowingTag, nameEnd, equalPos)) {
                    nameEnd = equalPos + "=".length();
                    if (!scanAttrValue(c_theCurTag, nameEnd, false)) {
                        return false;
                    }
                    c_vecFileUrl.add(c_theCurTag.substring(valueStart, valueEnd));
                }
            }
        }

        // Search for OnXXX=... pairs.
        collectEventHandlers(c_theCurTag, c_vecFileUrl);

        return true;
    }

    /**
     * SCRIPT: every quoted string that isFetchable accepts; true when any was found.
     */
    private boolean collectQuotedUrls(String c_theCurTag, Vector c_vecFileUrl) {
        // Search for urls within double and single quotes.
        boolean bReturn = false;
        if (collectDoubleQuoted(c_theCurTag, c_vecFileUrl)) {
            bReturn = true;
        }
        if (collectSingleQuoted(c_theCurTag, c_vecFileUrl)) {
            bReturn = true;
        }

        return bReturn;
    }

    /**
     * META: the value after the first "URL" that is followed by '='. Example:
     * CONTENT="0;URL=next.html" gives next.html, because the unquoted value stops at the '"'.
     */
    private boolean collectUrlAttr(String c_theCurTag, Vector c_vecFileUrl) {
        int nLookPos;
        int nLookEnd;
        String theFollowingTag = c_theCurTag;
        if ((nLookPos = indexOfIgnoreCase(theFollowingTag, "URL", 0)) != -1) {
            nLookPos += "URL".length();
            if ((nLookEnd = indexOfIgnoreCase(theFollowingTag, "=", nLookPos)) != -1
                    && isWhitespaceRange(theFollowingTag, nLookPos, nLookEnd)
                    && scanAttrValue(theFollowingTag, nLookEnd + "=".length(), false)) {
                c_vecFileUrl.add(theFollowingTag.substring(valueStart, valueEnd));
            }
        }

        return true;
    }

    /**
     * A missing METHOD or POST counts as POST, and the ACTION url is queued as is only for other
     * methods. With the dynamic option on and no text input, the options of the first SELECT
     * become form urls; with the sitemap option on, a login url may be added.
     */
    private boolean collectFormActions(String c_theCurTag, Vector c_vecFileUrl) {
        String theFollowingTag = c_theCurTag;
        int theFollowingTagLen = theFollowingTag.length() - 1;
        int n2;
        int n3;

        String theCurMethod = "";
        if ((n2 = indexOfIgnoreCase(theFollowingTag, "METHOD", 0)) != -1) {
            n2 += "METHOD".length();
            if ((n3 = indexOfIgnoreCase(theFollowingTag, "=", n2)) != -1
                    && isWhitespaceRange(theFollowingTag, n2, n3)
                    && scanSimpleAttrValue(theFollowingTag, n3 + "=".length())) {
                theCurMethod = theFollowingTag.substring(valueStart, valueEnd);
            }
        }
        // A missing METHOD is treated like POST.
        boolean bPost = (theCurMethod.length() == 0) || (theCurMethod.compareToIgnoreCase("POST") == 0);

        // Stays "" when there is no ACTION, so generated urls then begin with '?'.
        String theFormUrl = "";
        if ((n2 = indexOfIgnoreCase(theFollowingTag, "ACTION", 0)) != -1) {
            n2 += "ACTION".length();
            if ((n3 = indexOfIgnoreCase(theFollowingTag, "=", n2)) != -1
                    && isWhitespaceRange(theFollowingTag, n2, n3)
                    && scanAttrValue(theFollowingTag, n3 + "=".length(), false)) {
                theFormUrl = theFollowingTag.substring(valueStart, valueEnd);
                // Example: METHOD=GET ACTION="find.cgi" adds find.cgi.
                if (!bPost) {
                    c_vecFileUrl.add(new String(theFormUrl));
                }
            }
        }

        collectAttrUrl(theFollowingTag, c_vecFileUrl, "ONSUBMIT");
        collectAttrUrl(theFollowingTag, c_vecFileUrl, "ONRESET");

        if (host.options.isUseDynamic()) {
            // Only forms without text fields get their select options expanded.
            boolean bNoTextField = true;
            int l = 0;
            int n;
            // The TYPE read is the first one after each "<INPUT", which may belong to a later tag;
            // the first one equal to "text" in any case stops the option expansion.
            while ((n = indexOfIgnoreCase(theFollowingTag, "<INPUT", l)) != -1) {
                l = n + "<INPUT".length();
                int nType;
                int nEqual;
                if ((nType = indexOfIgnoreCase(theFollowingTag, "TYPE", n)) == -1
                        || (nEqual = indexOfIgnoreCase(theFollowingTag, "=", nType)) == -1) {
                    continue;
                }
                nEqual++;
                if (scanSimpleAttrValue(theFollowingTag, nEqual)
                        && theFollowingTag.substring(valueStart, valueEnd).compareToIgnoreCase("text") == 0) {
                    bNoTextField = false;
                    break;
                }
            }

            int nSelect;
            if (bNoTextField && (nSelect = indexOfIgnoreCase(theFollowingTag, "<SELECT", 0)) != -1) {
                int nSelectAttrs = nSelect + "<SELECT".length();
                int nSelectEnd;
                if ((nSelectEnd = indexOfIgnoreCase(theFollowingTag, "/SELECT>", nSelectAttrs)) != -1) {
                    int nOnChange;
                    // An ONCHANGE counts only between the start of the select's attributes and its
                    // "/SELECT>".
                    boolean bOnChange = (nOnChange = indexOfIgnoreCase(theFollowingTag, "ONCHANGE", nSelectAttrs)) != -1
                            && nOnChange < nSelectEnd;
                    int nName;
                    int nNameEqual;
                    // NAME must start no later than the first '>' after "<SELECT", so it belongs
                    // to the select itself.
                    if ((nName = indexOfIgnoreCase(theFollowingTag, "NAME", nSelectAttrs)) != -1
                            && nName <= indexOfIgnoreCase(theFollowingTag, ">", nSelectAttrs)
                            && (nNameEqual = indexOfIgnoreCase(theFollowingTag, "=", nName)) != -1
                            && scanSimpleAttrValue(theFollowingTag, nNameEqual + 1)) {
                        String theSelectName = urlEncode(theFollowingTag.substring(valueStart, valueEnd));
                        int nOptionFrom = nSelectAttrs;
                        int nOption;
                        while ((nOption = indexOfIgnoreCase(theFollowingTag, "<OPTION", nOptionFrom)) != -1
                                && nOption < nSelectEnd) {
                            nOptionFrom = nOption + "<OPTION".length();
                            int nValue;
                            if ((nValue = indexOfIgnoreCase(theFollowingTag, "VALUE", nOptionFrom)) != -1
                                    && nValue < nSelectEnd) {
                                int nValueEqual;
                                if ((nValueEqual = indexOfIgnoreCase(theFollowingTag, "=", nValue + "VALUE".length())) != -1
                                        && nValueEqual < nSelectEnd
                                        && scanSimpleAttrValue(theFollowingTag, nValueEqual + "=".length())) {
                                    String theOptionValue = theFollowingTag.substring(valueStart, valueEnd);
                                    // With an ONCHANGE handler a fetchable option value is also
                                    // queued as a url of its own.
                                    if (bOnChange && isFetchable(theOptionValue)) {
                                        c_vecFileUrl.add(new String(theOptionValue));
                                    }
                                    theOptionValue = urlEncode(theOptionValue);
                                    // Example: ACTION="find.cgi", METHOD=GET, NAME="cat" and
                                    // VALUE="a b" give "find.cgi?cat=a+b"; with POST the result is
                                    // "find.cgi?wcpost.cat=a+b".
                                    c_vecFileUrl.add(theFormUrl + (bPost ? "?wcpost." : "?") + theSelectName + "="
                                            + theOptionValue);
                                }
                                // Once a VALUE is found before the select's end the option text is
                                // not used, even when no '=' follows.
                                continue;
                            }
                            // Without a VALUE, the option's text is the value.
                            int nTextStart;
                            if ((nTextStart = indexOfIgnoreCase(theFollowingTag, ">", nOptionFrom)) != -1) {
                                nTextStart++;
                                for (; nTextStart <= theFollowingTagLen && theFollowingTag.charAt(nTextStart) == ' '; nTextStart++) {}
                                int nTextEnd;
                                if ((nTextEnd = indexOfIgnoreCase(theFollowingTag, "<OPTION", nTextStart)) == -1) {
                                    // Without a later option the text runs to one before
                                    // "/SELECT>", which leaves out the '<' of "</SELECT>".
                                    nTextEnd = nSelectEnd - 1;
                                }
                                int nOptionClose;
                                if ((nOptionClose = indexOfIgnoreCase(theFollowingTag, "</OPTION>", nTextStart)) != -1) {
                                    nTextEnd = MathUtils.min(nTextEnd, nOptionClose);
                                }
                                String theOptionText = urlEncode(theFollowingTag.substring(nTextStart, nTextEnd));
                                // This form uses "?wcpost." whatever the method. Example:
                                // `<OPTION>Red</OPTION>` gives "find.cgi?wcpost.cat=Red".
                                c_vecFileUrl.add(theFormUrl + "?wcpost." + theSelectName + "=" + theOptionText);
                            }
                        }
                    }
                }
            }
        }

        if (host.options.isUseSitemap()) {
            collectLoginForm(theFollowingTag, theFormUrl, c_vecFileUrl);
        }

        collectEventHandlers(theFollowingTag, c_vecFileUrl);

        return true;
    }

    /**
     * INPUT: quoted strings, then handler urls; the result reflects only the quoted strings.
     */
    private boolean collectInputs(String c_theCurTag, Vector c_vecFileUrl) {
        boolean bReturn = false;
        if (collectDoubleQuoted(c_theCurTag, c_vecFileUrl)) {
            bReturn = true;
        }
        if (collectSingleQuoted(c_theCurTag, c_vecFileUrl)) {
            bReturn = true;
        }
        collectEventHandlers(c_theCurTag, c_vecFileUrl);
        return bReturn;
    }

    /**
     * SELECT: quoted strings, four handler attributes, url-looking OPTION values, then all the
     * handler attributes; the result reflects only the quoted strings.
     */
    private boolean collectSelect(String c_theCurTag, Vector c_vecFileUrl) {
        boolean bReturn = false;
        if (collectDoubleQuoted(c_theCurTag, c_vecFileUrl)) {
            bReturn = true;
        }
        if (collectSingleQuoted(c_theCurTag, c_vecFileUrl)) {
            bReturn = true;
        }
        collectAttrUrl(c_theCurTag, c_vecFileUrl, "ONBLUR");
        collectAttrUrl(c_theCurTag, c_vecFileUrl, "ONCHANGE");
        collectAttrUrl(c_theCurTag, c_vecFileUrl, "ONCLICK");
        collectAttrUrl(c_theCurTag, c_vecFileUrl, "ONFOCUS");

        // Collect the url-looking OPTION values.
        int nLookPos = 0;
        int nOption;
        int nValue;
        // Stops at the first OPTION whose VALUE is not followed by '=' after only whitespace, or
        // whose value cannot be read.
        while ((nOption = indexOfIgnoreCase(c_theCurTag, "<OPTION", nLookPos)) != -1
                && (nValue = indexOfIgnoreCase(c_theCurTag, "VALUE", nOption + "<OPTION".length())) != -1) {
            int nValueEnd = nValue + "VALUE".length();
            int nEqual;
            if ((nEqual = indexOfIgnoreCase(c_theCurTag, "=", nValueEnd)) == -1
                    || !isWhitespaceRange(c_theCurTag, nValueEnd, nEqual)) {
                break;
            }
            nLookPos = nEqual + "=".length();
            if (!scanAttrValue(c_theCurTag, nLookPos, false)) {
                break;
            }
            String theCurUrl;
            // Kept only with a '.' and isFetchable's approval.
            if (indexOfExact(theCurUrl = c_theCurTag.substring(valueStart, valueEnd), ".") == -1
                    || !isFetchable(theCurUrl)) {
                continue;
            }
            c_vecFileUrl.add(theCurUrl);
        }
        collectEventHandlers(c_theCurTag, c_vecFileUrl);
        return bReturn;
    }

    /**
     * Comment text yields no urls; returning true lets parseTagUrls call applyUrls with the empty
     * vector.
     */
    private static boolean skipComment() {
        return true;
    }

    /**
     * LINK: the HREF value, then urls from the event handler attributes.
     */
    private boolean collectLinkHref(String c_theCurTag, Vector c_vecFileUrl) {
        int nLookPos;
        int nLookEnd;
        String theFollowingTag = c_theCurTag;
        if ((nLookPos = indexOfIgnoreCase(theFollowingTag, "HREF", 0)) != -1) {
            nLookPos += "HREF".length();
            if ((nLookEnd = indexOfIgnoreCase(theFollowingTag, "=", nLookPos)) != -1
                    && isWhitespaceRange(theFollowingTag, nLookPos, nLookEnd)
                    && scanAttrValue(theFollowingTag, nLookEnd + "=".length(), false)) {
                c_vecFileUrl.add(theFollowingTag.substring(valueStart, valueEnd));
            }
        }
        collectEventHandlers(theFollowingTag, c_vecFileUrl);
        return true;
    }

    /**
     * TABLE: the BACKGROUND value, then urls from the event handler attributes.
     */
    private boolean collectTableBackground(String c_theCurTag, Vector c_vecFileUrl) {
        int nLookPos;
        int nLookEnd;
        String theFollowingTag = c_theCurTag;
        if ((nLookPos = indexOfIgnoreCase(theFollowingTag, "BACKGROUND", 0)) != -1) {
            nLookPos += "BACKGROUND".length();
            if ((nLookEnd = indexOfIgnoreCase(theFollowingTag, "=", nLookPos)) != -1
                    && isWhitespaceRange(theFollowingTag, nLookPos, nLookEnd)
                    && scanAttrValue(theFollowingTag, nLookEnd + "=".length(), false)) {
                c_vecFileUrl.add(theFollowingTag.substring(valueStart, valueEnd));
            }
        }
        collectEventHandlers(theFollowingTag, c_vecFileUrl);
        return true;
    }

    /**
     * TH: the BACKGROUND value, then further values for as long as each '=' is preceded, from the
     * current position, only by whitespace; values without a '.' are counted but skipped, the rest
     * kept when fetchable, and at most 1000 are read.
     */
    private boolean collectThBackground(String c_theCurTag, Vector c_vecFileUrl) {
        int nLookPos;
        int nLookEnd;
        String theFollowingTag = c_theCurTag;
        if ((nLookPos = indexOfIgnoreCase(theFollowingTag, "BACKGROUND", 0)) != -1) {
            nLookPos += "BACKGROUND".length();
            if ((nLookEnd = indexOfIgnoreCase(theFollowingTag, "=", nLookPos)) != -1
                    && isWhitespaceRange(theFollowingTag, nLookPos, nLookEnd)
                    && scanAttrValue(theFollowingTag, nLookEnd + "=".length(), false)) {
                c_vecFileUrl.add(theFollowingTag.substring(valueStart, valueEnd));
            }
        }

        // Collect the url-looking attribute values.
        int nFrom = 0;
        int count = 0;
        int nEqual;
        while (count < 1000 && (nEqual = indexOfIgnoreCase(theFollowingTag, "=", nFrom)) != -1
                && isWhitespaceRange(theFollowingTag, nFrom, nEqual)) {
            nFrom = nEqual + "=".length();
            if (!scanAttrValue(theFollowingTag, nFrom, false)) {
                break;
            }
            String theCurUrl;
            if (indexOfExact(theCurUrl = theFollowingTag.substring(valueStart, valueEnd), ".") == -1) {
                count++;
                continue;
            }
            if (isFetchable(theCurUrl)) {
                c_vecFileUrl.add(theCurUrl);
            }
            count++;
        }
        collectEventHandlers(theFollowingTag, c_vecFileUrl);
        return true;
    }

    /**
     * TD: works exactly like collectThBackground.
     */
    private boolean collectTdBackground(String c_theCurTag, Vector c_vecFileUrl) {
        int nLookPos;
        int nLookEnd;
        String theFollowingTag = c_theCurTag;
        if ((nLookPos = indexOfIgnoreCase(theFollowingTag, "BACKGROUND", 0)) != -1) {
            nLookPos += "BACKGROUND".length();
            if ((nLookEnd = indexOfIgnoreCase(theFollowingTag, "=", nLookPos)) != -1
                    && isWhitespaceRange(theFollowingTag, nLookPos, nLookEnd)
                    && scanAttrValue(theFollowingTag, nLookEnd + "=".length(), false)) {
                c_vecFileUrl.add(theFollowingTag.substring(valueStart, valueEnd));
            }
        }

        // Collect the url-looking attribute values.
        int nFrom = 0;
        int count = 0;
        int nEqual;
        while (count < 1000 && (nEqual = indexOfIgnoreCase(theFollowingTag, "=", nFrom)) != -1
                && isWhitespaceRange(theFollowingTag, nFrom, nEqual)) {
            nFrom = nEqual + "=".length();
            if (!scanAttrValue(theFollowingTag, nFrom, false)) {
                break;
            }
            String theCurUrl;
            if (indexOfExact(theCurUrl = theFollowingTag.substring(valueStart, valueEnd), ".") == -1) {
                count++;
                continue;
            }
            if (isFetchable(theCurUrl)) {
                c_vecFileUrl.add(theCurUrl);
            }
            count++;
        }
        collectEventHandlers(theFollowingTag, c_vecFileUrl);
        return true;
    }

    /**
     * The HREF collected here is not queued: applyUrls and rewriteTagValues take a BASE url as the
     * new current directory.
     */
    private boolean collectBaseHref(String c_theCurTag, Vector c_vecFileUrl) {
        int nLookPos;
        int nLookEnd;
        String theFollowingTag = c_theCurTag;
        if ((nLookPos = indexOfIgnoreCase(theFollowingTag, "HREF", 0)) != -1) {
            nLookPos += "HREF".length();
            if ((nLookEnd = indexOfIgnoreCase(theFollowingTag, "=", nLookPos)) != -1
                    && isWhitespaceRange(theFollowingTag, nLookPos, nLookEnd)
                    && scanAttrValue(theFollowingTag, nLookEnd + "=".length(), false)) {
                c_vecFileUrl.add(theFollowingTag.substring(valueStart, valueEnd));
            }
        }
        collectEventHandlers(theFollowingTag, c_vecFileUrl);
        return true;
    }

    /**
     * STYLE: quoted strings that isFetchable accepts, without any handler search.
     */
    private boolean collectStyleUrls(String c_theCurTag, Vector c_vecFileUrl) {
        boolean bReturn = false;
        if (collectDoubleQuoted(c_theCurTag, c_vecFileUrl)) {
            bReturn = true;
        }
        if (collectSingleQuoted(c_theCurTag, c_vecFileUrl)) {
            bReturn = true;
        }
        return bReturn;
    }

    /**
     * Gets the text between "URL(" and ")", quoted or not, e.g. url('img/bg.png') gives
     * img/bg.png; it is not passed through isFetchable. The opening matches anywhere in any case,
     * not only inside style code.
     */
    private boolean collectUrlParen(String c_theCurTag, Vector c_vecFileUrl) {
        if (!scanAttrValue(c_theCurTag, 0, false)) {
            return false;
        }
        c_vecFileUrl.add(c_theCurTag.substring(valueStart, valueEnd));
        return true;
    }

    /**
     * NAME, TYPE and VALUE are searched from just after "<INPUT" but kept only when their bounds
     * lie at or before the first '>', so values belonging to later tags are ignored. An input
     * without a usable NAME returns false, which ends the caller's loop, so inputs after it are
     * not read.
     */
    private boolean parseInputTag(String c_theCurTag, int from, Vector vecInputs) {
        // Reads the NAME, TYPE and VALUE of the next INPUT; nextIndex is set past its opening.
        int nInput;
        if ((nInput = indexOfIgnoreCase(c_theCurTag, "<INPUT", from)) == -1) {
            return false;
        }
        int nAttrs = nInput + "<INPUT".length();
        int nClose;
        if ((nClose = indexOfIgnoreCase(c_theCurTag, ">", nAttrs)) == -1) {
            return false;
        }
        String theName = "";
        String theType = "";
        String theValue = "";
        int nPos;
        int nEqual;
        if ((nPos = indexOfIgnoreCase(c_theCurTag, "NAME", nAttrs)) != -1
                && (nEqual = indexOfIgnoreCase(c_theCurTag, "=", nPos)) != -1) {
            nEqual++;
            if (scanSimpleAttrValue(c_theCurTag, nEqual) && valueStart <= nClose && valueEnd <= nClose) {
                theName = c_theCurTag.substring(valueStart, valueEnd);
            }
        }
        if ((nPos = indexOfIgnoreCase(c_theCurTag, "TYPE", nAttrs)) != -1
                && (nEqual = indexOfIgnoreCase(c_theCurTag, "=", nPos)) != -1) {
            nEqual++;
            if (scanSimpleAttrValue(c_theCurTag, nEqual) && valueStart <= nClose && valueEnd <= nClose) {
                theType = c_theCurTag.substring(valueStart, valueEnd);
            }
        }
        if ((nPos = indexOfIgnoreCase(c_theCurTag, "VALUE", nAttrs)) != -1
                && (nEqual = indexOfIgnoreCase(c_theCurTag, "=", nPos)) != -1) {
            nEqual++;
            if (scanSimpleAttrValue(c_theCurTag, nEqual) && valueStart <= nClose && valueEnd <= nClose) {
                theValue = c_theCurTag.substring(valueStart, valueEnd);
            }
        }
        if (theName.length() == 0) {
            return false;
        }
        AttrSpec attr = new AttrSpec();
        attr.name = theName;
        attr.type = theType;
        attr.value = theValue;
        vecInputs.add(attr);
        // Moves just past this "<INPUT" so the next call finds the following input.
        nextIndex = nAttrs;
        return true;
    }

    /**
     * Needs a password input that is not the only named input. The user field is the input before
     * it, or the one after when the password comes first. The query lists every input of type
     * empty, checkbox, hidden, password, radio or text, with the configured user name and password
     * in those two fields and each other field's own VALUE, url-encoded and joined by '&'.
     * Example: user (text), pass (password) and go (submit) with ACTION login.cgi give
     * "login.cgi?wclogin.user=...&pass=..." with the configured values in place of the dots.
     */
    private boolean collectLoginForm(String c_theNewCurUrl, String actionUrl, Vector c_vecFileUrl) {
        // Builds a login url from a form with a password field, filling in the configured credentials.
        Vector vecInputs = new Vector();
        int nPassword = 0;
        int nUser = 0;
        // Reads inputs until parseInputTag returns false.
        for (int from = 0; parseInputTag(c_theNewCurUrl, from, vecInputs); from = nextIndex) {}
        int count = vecInputs.size();
        boolean result = false;
        int i = 0;
        while (i < count) {
            AttrSpec attr;
            // Skips inputs that are not passwords, and a password at index 0 when it is the only
            // input (0 <= 0 and 0 >= 1 − 1).
            if ((attr = (AttrSpec) vecInputs.get(i)).type.compareToIgnoreCase("password") != 0
                    || i <= 0 && i >= count - 1) {
                i++;
                continue;
            }
            nPassword = i;
            // The user name is the field before the password, or after it when there is none before.
            if (i > 0) {
                nUser = nPassword - 1;
            } else {
                nUser = nPassword + 1;
            }
            result = true;
            break;
        }
        if (result) {
            String theQuery = "";
            int nFields = 0;
            for (int ic = 0; ic < count; ic++) {
                AttrSpec attr;
                if ((attr = (AttrSpec) vecInputs.get(ic)).type.length() == 0
                        || attr.type.compareToIgnoreCase("checkbox") == 0
                        || attr.type.compareToIgnoreCase("hidden") == 0
                        || attr.type.compareToIgnoreCase("password") == 0
                        || attr.type.compareToIgnoreCase("radio") == 0
                        || attr.type.compareToIgnoreCase("text") == 0) {
                    if (nFields != 0) {
                        theQuery = theQuery + "&";
                    }
                    String thePair = theQuery + urlEncode(attr.name) + "=";
                    // The user field gets the configured name whatever its type, provided the type
                    // is one of those listed above.
                    if (ic == nUser) {
                        theQuery = thePair + urlEncode(host.options.getUsername());
                    } else if (ic == nPassword) {
                        theQuery = thePair + urlEncode(host.options.getPassword());
                    } else {
                        theQuery = thePair + urlEncode(attr.value);
                    }
                    nFields++;
                }
            }
            c_vecFileUrl.add(actionUrl + "?wclogin." + theQuery);
        }
        vecInputs.removeAllElements();
        return result;
    }

    /**
     * Replaces each character of the list by '%' and its upper-case hex code, a newline by
     * "%0D%0A" and a space by '+'; '&', '=', '?', '%' and all other characters stay as they are.
     * Example: "a b+c.d" becomes "a b+c%2Ed", then "a b%2Bc%2Ed", then "a+b%2Bc%2Ed".
     */
    private static String urlEncode(String newPartialUrl) {
        // The space comes last, so the '+' that stands for it is not encoded again.
        String encodedChars = "$-_.+!*'(),\n/: ";
        StringBuffer us = new StringBuffer(newPartialUrl);
        int nLen = encodedChars.length();
        for (int i = 0; i < nLen; i++) {
            char ch = encodedChars.charAt(i);
            int y;
            String chRange;
            // After each replacement the search resumes past the inserted text, so what was just
            // written is not examined again.
            for (int from = 0; (y = us.indexOf(String.valueOf(ch), from)) != -1; from = y + chRange.length()) {
                if (ch == ' ') {
                    chRange = "+";
                } else if (ch == '\n') {
                    chRange = "%0D%0A";
                } else {
                    String hex;
                    try {
                        hex = Integer.toHexString(ch).toUpperCase();
                    } catch (Exception e) {
                        hex = "";
                    }
                    chRange = "%" + hex;
                }
                us.replace(y, y + 1, chRange);
            }
        }

        return us.toString();
    }

    private void pauseForProgress() {
        // Sleeps longer when fewer threads are allowed.
        int iThreadLimit = host.getThreadLimit();
        // Clamps the thread limit to 1..10 and sleeps (10 − limit) × 20 + 10 ms: 190 ms for 1
        // thread, 110 ms for 5, and 10 ms for 10 or more.
        int sleepMillis = ((10 - Math.min(Math.max(iThreadLimit, 1), 10)) * 1000) / 50 + 10;
        if (sleepMillis != 0) {
            WCClass.sleepMillis(sleepMillis);
        }
    }

    /**
     * True when any of '0' to '9' appears anywhere, e.g. "08" or "x1", false for "a".
     */
    private static boolean containsDigit(String s) {
        boolean digit = false;
        for (int x = 0; x < 10; x++) {
            if (s.indexOf((char)(0x30 + x)) != -1) {
                digit = true;
            }
        }
        return digit;
    }

    /**
     * Walks back from the file pointer over CR and LF bytes, stopping at any other byte or at
     * offset.offset, and returns them in file order. Example: after readLine consumed "ab\r\n"
     * from offset 0 the pointer is 4 and the result is "\r\n". The pointer is then put back and
     * offset.offset moved to it; an I/O error gives "" and leaves the offset unchanged.
     */
    private static String readPrecedingLine(RandomAccessFile rafSource, ByteOffsetRef offset) {
        // Returns the line terminators just consumed by readLine, read back from the file.
        String prevLine2 = "";
        try {
            long filePointer = rafSource.getFilePointer();
            long drivePtr = filePointer;
            // The lower bound matters for blank lines: in "a\n\nb" the second line ends at 3, and
            // the walk takes the '\n' at 2 and stops at the bound 2 instead of also taking the
            // first line's '\n' at 1.
            while ((drivePtr -= 1L) >= offset.offset) {
                rafSource.seek(drivePtr);
                byte ch;
                if ((ch = rafSource.readByte()) != '\n' && ch != '\r') {
                    break;
                }
                prevLine2 = String.valueOf((char) ch) + prevLine2;
            }
            // Restoring the pointer lets the next readLine continue exactly where the last one
            // stopped.
            rafSource.seek(filePointer);
            offset.offset = filePointer;
            return prevLine2;
        } catch (IOException ioE) {
            prevLine2 = "";
        }
        return prevLine2;
    }
}
