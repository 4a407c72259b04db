/*
 * File chooser filter that accepts directories and files whose lowercased extension was registered
 * with addExtension. getDescription builds the label shown in the chooser from the description and
 * the registered extensions, and caches it. addExtension and setDescription clear the cache so the
 * next call rebuilds it.
 */
package velnobex;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.filechooser.FileFilter;

public final class ExtensionFileFilter extends FileFilter {
    /**
     * Only key presence matters; the stored value is the filter itself.
     */
    private Hashtable extensions = null;
    private String description = null;
    private String cachedDescription = null;
    private boolean descriptionOnly = true;

    public ExtensionFileFilter() {
        extensions = new Hashtable();
    }

    public final boolean accept(File file) {
        if (file != null) {
            if (file.isDirectory()) {
                // Directories are always accepted so the user can navigate into them.
                return true;
            }

            String extension;
            if ( (extension = getExtension(file)) != null &&
                extensions.get(getExtension(file)) !=
                null) {
                return true;
            }

        }

        return false;
    }

    private static String getExtension(File file) {
        if (file != null) {
            String name = file.getName();
            int dot;
            // The last dot must be neither the first nor the final character, so "Photo.JPG" gives
            // "jpg", while ".profile" and "name." give null.
            if ( (dot = name.lastIndexOf('.')) > 0 && dot < name.length() - 1) {
                return name.substring(dot + 1).toLowerCase();
            }
        }

        return null;
    }

    public final void addExtension(String extension) {
        if (extensions == null) {
            extensions = new Hashtable(5);
        }

        extensions.put(extension.toLowerCase(), this);
        cachedDescription = null;
    }

    public final String getDescription() {
        if (cachedDescription == null) {
            if (description == null || descriptionOnly) {
                // With description "Text" and only "txt" registered, the result is "Text (.txt)";
                // further extensions follow in Hashtable order, which need not match insertion
                // order.
                cachedDescription = description == null ? "(" :new StringBuffer().append(description).append(" (").toString();
                Enumeration keys;
                if ( (keys = extensions.keys()) != null) {
                    cachedDescription += ".";
                    cachedDescription += (String) keys.nextElement();

                    while (keys.hasMoreElements()) {
                        cachedDescription =new StringBuffer().append(cachedDescription).append(", ").append( (String) keys.nextElement()).toString();
                    }
                }

                cachedDescription =new StringBuffer().append(cachedDescription).append(")").toString();
            }
            else {
                cachedDescription = description;
            }
        }

        return cachedDescription;
    }

    public final void setDescription(String description) {
        this.description = description;
        cachedDescription = null;
    }
}
