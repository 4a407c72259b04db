/*
 * Shows a crawled project's FileNode hierarchy in a Swing tree, where every node carries a
 * TreeNodeData holding a label and the FileNode it stands for. A custom renderer picks each node's
 * icon from the FileNode's type, count, low bits, status and depth. updateNode walks the FileNode
 * firstChild and next links. It creates Swing nodes under each parent's treeNode, or refreshes
 * nodes that already exist, and stores each new node back into the FileNode's treeNode field. A
 * right-click popup, whose item states are recomputed from the Project before each display, relays
 * most commands to the owning MainFrame, while a double click or Enter opens the selected item.
 * setManager must be called before nodes are added, since addChildNode reads the Project's options
 * without a null check.
 */
package velnobex;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Keeps JTree's default DefaultTreeModel, which resetRoot, setRootItem and updateNodeTree all cast
 * treeModel to.
 */
public final class ContentTree extends JTree {
  /**
   * Owning frame; the popup's download, filter, selection, refresh and delete commands are relayed
   * to it.
   */
  MainFrame window;
  /**
   * Null until setManager is called; updateMenuState treats null as no project and disables every
   * popup item.
   */
  Project manager;
  /**
   * Created once by buildPopupMenu; the item fields below keep their listeners, and only their
   * enabled and checked states change from one display to the next.
   */
  JPopupMenu popupMenu;
  JMenuItem startItem;
  JMenuItem stopItem;
  JMenuItem addFilterItem;
  JCheckBoxMenuItem selectItem;
  JMenuItem refreshItem;
  JMenuItem deleteItem;
  JMenuItem propertiesItem;

