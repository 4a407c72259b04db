package velnobex;

import java.io.IOException;
import java.io.RandomAccessFile;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The entry in the file manager.
 */
public final class FileNode {
    /**
     * A node sits in a sibling chain (previous/next) under a parent reached through
     * parent.firstChild. attach treats types 1, 2 and 3 differently.
     */
    int type;
    int flags;
    int status;
    int priority;
    int count;
    boolean enabled;
    int limit;
    String name;
    String url;
    String localPath;
    long size;
    FileNode parent;
    FileNode firstChild;
    FileNode previous;
    FileNode next;
    int bytesDone;
    int completedCount;
    int errorCount;
    int lostCount;
    int retries;
    int depth;
    DefaultMutableTreeNode treeNode;

    /**
     * Creates a new node.
     *
     * @param nodeType The type of the node to be created (1, 2 or 3).
     */
    public FileNode(int nodeType) {
        reset(nodeType);
    }

    // resets all entry values back to their default values
    private void reset(int nodeType) {
        this.type = nodeType;
        setName("");
        setUrl("");
        setLocalPath("");

        previous = null;
        next = null;
        parent = null;
        firstChild = null;

        bytesDone = 0;
        completedCount = 0;
        errorCount = 0;
        lostCount = 0;
        retries = 0;

        count = 0;
        enabled = true;
        // MAX_VALUE is the default for both priority and limit.
        priority = Integer.MAX_VALUE;
        limit = Integer.MAX_VALUE;
        status = 0;
        flags = 0;
        depth = 0;
        size = 0;
        treeNode = null;
    }

    /**
     * Back-links are cleared only where the neighbour still points here. Previous is not joined to
     * next, so the chain is cut at this node.
     */
    public final void unlink() {
        if (previous != null && previous.next == this) {
            previous.next = null;
        }
        if (next != null && next.previous == this) {
            next.previous = null;
        }
        if (parent != null && parent.firstChild == this) {
            parent.firstChild = null;
        }
        if (firstChild != null && firstChild.parent == this) {
            firstChild.parent = null;
        }

        previous = null;
        next = null;
        parent = null;
        firstChild = null;
    }

    /**
     * For a type 1 node, or type 2 with append, this becomes the last child of node. For type 2
     * without append, it becomes node.next with node's parent. For type 3, it is spliced in right
     * after node. Any other type leaves previous, next and parent unchanged.
     */
    public final void attach(FileNode node, boolean append) {
        // first insert this node into the linked list
        if (node.type == 1) {
            if (node.firstChild != null) {
                // if there are children insert after
                FileNode child = node.firstChild;
                while (child.next != null) {
                    child = child.next;
                }
                this.previous = child; // insert this node after
            }
            else {
                this.previous = null;
            }
        }
        else if (node.type == 3) {
            this.previous = node;
        }
        else if (node.type == 2) {
            if (append) {
                if (node.firstChild != null) {
                    // if there are children insert after
                    FileNode child = node.firstChild;
                    while (child.next != null) {
                        child = child.next;
                    }
                    this.previous = child;
                }
                else {
                    this.previous = null;
                }
            }
            else {
                this.previous = node;
            }
        }
        if (node.type == 1 || node.type == 2) {
            // This node ends the chain, so node.next is replaced at line 420 without relinking any
            // former successor.
            this.next = null;
        }
        else if (node.type == 3) {
            this.next = node.next;
        }

        if (node.type == 1) {
            this.parent = node;
        }
        else if (node.type == 2) {
            if (append) {
                this.parent = node;
            }
            else {
                this.parent = node.parent;
            }
        }
        else if (node.type == 3) {
            this.parent = node.parent;
        }
        this.firstChild = null;

        // set the node links
        if (node.type == 1) {
            if (node.firstChild == null) {
                node.firstChild = this;
            }
            else {
                FileNode child = node.firstChild;
                while (child.next != null) {
                    child = child.next;
                }
                child.next = this;
            }
        }
        else if (node.type == 2) {
            if (append) {
                if (node.firstChild == null) {
                    node.firstChild = this;
                }
                else {
                    FileNode child = node.firstChild;
                    while (child.next != null) {
                        child = child.next;
                    }
                    child.next = this;
                }
            }
            else {
                node.next = this;
            }
        }
        else if (node.type == 3) {
            // Both directions are relinked so the spliced node sits between node and its old next.
            node.next = this;
            if (next != null) {
                next.previous = this;
            }
        }
    }

    public final void setName(String value) {
        name = value;
    }

    public final String getName() {
        return name;
    }

    public final void setUrl(String value) {
        int index = value.indexOf("#"); // truncate the url anchor in case there is one
        if (index != -1) {
            value = value.substring(0, index); // strip off the anchor reference
        }
        this.url = value;
    }

    public final String getUrl() {
        return url;
    }

    public final void setLocalPath(String value) {
        localPath = value;
    }

    public final String getLocalPath() {
        return localPath;
    }

    public final int getStatus() {
        return status;
    }

    public final void setStatus(int value) {
        status = value;
    }

    /**
     * flags packs two 16-bit halves. Setting one keeps the other: flags 0x00030002 with
     * setLowBits(7) becomes 0x00030007.
     */
    public final void setLowBits(int value) {
        char low = toLowChar(value);
        char high = extractHigh(flags);
        flags = pack(low, high);
    }

    public final int getLowBits() {
        return extractLow(flags);
    }

