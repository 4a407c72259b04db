/*
 * Holds a Swing node's label and FileNode; JTree shows the label via toString.
 */
package velnobex;

public final class TreeNodeData {
  public String text;
  public FileNode item;

  public TreeNodeData(ContentTree tree, String text, FileNode item) {
    this.text = text;
    this.item = item;
  }

  public final String toString() {
    return text;
  }
}