  public ContentTree(MainFrame owner) {
    this.window = owner;
    this.manager = null;

    // create the custom cell renderer
    DefaultTreeCellRenderer cellRenderer = new DefaultTreeCellRenderer() {
      // Each icon is loaded once when the renderer is built and reused for every cell. Each family
      // has a plain image plus _d, _e, _f and _s variants, chosen between by the status checks
      // below.
      ImageIcon emptyIcon = new ImageIcon(WCClass.getImageResource("tree/node_empty.gif"));
      ImageIcon rootIcon = new ImageIcon(WCClass.getImageResource("tree/node_root.gif"));
      ImageIcon folderIcon = new ImageIcon(WCClass.getImageResource("tree/node_folder1.gif"));
      ImageIcon folder2Icon = new ImageIcon(WCClass.getImageResource("tree/node_folder2.gif"));
      ImageIcon folder3Icon = new ImageIcon(WCClass.getImageResource("tree/node_folder3.gif"));
      ImageIcon folder4Icon = new ImageIcon(WCClass.getImageResource("tree/node_folder4.gif"));
      ImageIcon folderExpIcon = new ImageIcon(WCClass.getImageResource("tree/node_folder1_exp.gif"));
      ImageIcon folder2ExpIcon = new ImageIcon(WCClass.getImageResource("tree/node_folder2_exp.gif"));
      ImageIcon folder3ExpIcon = new ImageIcon(WCClass.getImageResource("tree/node_folder3_exp.gif"));
      ImageIcon folder4ExpIcon = new ImageIcon(WCClass.getImageResource("tree/node_folder4_exp.gif"));
      ImageIcon folderDisabledIcon = new ImageIcon(WCClass.getImageResource("tree/node_folder_d.gif"));
      ImageIcon folderEnabledIcon = new ImageIcon(WCClass.getImageResource("tree/node_folder_e.gif"));
      ImageIcon folderFilteredIcon = new ImageIcon(WCClass.getImageResource("tree/node_folder_f.gif"));
      ImageIcon folderSelectedIcon = new ImageIcon(WCClass.getImageResource("tree/node_folder_s.gif"));
      ImageIcon linkIcon = new ImageIcon(WCClass.getImageResource("tree/node_link.gif"));
      ImageIcon linkDisabledIcon = new ImageIcon(WCClass.getImageResource("tree/node_link_d.gif"));
      ImageIcon linkEnabledIcon = new ImageIcon(WCClass.getImageResource("tree/node_link_e.gif"));
      ImageIcon linkFilteredIcon = new ImageIcon(WCClass.getImageResource("tree/node_link_f.gif"));
      ImageIcon linkSelectedIcon = new ImageIcon(WCClass.getImageResource("tree/node_link_s.gif"));
      ImageIcon imageIcon = new ImageIcon(WCClass.getImageResource("tree/node_image.gif"));
      ImageIcon imageDisabledIcon = new ImageIcon(WCClass.getImageResource("tree/node_image_d.gif"));
      ImageIcon imageEnabledIcon = new ImageIcon(WCClass.getImageResource("tree/node_image_e.gif"));
      ImageIcon imageFilteredIcon = new ImageIcon(WCClass.getImageResource("tree/node_image_f.gif"));
      ImageIcon imageSelectedIcon = new ImageIcon(WCClass.getImageResource("tree/node_image_s.gif"));
      ImageIcon audioIcon = new ImageIcon(WCClass.getImageResource("tree/node_audio.gif"));
      ImageIcon audioDisabledIcon = new ImageIcon(WCClass.getImageResource("tree/node_audio_d.gif"));
      ImageIcon audioEnabledIcon = new ImageIcon(WCClass.getImageResource("tree/node_audio_e.gif"));
      ImageIcon audioFilteredIcon = new ImageIcon(WCClass.getImageResource("tree/node_audio_f.gif"));
      ImageIcon audioSelectedIcon = new ImageIcon(WCClass.getImageResource("tree/node_audio_s.gif"));
      ImageIcon videoIcon = new ImageIcon(WCClass.getImageResource("tree/node_video.gif"));
      ImageIcon videoDisabledIcon = new ImageIcon(WCClass.getImageResource("tree/node_video_d.gif"));
      ImageIcon videoEnabledIcon = new ImageIcon(WCClass.getImageResource("tree/node_video_e.gif"));
      ImageIcon videoFilteredIcon = new ImageIcon(WCClass.getImageResource("tree/node_video_f.gif"));
      ImageIcon videoSelectedIcon = new ImageIcon(WCClass.getImageResource("tree/node_video_s.gif"));
      ImageIcon javaIcon = new ImageIcon(WCClass.getImageResource("tree/node_java.gif"));
      ImageIcon javaDisabledIcon = new ImageIcon(WCClass.getImageResource("tree/node_java_d.gif"));
      ImageIcon javaEnabledIcon = new ImageIcon(WCClass.getImageResource("tree/node_java_e.gif"));
      ImageIcon javaFilteredIcon = new ImageIcon(WCClass.getImageResource("tree/node_java_f.gif"));
      ImageIcon javaSelectedIcon = new ImageIcon(WCClass.getImageResource("tree/node_java_s.gif"));
      ImageIcon archiveIcon = new ImageIcon(WCClass.getImageResource("tree/node_archive.gif"));
      ImageIcon archiveDisabledIcon = new ImageIcon(WCClass.getImageResource("tree/node_archive_d.gif"));
      ImageIcon archiveEnabledIcon = new ImageIcon(WCClass.getImageResource("tree/node_archive_e.gif"));
      ImageIcon archiveFilteredIcon = new ImageIcon(WCClass.getImageResource("tree/node_archive_f.gif"));
      ImageIcon archiveSelectedIcon = new ImageIcon(WCClass.getImageResource("tree/node_archive_s.gif"));

      // super is called first so the text, colours and default leaf or folder icon are set, and
      // only the icon is then replaced. Every family uses the same ladder: low bits equal to 1
      // wins and gives the _s icon, then status 2 or 4 gives the plain icon, 3 the _e icon, 5 the
      // _f icon and anything else the _d icon. Example: type 3, count 8, low bits 0, status 5
      // gives audioFilteredIcon.
      public final Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
        // Both casts assume every node was built with a TreeNodeData; any other user object throws
        // ClassCastException here.
        TreeNodeData userData = (TreeNodeData) node.getUserObject();
        FileNode anchor = userData.item;

        // The placeholder root from resetRoot has a null item and is drawn with emptyIcon.
        if (anchor == null) {
          setIcon(emptyIcon);
          return this;
        }
        ImageIcon icon = null;
        switch (anchor.type) {
        // icon stays null, so the default icon set by super remains; types outside 0 to 3 end the
        // same way because no case matches.
        case 0: {
          // leave default icon
          break;
        }
        case 1: {
          // root object
          icon = rootIcon;
          break;
        }
        // Links split on count: 1 for folders, 32 for Java, and every other count falls to the
        // generic link icons.
        case 2: {
          // link object
          switch (anchor.count) {
          case 1: {
            // folder objects
            if (anchor.getLowBits() == 1) {
              icon = folderSelectedIcon;
            } else if ((anchor.getStatus() == 2) || (anchor.getStatus() == 4)) {
              // Depth modulo 4 cycles through four folder images, each with an expanded variant;
              // for example, depth 5 gives 1 and so folder2Icon, or folder2ExpIcon when the node
              // is expanded. These link folders are the only case that reads expanded.
              switch (anchor.getDepth() % 4) {
              case 0: icon = (expanded ? folderExpIcon : folderIcon); break;
              case 1: icon = (expanded ? folder2ExpIcon : folder2Icon); break;
              case 2: icon = (expanded ? folder3ExpIcon : folder3Icon); break;
              case 3: icon = (expanded ? folder4ExpIcon : folder4Icon); break;
              }
            } else if (anchor.getStatus() == 3) {
              icon = folderEnabledIcon;
            } else if (anchor.getStatus() == 5) {
              icon = folderFilteredIcon;
            } else {
              icon = folderDisabledIcon;
            }
            break;
          }
          case 32: {
            // java applet
            if (anchor.getLowBits() == 1) {
              icon = javaSelectedIcon;
            } else if ((anchor.getStatus() == 2) || (anchor.getStatus() == 4)) {
              icon = javaIcon;
            } else if (anchor.getStatus() == 3) {
              icon = javaEnabledIcon;
            } else if (anchor.getStatus() == 5) {
              icon = javaFilteredIcon;
            } else {
              icon = javaDisabledIcon;
            }
            break;
          }
          default: {
            // other link types
            if (anchor.getLowBits() == 1) {
              icon = linkSelectedIcon;
            } else if ((anchor.getStatus() == 2) || (anchor.getStatus() == 4)) {
              icon = linkIcon;
            } else if (anchor.getStatus() == 3) {
              icon = linkEnabledIcon;
            } else if (anchor.getStatus() == 5) {
              icon = linkFilteredIcon;
            } else {
              icon = linkDisabledIcon;
            }
            break;
          }
          }
          break;
        }
        // Files split on count into image, audio, video, Java, directory and archive families.
        case 3: {
          // file object
          switch (anchor.count) {
          case 2: {
            // images
            if (anchor.getLowBits() == 1) {
              icon = imageSelectedIcon;
            } else if ((anchor.getStatus() == 2) || (anchor.getStatus() == 4)) {
              icon = imageIcon;
            } else if (anchor.getStatus() == 3) {
              icon = imageEnabledIcon;
            } else if (anchor.getStatus() == 5) {
              icon = imageFilteredIcon;
            } else {
              icon = imageDisabledIcon;
            }
            break;
          }
          case 8: {
            // audio
            if (anchor.getLowBits() == 1) {
              icon = audioSelectedIcon;
            } else if ((anchor.getStatus() == 2) || (anchor.getStatus() == 4)) {
              icon = audioIcon;
            } else if (anchor.getStatus() == 3) {
              icon = audioEnabledIcon;
            } else if (anchor.getStatus() == 5) {
              icon = audioFilteredIcon;
            } else {
              icon = audioDisabledIcon;
            }
            break;
          }
          case 16: {
            // video
            if (anchor.getLowBits() == 1) {
              icon = videoSelectedIcon;
            } else if ((anchor.getStatus() == 2) || (anchor.getStatus() == 4)) {
              icon = videoIcon;
            } else if (anchor.getStatus() == 3) {
              icon = videoEnabledIcon;
            } else if (anchor.getStatus() == 5) {
              icon = videoFilteredIcon;
            } else {
              icon = videoDisabledIcon;
            }
            break;
          }
          case 32: {
            // java applet class
            if (anchor.getLowBits() == 1) {
              icon = javaSelectedIcon;
            } else if ((anchor.getStatus() == 2) || (anchor.getStatus() == 4)) {
              icon = javaIcon;
            } else if (anchor.getStatus() == 3) {
              icon = javaEnabledIcon;
            } else if (anchor.getStatus() == 5) {
              icon = javaFilteredIcon;
            } else {
              icon = javaDisabledIcon;
            }
            break;
          }
          // Unlike link folders, directory files in status 2 or 4 always use folder2Icon, whatever
          // their depth or expansion.
          case 128: {
            // directory object
            if (anchor.getLowBits() == 1) {
              icon = folderSelectedIcon;
            } else if ((anchor.getStatus() == 2) || (anchor.getStatus() == 4)) {
              icon = folder2Icon;
            } else if (anchor.getStatus() == 3) {
              icon = folderEnabledIcon;
            } else if (anchor.getStatus() == 5) {
              icon = folderFilteredIcon;
            } else {
              icon = folderDisabledIcon;
            }
            break;
          }
          case 256: {
            // archive file
            if (anchor.getLowBits() == 1) {
              icon = archiveSelectedIcon;
            } else if ((anchor.getStatus() == 2) || (anchor.getStatus() == 4)) {
              icon = archiveIcon;
            } else if (anchor.getStatus() == 3) {
              icon = archiveEnabledIcon;
            } else if (anchor.getStatus() == 5) {
              icon = archiveFilteredIcon;
            } else {
              icon = archiveDisabledIcon;
            }
            break;
          }
          // Unlisted file counts reuse the link icons.
          default: {
            // other file types
            if (anchor.getLowBits() == 1) {
              icon = linkSelectedIcon;
            } else if ((anchor.getStatus() == 2) || (anchor.getStatus() == 4)) {
              icon = linkIcon;
            } else if (anchor.getStatus() == 3) {
              icon = linkEnabledIcon;
            } else if (anchor.getStatus() == 5) {
              icon = linkFilteredIcon;
            } else {
              icon = linkDisabledIcon;
            }
            break;
          }
          }
          break;
        }
        }
        if (icon != null) {
          setIcon(icon);
        }
        return this;
      }
    };