    public final void setHighBits(int value) {
        char low = extractLow(flags);
        char high = toLowChar(value);
        flags = pack(low, high);
    }

    // returns the value of the high bits in a 32 bit integer, making sure we
    // return back the program's representation of the value previously set
    private int getHighBits() {
        // High halves above 0xFFF0 read back as negative: 0xFFFF gives -1 and 0xFFF1 gives -15, so
        // setHighBits(-1) round-trips. 0xFFF0 stays 65520.
        int value = extractHigh(flags);
        if (value > 0xFFF0) {
            value = (value - 0xFFFF) - 1;
        }
        return value;
    }

    public final int getDepth() {
        // Depth is computed from parent links, not from the depth field. A child of a parentless
        // node gets 0, and a parentless node gets -1.
        int value = 0;
        FileNode ancestor = parent;
        while (ancestor != null) {
            value++;
            ancestor = ancestor.parent;
        }
        // now subtract the depth shift
        value = value - 1;
        return value;
    }

    // saves the fileentry setting/properties to the given data output stream
    public final boolean save(RandomAccessFile out, String setUrl, String projectPath) {
        // The write order must match load field for field. Type 1 omits url, path, count and status.
        // The url is stored relative to setUrl and the path relative to projectPath. On
        // IOException the file may hold a partial record.
        boolean success = true; // report success
        try {
            out.writeInt(type);
            out.writeUTF(name);
            if (type != 1) {
                PathUtils pathUtils = new PathUtils();
                String relativeUrl = pathUtils.makeRelativePath(url, setUrl);
                out.writeUTF(relativeUrl); // save the relative url if any
                String relativePath = pathUtils.makeRelativePathIgnoringCase(localPath, projectPath);
                out.writeUTF(relativePath); // save the relative local path if any
                out.writeInt(count);
                out.writeInt(status);
            }
            out.writeInt(priority);
            out.writeInt(limit);
            out.writeInt(flags);
            out.writeLong(size);
            out.writeInt(lostCount);
            out.writeInt(completedCount);
            out.writeInt(errorCount);
            out.writeInt(bytesDone);
            out.writeInt(retries);
        } catch (IOException ex) {
            success = false; // signal failure
        }
        return success;
    }

    // loads the fileentry setting/properties from the given data input stream
    public final boolean load(RandomAccessFile in, String setUrl, String projectPath) {
        // type is read first because it decides whether the four extra fields follow. Fields are
        // assigned directly, bypassing setUrl. A failed read leaves earlier fields already
        // overwritten.
        boolean success = true; // report success
        try {
            type = in.readInt();
            name = in.readUTF();
            if (type != 1) {
                PathUtils pathUtils = new PathUtils();
                String relativeUrl = in.readUTF();
                url = pathUtils.resolveAgainst(relativeUrl, setUrl);
                String relativePath = in.readUTF();
                localPath = pathUtils.resolveFromRoot(relativePath, projectPath);
                count = in.readInt();
                status = in.readInt();
            }
            priority = in.readInt();
            limit = in.readInt();
            flags = in.readInt();
            size = in.readLong();
            lostCount = in.readInt();
            completedCount = in.readInt();
            errorCount = in.readInt();
            bytesDone = in.readInt();
            retries = in.readInt();
        } catch (IOException ex) {
            success = false; // signal failure
        }

        // return result
        return success;
    }

    // returns the status text for an entry based on its status
    public final String getStatusText() {
        // The status code, with the high half of flags giving the detail. Status 5
        // with high 4 gives "Filtered out - file is too big", status 3 with high 12 gives "Error -
        // 12", and unknown codes give "".
        String s = null;
        String details = "";

        switch (getStatus()) {
            case 5:
                s = "Filtered out";
                switch (getHighBits()) {
                    case 1:
                        details = "file is located on a different server";
                        break;
                    case 2:
                        details = "URL Filter";
                        break;
                    case 3:
                        details = "File Filter";
                        break;
                    case 4:
                        details = "file is too big";
                        break;
                    case 5:
                        details = "file is too small";
                        break;
                    case 6:
                        details = "preview mode";
                        break;
                    case 7:
                        details = "file is located outside starting directory";
                        break;
                    case 8:
                        details = "Level restriction";
                        break;
                    default:
                        details = "";
                        break;
                }
                break;
            case 1:
                s = "Downloading";
                break;
            case 3:
                s = "Error";
                int errorCode = getHighBits();
                // An error code of 0 shows plain "Error".
                if (errorCode != 0) {
                    details = Integer.toString(errorCode);
                }
                break;
            case 2:
                s = "Downloaded";
                break;
            default:
                s = "";
        }

        // add the details if any
        if (details.length() > 0) {
            s = s + " - " + details;
        }
        return s;
    }

    private static char toLowChar(int value) {
        char lowWord = (char) (value & 0xffff); // mask the high bits
        return lowWord;
    }

    private static char extractLow(int value) {
        char lowWord = (char) (value & 0xffff); // mask the high bits
        return lowWord;
    }

    private static char extractHigh(int value) {
        char highWord = (char) (value >>> 16); // take the high word
        return highWord;
    }

    private static int pack(char lowBits, char highBits) {
        // A high half of 0x8000 or more makes the int negative. The bits still survive save and
        // load unchanged.
        int n = (int)lowBits + ((int)highBits << 16);
        return n;
    }
}