    // initialize the tree contents; JTree starts with sample nodes the renderer cannot draw
    resetRoot();
    setCellRenderer(cellRenderer);

    // Root handles stay hidden until addChildNode is first called.
    setShowsRootHandles(false);

    // create the popup menu
    buildPopupMenu();

    // register the event listeners
    addMouseListener(new MouseListener() {
      private final ContentTree tree = ContentTree.this;

      // isPopupTrigger is checked on both press and release because Swing platforms differ on
      // which of the two events reports the trigger.
      public final void mousePressed(MouseEvent event) {
        if (checkPopupTrigger(tree, event)) {
          handlePopup(tree, event);
        }
      }
      public final void mouseReleased(MouseEvent event) {
        if (checkPopupTrigger(tree, event)) {
          handlePopup(tree, event);
        }
      }
      public final void mouseEntered(MouseEvent event) {}
      public final void mouseExited(MouseEvent event) {}
      // Fires for every click; handleDoubleClick acts only when the click count is exactly 2.
      public final void mouseClicked(MouseEvent event) {
        handleClick(tree, event);
      }
    });
    // Only keyPressed acts, and handleKeyPress reacts to Enter alone.
    addKeyListener(new KeyListener() {
      private final ContentTree tree = ContentTree.this;

      public final void keyPressed(KeyEvent event) {
        handleKey(tree, event);
      }
      public final void keyReleased(KeyEvent event) {}
      public final void keyTyped(KeyEvent event) {}
    });
  }

  /**
   * addChildNode, and the write-back in editProperties, read manager without a null check, so this
   * must be set before they run.
   */
  public final void setManager(Project manager) {
    this.manager = manager;
  }

  /**
   * The old root's children are detached, then a new root with empty text and a null item replaces
   * it, so the renderer draws emptyIcon and getSelectedItems skips it. reload makes the views
   * rebuild from the new root.
   */
  public final void resetRoot() {
    // get the model object and reinitialize the tree object
    DefaultTreeModel model = (DefaultTreeModel)treeModel;
    DefaultMutableTreeNode anchor = (DefaultMutableTreeNode)model.getRoot();
    anchor.removeAllChildren();
    // set the new root node
    anchor = new DefaultMutableTreeNode(new TreeNodeData(this, "", null));
    model.setRoot(anchor);
    setShowsRootHandles(false);
    // force the tree to be rebuilt
    model.reload();
  }

  private DefaultMutableTreeNode getRootNode() {
    DefaultTreeModel model = (DefaultTreeModel)treeModel;
    DefaultMutableTreeNode anchor = (DefaultMutableTreeNode)model.getRoot();
    return anchor;
  }

  /**
   * Replaces the whole model root without clearing the old root's children, then selects and
   * scrolls to the new root. The returned node is what callers pass as the parent to addChildNode.
   */
  public final DefaultMutableTreeNode setRootItem(String name, FileNode item) {
    DefaultTreeModel model = (DefaultTreeModel)treeModel;
    // create the new label and set it as the new root item
    DefaultMutableTreeNode node = new DefaultMutableTreeNode(new TreeNodeData(this, name, item));
    model.setRoot(node);
    selectRoot();
    return node;
  }

  /**
   * Returns null and adds nothing when parent is null, or when the file mask is 1 and the item is
   * neither type 1 nor count 1; this limits the tree to root and folder items. Callers store the
   * result in item.treeNode, so a skipped item keeps a null treeNode, and its children are skipped
   * too because their parent node is null. Example: mask 1 with an item of type 3, count 8 gives
   * null.
   */
  public final DefaultMutableTreeNode addChildNode(String name, FileNode item, DefaultMutableTreeNode parent) {
    if (parent == null) {
      return null;
    }

    // Turned on before the mask check, so root handles appear even if this item is then skipped.
    setShowsRootHandles(true);
    if (manager.options.getFileMask() == 1) {
      if ((item.type != 1) && (item.count != 1)) {
        // skip this item unless it is a root or folder item
        return null;
      }
    }

    DefaultMutableTreeNode node = new DefaultMutableTreeNode(new TreeNodeData(this, name, item));
    parent.add(node);
    return node;
  }

  /**
   * Row indices follow what is visible: once row 0, the root, is expanded, row 1 is its first
   * child, so that child is expanded too.
   */
  public final void expandTopLevels() {
    expandRow(0);
    expandRow(1);
  }

  /**
   * Returns false only for a null root; otherwise true, since the walk starts from a non-null
   * item.
   */
  public final boolean updateNode(boolean subLevels, FileNode root, int convert) {
    // make sure we have something to do
    if (root == null) {
      return false;
    }

    return updateNodeTree(subLevels, root, root, convert);
  }

  /**
   * Pre-order walk over FileNode links: the item, then its firstChild chain, then each next
   * sibling, except that the starting item's own siblings are left alone. A parent is handled
   * before its children, so its treeNode already exists when they look for it. With subLevels
   * false, only the item itself is touched. Example: root R with children A and B, and C under A,
   * is visited R, A, C, B.
   */
  private boolean updateNodeTree(boolean subLevels, FileNode item, FileNode root, int convert) {
    if (item == null) {
      return false;
    }

    if (item.treeNode == null) {
      // create a new node
      FileNode parent = item.parent;
      if (parent != null) {
        item.treeNode = addChildNode(item.name, item, parent.treeNode);
      }
    } else {
      // update the existing node
      TreeNodeData data = new TreeNodeData(this, item.name, item);
      // A fresh TreeNodeData picks up the item's current name as the label, and reload(node) makes
      // the views redraw that node and its subtree.
      item.treeNode.setUserObject(data);
      DefaultTreeModel model = (DefaultTreeModel)treeModel;
      model.reload(item.treeNode);
    }

    if (subLevels) {
      if (item.firstChild != null) {
        updateNodeTree(subLevels, item.firstChild, root, convert);
      }
      // Siblings are reached by recursion, with each item calling for its next, so the starting
      // item is excluded to keep the walk inside its own subtree.
      if (item != root) {
        // update siblings
        if (item.next != null) {
          updateNodeTree(subLevels, item.next, root, convert);
        }
      }
    }

    return true;
  }

  /**
   * Expands the node, then recurses into its first child and then its next sibling, which covers
   * the whole subtree below the starting node.
   */
  private void expandSubtree(DefaultMutableTreeNode node) {
    if (node == null) {
      return;
    }

    // expand this node
    TreePath path = new TreePath(node.getPath());
    expandPath(path);

    // process children
    if (node.getChildCount() != 0) {
      expandSubtree((DefaultMutableTreeNode) node.getChildAt(0));
    }

    // process siblings
    if (node.getSiblingCount() != 0) {
      // getSiblingCount includes the node itself, so this call is always made; the null check at
      // the top ends the walk when getNextSibling returns null.
      expandSubtree(node.getNextSibling());
    }
  }

  /**
   * Expands everything under the root, then re-selects the root so the view scrolls back to the
   * top.
   */
  public final void expandAll() {
    DefaultMutableTreeNode node = getRootNode();
    expandSubtree(node);

    // make sure the root node is selected
    selectRoot();
  }

  public final void collapseAll() {
    // get the root node for the tree
    DefaultMutableTreeNode node = getRootNode();
    if (node == null) {
      return;
    }

    // Only the root path is collapsed, which hides every node below it.
    TreePath path = new TreePath(node.getPath());
    collapsePath(path);
  }

  /**
   * Also used by setRootItem and expandAll; scrolling keeps the selected root in view.
   */
  public final void selectRoot() {
    DefaultMutableTreeNode node = getRootNode();
    if (node == null) {
      return;
    }
    TreePath path = new TreePath(node.getPath());
    setSelectionPath(path);
    scrollPathToVisible(path);
  }

  /**
   * Opens the link properties dialog for the selection, or the statistics dialog for a single root
   * item. A single item fills every field and may be edited. Several items blank the text fields,
   * show only the summed size of the non-root items and allow no edits. Example: the root plus
   * items of 1000 and 2048 bytes shows a size of 3048. After confirmation, only fields that differ
   * from the item are written back, and each one marks the project changed.
   */
  public final void editProperties() {
    Vector items = getSelectedItems();
    if (items.size() == 0) {
      return;
    }
    // create the dialog object
    boolean multiSelect = items.size() > 1;

    LinkProperties dialog = new LinkProperties(window, true);
    // initialize the dialog fields
    FileNode item = null;
    if (! multiSelect) {
      item = (FileNode) items.get(0);
      if (item == null) {
        return;
      }
      // A lone root item is shown with project statistics instead; showStatistics reads the
      // selection again itself.
      if (item.type == 1) {
        showStatistics();
        return;
      }
      // single item selected
      dialog.title = item.getName();
      dialog.url = item.getUrl();
      dialog.fileName = item.getLocalPath();
      dialog.status = item.getStatusText();
      // The size shown is the one that is summed for a multiple selection.
      dialog.fileSize = Project.formatSize(item.size, false);
      dialog.level = Integer.toString(item.limit);
      dialog.propertiesEnabled = false;
      dialog.changeSelected = true;
    } else {
      // multiple items selected
      long siteSize = 0;

      for (int i = 0; i < items.size(); i++) {
        item = (FileNode) items.get(i);
        if (item != null) {
          // Root items are left out of the total.
          if (item.type != 1) {
            siteSize = siteSize + item.size;
          }
        }
      }
      dialog.title = "";
      dialog.url = "";
      dialog.fileName = "";
      dialog.status = "";
      // size is size of the marked items
      dialog.fileSize = Project.formatSize(siteSize, false);
      dialog.level = "";
      dialog.propertiesEnabled = false;
      // With changeSelected false, the write-back below is skipped even if fields are edited. All
      // fields must be set before transferData moves them into the dialog.
      dialog.changeSelected = false;
    }

    // transfer data to the dialog
    dialog.transferData(false);
    // activate the dialog
    dialog.show();
    // check for status
    if (!dialog.isConfirmed()) {
      // isConfirmed is read right after show, so this code relies on show returning only once the
      // dialog has closed.
      return;
    }

    // update the selected items, if necessary
    if (dialog.changeSelected && !multiSelect && (item != null)) {
      // multiSelect is checked because, after the summing loop, item would hold the last selected
      // element. A non-zero compareTo means the text differs, and the dialog fields must not be
      // null here.
      if (dialog.title.compareTo(item.getName()) != 0) {
        // Only a name change refreshes the tree. updateNode with subLevels false redraws just this
        // node's label, and the link depth is passed on as the convert argument.
        item.setName(dialog.title);
        manager.setChanged(true);
        // update the treeNode's associated item label
        updateNode(false, item, manager.options.getLinkDepth());
      }
      if (dialog.url.compareTo(item.getUrl()) != 0) {
        item.setUrl(dialog.url);
        manager.setChanged(true);
      }
      if (dialog.fileName.compareTo(item.getLocalPath()) != 0) {
        item.setLocalPath(dialog.fileName);
        manager.setChanged(true);
      }
    }
  }

  /**
   * This runs only for exactly one selected item of type 1. The fields are filled only when
   * countItems returns true; otherwise the dialog shows its defaults.
   */
  private void showStatistics() {
    WebsitePropertiesDialog dialog;
    FileNode item = null;
    Vector items = getSelectedItems();
    if (items.size() == 0) {
      return;
    }
    // create the dialog object
    boolean multiSelect = items.size() > 1;
    if (multiSelect) {
      // this option cannot be selected for multiple items
      return;
    }

    dialog = new WebsitePropertiesDialog(window, true);
    item = (FileNode) items.get(0);
    if (item == null) {
      return;
    }
    // make sure this is a project root node
    if (item.type != 1) {
      // this item isn't the root node
      return;
    }
    // initialize the dialog fields
    MathUtils foundMath = new MathUtils();
    // Each MathUtils supplies an intHolder that countItems writes its count into.
    MathUtils downloadedMath = new MathUtils();
    MathUtils sizeMath = new MathUtils();
    MathUtils filteredMath = new MathUtils();
    MathUtils errorMath = new MathUtils();
    // countItems fills the five holders in argument order: found, downloaded, size, filtered,
    // errors.
    if (manager.countItems(foundMath.intHolder, downloadedMath.intHolder, sizeMath.intHolder, filteredMath.intHolder, errorMath.intHolder)) {
      dialog.title = item.getName();
      dialog.url = manager.options.getStartUrl(0);
      dialog.foundLinks = Integer.toString(foundMath.intHolder.value);
      dialog.downloadedLinks = Integer.toString(downloadedMath.intHolder.value);
      dialog.errors = Integer.toString(errorMath.intHolder.value);
      dialog.filteredLinks = Integer.toString(filteredMath.intHolder.value);
      // The size total comes from an int holder and goes through the same formatter as the
      // single-item properties.
      dialog.totalSize = Project.formatSize(sizeMath.intHolder.value, false);
    }
    // populate the dialog
    dialog.populate(false);
    // activate the dialog
    dialog.show();
  }

  /**
   * Builds the popup once, with separators splitting download control, filter and selection,
   * refresh and delete, and Properties. Icons are attached only when getOsType() is not 1. Every
   * action except Properties is relayed to MainFrame; Properties calls editProperties on this
   * tree. Enabled and checked states are set later by updateMenuState.
   */
  private void buildPopupMenu() {
    // create the popup menu object
    popupMenu = new JPopupMenu();
    // 'Start Download...'
    startItem = new JMenuItem("Start Download");
    if (WCClass.getOsType() != 1) {
      startItem.setIcon(new ImageIcon(WCClass.getImageResource("toolbar/start.gif")));
    }
    startItem.addActionListener(new ActionListener() {
      private final ContentTree tree = ContentTree.this;
      public final void actionPerformed(ActionEvent event) {
        tree.startDownload(event);
      }
    });
    popupMenu.add(startItem);
    // 'Stop Download...'
    stopItem = new JMenuItem("Stop Download");
    if (WCClass.getOsType() != 1) {
      stopItem.setIcon(new ImageIcon(WCClass.getImageResource("toolbar/stop.gif")));
    }
    stopItem.addActionListener(new ActionListener() {
      private final ContentTree tree = ContentTree.this;
      public final void actionPerformed(ActionEvent event) {
        tree.stopDownload(event);
      }
    });
    popupMenu.add(stopItem);
    popupMenu.addSeparator();
    // 'Add URL Filter ...'
    addFilterItem = new JMenuItem("Add URL Filter...");
    if (WCClass.getOsType() != 1) {
      addFilterItem.setIcon(new ImageIcon(WCClass.getImageResource("toolbar/empty.gif")));
    }
    addFilterItem.addActionListener(new ActionListener() {
      private final ContentTree tree = ContentTree.this;
      public final void actionPerformed(ActionEvent event) {
        tree.addUrlFilter(event);
      }
    });
    popupMenu.add(addFilterItem);
    // 'Select' link for downloading
    selectItem = new JCheckBoxMenuItem("Select for next download");
    // Its checked state is set in updateMenuState from the first selected item's low bits;
    // toggling it only relays to MainFrame.
    if (WCClass.getOsType() != 1) {
      selectItem.setIcon(new ImageIcon(WCClass.getImageResource("toolbar/empty.gif")));
    }
    selectItem.addActionListener(new ActionListener() {
      private final ContentTree tree = ContentTree.this;
      public final void actionPerformed(ActionEvent event) {
        tree.toggleSelection(event);
      }
    });
    popupMenu.add(selectItem);
    popupMenu.addSeparator();
    // Refresh
    refreshItem = new JMenuItem("Refresh Contents Tree");
    if (WCClass.getOsType() != 1) {
      refreshItem.setIcon(new ImageIcon(WCClass.getImageResource("toolbar/empty.gif")));
    }
    refreshItem.addActionListener(new ActionListener() {
      private final ContentTree tree = ContentTree.this;
      public final void actionPerformed(ActionEvent event) {
        tree.refreshContents();
      }
    });
    popupMenu.add(refreshItem);
    // Delete
    deleteItem = new JMenuItem("Delete Contents Tree");
    if (WCClass.getOsType() != 1) {
      deleteItem.setIcon(new ImageIcon(WCClass.getImageResource("toolbar/empty.gif")));
    }
    deleteItem.addActionListener(new ActionListener() {
      private final ContentTree tree = ContentTree.this;
      public final void actionPerformed(ActionEvent event) {
        tree.deleteContents();
      }
    });
    popupMenu.add(deleteItem);
    popupMenu.addSeparator();
    // 'Properties'...
    propertiesItem = new JMenuItem("Properties...");
    if (WCClass.getOsType() != 1) {
      propertiesItem.setIcon(new ImageIcon(WCClass.getImageResource("toolbar/tree/properties.gif")));
    }
    propertiesItem.addActionListener(new ActionListener() {
      private final ContentTree tree = ContentTree.this;
      public final void actionPerformed(ActionEvent event) {
        tree.showProperties();
      }
    });
    popupMenu.add(propertiesItem);
  }

  /**
   * Recomputes item states before each popup. With no manager or no loaded project, fieldsChanged
   * is true and every item is disabled; each && stops there, so manager is never dereferenced.
   * Otherwise, hasNonRoot is true when any selected item is not type 1, and item is the first
   * selected FileNode. Refresh and Delete need only a loaded project. Example: a single selected
   * link with low bits 1 while idle enables Start, the filter, Select and Properties and checks
   * Select; a second selected item leaves Select enabled but unchecked.
   */
  private void updateMenuState() {
    boolean fieldsChanged = false;
    boolean hasNonRoot = false;
    FileNode item = null;
    // Counts selected paths, which can include the placeholder root that getSelectedItems leaves
    // out.
    boolean multiSelect = getSelectionCount() > 1;
    // enable/disable the various menu items
    if ((manager != null) && manager.isLoaded()) {
      Vector items = getSelectedItems();
      for (int i = 0; i < items.size(); i++) {
        item = (FileNode) items.get(i);
        // The loop stops at the first non-root item; item is then reset to the first selected item
        // below.
        if (item.type != 1) {
          hasNonRoot = true;
          break;
        }
      }
      if (items.size() > 0) {
        item = (FileNode) items.get(0);
      } else {
        item = null;
      }

    } else {
      fieldsChanged = true;
    }
    // 'Start Download...'
    startItem.setEnabled((! fieldsChanged) && !manager.isRunning());
    // 'Stop Download...'
    stopItem.setEnabled(! fieldsChanged && manager.isRunning());
    // 'Add URL Filter...'
    addFilterItem.setEnabled(! fieldsChanged && (item != null) && hasNonRoot);
    // 'Select for next download'
    selectItem.setEnabled(! fieldsChanged && (item != null) && hasNonRoot && !manager.isRunning());
    // Checked only for a single selection, and it reflects that first item's low bits.
    selectItem.setSelected(! fieldsChanged && (item != null) && hasNonRoot && !multiSelect && (item.getLowBits() == 1));
    // Refresh, Delete
    refreshItem.setEnabled(!fieldsChanged);
    deleteItem.setEnabled(!fieldsChanged);
    // 'Properties...'
    propertiesItem.setEnabled(! fieldsChanged && (item != null));
  }

  /**
   * Only a count of exactly 2 opens the item; the event is then consumed so later listeners can
   * tell it was handled.
   */
  private void handleDoubleClick(MouseEvent event) {
    if (event.getClickCount() == 2) {
      // Open File or Link
      openSelected();
      event.consume();
    }
  }

  private void handleKeyPress(KeyEvent event) {
    if (event.getKeyCode() == KeyEvent.VK_ENTER) {  
      // "Enter" key - open selected item
      openSelected();
    }
  }

  private static boolean isPopupTrigger(MouseEvent event) {
    return event.isPopupTrigger();
  }

  private void showPopupMenu(MouseEvent event) {
    // update the popup menu and raise it
    updateMenuState();
    // Menu states are refreshed first so they match the current selection and download state; the
    // coordinates are relative to this tree.
    popupMenu.show(this, event.getX(), event.getY());          
  }

  /**
   * Uses the lead selection path only. A root item opens its first child instead, and nothing
   * happens for the placeholder root or for a root with no children. The local path wins when it
   * is non-empty, otherwise the URL is used; for example, localPath "" opens item.url.
   */
  private void openSelected() {
    TreePath path = getSelectionPath();
    if (path == null) {
      return;
    }
    DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
    if (node == null) {
      return;
    }
    TreeNodeData userData = (TreeNodeData) node.getUserObject();
    if (userData == null) {
      return;
    }
    if (userData.item == null) {
      // nothing selected
      return;
    }

    // check if we have a valid local file path
    FileNode item = userData.item;
    if (item.type == 1) {
      // skip top-level anchor
      item = item.firstChild;
    }
    if (item == null) {
      return;
    }
    // localPath must not be null, since its length is read directly.
    String fileName = (item.localPath.length() != 0) ? item.localPath : item.url;
    WCClass.openLocation(fileName);
  }

  /**
   * These menu handlers ignore their event and call the matching MainFrame method.
   */
  public final void startDownload(ActionEvent event) {
    // relay the call to the actual owner
    window.startDownload();
  }

  public final void stopDownload(ActionEvent event) {
    // relay the call to the actual owner
    window.stopDownload();
  }

  public final void addUrlFilter(ActionEvent event) {
    // relay the call to the actual owner
    window.addUrlFilter();
  }

  public final void toggleSelection(ActionEvent event) {
    // relay the call to the actual owner
    window.toggleSelection();
  }

  public final void refreshContents() {
    // relay the call to the actual owner
    window.refreshContents();
  }

  public final void deleteContents() {
    // relay the call to the actual owner
    window.deleteContents();
  }

  /**
   * Properties is handled by this tree rather than by MainFrame.
   */
  public final void showProperties() {
    editProperties();
  }

  /**
   * Returns the FileNode of each selected path in selection order, skipping nodes whose data or
   * item is null, so the placeholder root adds nothing. With no selection the Vector is empty, not
   * null.
   */
  public final Vector getSelectedItems() {
    TreeNodeData userData = null;
    FileNode item = null;
    Vector items = new Vector();

    TreePath[] paths = getSelectionPaths();
    if (paths != null) {
      for (int i = 0; i < paths.length; i++) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) paths[i].getLastPathComponent();
        if (node != null) {
          userData = (TreeNodeData) node.getUserObject();
        }
        if ((userData != null) && ((item = userData.item) != null)) {
          items.add(item);
        }
      } 
    }
    return items;
  }

  /**
   * Static helpers that the anonymous listeners call with their captured tree; each one forwards
   * to an instance method.
   */
  static boolean checkPopupTrigger(ContentTree tree, MouseEvent event) {
    return isPopupTrigger(event);
  }

  static void handlePopup(ContentTree tree, MouseEvent event) {
    // show the tree's popup menu
    tree.showPopupMenu(event);
  }

  static void handleClick(ContentTree tree, MouseEvent event) {
    // check for double clicks
    tree.handleDoubleClick(event);
  }

  static void handleKey(ContentTree tree, KeyEvent event) {
    // check for "enter" key and open selected file
    tree.handleKeyPress(event);
  }
}
