package velnobex;

import java.io.File;

/**
 * Path and URL helper routines.
 */
public final class PathUtils {
	//	object-specific separator redefines default system separator. 
	protected String	separator = new String(File.separator);
	protected char		separatorChar = File.separatorChar;
	protected char		altSeparatorChar = (separatorChar == '\\')
										? '/' 
										: '\\';
	protected char		forwardSlash = '/';
	protected	char	backSlash = '\\';

	/**
	 *	matches a directory.  True if both names are equal ignoring case, or
	 *	if child contains parent and ends with parent followed by a single
	 *	separator.
	 */
	public final boolean matchesDirectory(String child, String parent) {
		if (child.compareToIgnoreCase(parent) == 0)
			return true;
		int index;
		if ((index = indexOfText(child, parent)) != -1) {
			int endIndex = index + parent.length();
			if (endIndex >= child.length())
				return false;
			if (child.charAt(endIndex) == '\\' || child.charAt(endIndex) == '/') {
				if (endIndex + 1 == child.length())
					return true;
				return false;
			}
			else
				return false;
		} else 
			return false;
	}

	/**
	 *	Tests for "common" prefixes (http, https, ftp, or file as scheme)
	 *	to see if it indicates an absolute URL.  ftp and file prefixes must
	 *	use the URL form using a "//" delimiter.
	 */
	public final boolean isAbsoluteUrl(String s) {
		if (   indexOfIgnoreCase(s, "http://") == -1
			&& indexOfIgnoreCase(s, "https://") == -1
			&& indexOfIgnoreCase(s, "ftp://") == -1
			&& indexOfIgnoreCase(s, "file://") == -1
			) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 	Turns a path into a URL: a path with a drive letter gets "file://"
	 *	(with the ':' written as '|'), anything else gets "http://".
	 */
	public static String toFileUrl(String path) {
		String fileUrl;
		//	If it starts with "c:" then use "file://", otherwise, use "http://".
		if (path.length() >= 2 && path.charAt(1) == ':') {
			StringBuffer buf = new StringBuffer(path);
			buf.setCharAt(1, '|');
			fileUrl =  new StringBuffer()
					.append("file://").append(buf.toString()).toString();
		} else {
			fileUrl =  new StringBuffer()
					.append("http://").append(path).toString();
		}
		return fileUrl;
	}

	/**
	 *	Locates the index in s of the first separator after any URL scheme,
	 *	i.e. the end of the host part.
	 */
	private int indexOfPathStart(String s) {
		//	get path start, ignoring any URL prefix.
		String ss = stripScheme(s);
		int index;
		if ((index = MathUtils.max(ss.indexOf('\\'), ss.indexOf('/'))) == -1) {
			if (ss != s) {
				index = ss.length() - 1;
			}
		}
		return index + s.indexOf(ss);
	}

	/**
	 *	strip off any URL-prefix from the path.
	 */
	public final String stripScheme(String oldPath) {
		String strippedPath = null;
		strippedPath = oldPath;
		if (indexOfIgnoreCase(oldPath, "http://") == 0) {
			strippedPath  = strippedPath.substring("http://".length(), strippedPath.length());
		} else if (indexOfIgnoreCase(strippedPath, "https://") == 0) {
			strippedPath  = strippedPath.substring("https://".length(), strippedPath.length());
		} else if (indexOfIgnoreCase(strippedPath, "ftp://") == 0) {
			strippedPath  = strippedPath.substring("ftp://".length(), strippedPath.length());
		} else if (indexOfIgnoreCase(strippedPath, "file://") == 0) {
			strippedPath  = strippedPath.substring("file://".length(), strippedPath.length());
			//	handle file://c|/directory/anything.  File drive needs to be translated
			//	back to a : from the | as in "c:".
			if (strippedPath.length() >= 2 && strippedPath.charAt(1) == '|') {
				StringBuffer buf = new StringBuffer(strippedPath);
				buf.setCharAt(1, ':');
				strippedPath = buf.toString();
			}
		}
		return strippedPath;
	}

	/**
	 * 	return the directory part of the URL or file path without a
	 *	trailing 'filename'
	 *
	 */
	public final String getDirectoryUrl(String oldPath) {
		String dirUrl = null;
		int index = -1;
		//	Ignore the query after the URL in searching for the last file name.
		int qIndex = oldPath.lastIndexOf('?');
		int hIndex = oldPath.lastIndexOf('^');
		if (qIndex != -1 && hIndex != -1) {
			index = MathUtils.min(qIndex, hIndex);
		} else {
			index = MathUtils.max(qIndex, hIndex);
		}
		String parsePath;
		if (index != -1) {
			parsePath = oldPath.substring(0, index);
			index = MathUtils.max(parsePath.lastIndexOf('\\'), parsePath.lastIndexOf('/'));
			if (index != -1) {
				parsePath = parsePath.substring(0, index + 1);
			}
		} else {
			parsePath = oldPath;
		}
		//	The directory part is everything up to last '/' or '\\' IF
		//	that directory slash comes after the host part.
		int backIndex = parsePath.lastIndexOf('\\');
		int slashIndex = parsePath.lastIndexOf('/');
		int prefixIndex = indexOfPathStart(parsePath);
		if (backIndex < prefixIndex)
			backIndex = -1;
		if (slashIndex < prefixIndex)
			slashIndex = -1;
		
		if (backIndex == -1 && slashIndex == -1) {
			//	There are no separators in this path, so we return all, whether
			//	we have a file name or not.
			 dirUrl = parsePath;
		} else {
			dirUrl = parsePath.substring(0, MathUtils.max(backIndex, slashIndex) + 1);
		}
		//	Add trailing '/' if one doesn't exist on a path that isn't the empty string.
		if (dirUrl.length() != 0) {
			char chLastCh = dirUrl.charAt(dirUrl.length() - 1);
			if (chLastCh != '\\' && chLastCh != '/') {
				dirUrl = new StringBuffer().append(dirUrl).append("/").toString();
			}
		}
		//	Ensure this is a URL.
		if (! isAbsoluteUrl(dirUrl)) {
			dirUrl = toFileUrl(dirUrl);
		}
		return dirUrl;
	}
	
	/**
	 *	Builds the local file path for a remote URL or path, relative to the
	 *	project's start URL and current file.  Directory paths get the
	 *	default page name appended; the result is normalized and sanitized.
	 *	If <code>trailingSlash</code> is set, the (possibly slash-extended)
	 *	path is stored in <code>resultHolder</code>.
	 */
	public final String buildLocalPath(
			String path, boolean trailingSlash, boolean useDefaultMode,
			Project project, StringHolder resultHolder) {
		String localPath = null;
		int lastPathIndex = path.lastIndexOf('\\');
		int lastUrlIndex = path.lastIndexOf('/');
		String defaultPage = (useDefaultMode)
						   ? project.options.getDefaultPage()
						   : "default.";
		if (lastPathIndex == -1 && lastUrlIndex == -1) {
			// No separators: save the default page in the start directory
			localPath = new StringBuffer()
							.append(project.startUrl)
							.append(defaultPage).toString();
		} else if (path.equals(project.currentFile)) {
			if (project.options.minDepth == 0 || project.options.minDepth == 2) {
				localPath = new StringBuffer()
								.append(project.startUrl)
								.append(defaultPage).toString();
			} else {
				String absoluteUrl = stripScheme(path);
				localPath = new StringBuffer()
								.append(project.startUrl)
								.append(absoluteUrl).append(defaultPage).toString();				
			}
		} else if (   project.currentFile.compareTo(new StringBuffer().append(path).append("/").toString()) == 0
		  		   || project.currentFile.compareTo(new StringBuffer().append(path).append("\\").toString()) == 0) {
			//	This is the directory of the current file.
			if (trailingSlash) {
				//	Add a trailing slash, so the path is interpreted as
				//	a directory rather than a file name. 
				path = new StringBuffer().append(path).append("/").toString();
			}
			if (project.options.minDepth == 0 || project.options.minDepth == 2) {
				localPath = new StringBuffer()
								.append(project.startUrl)
								.append(defaultPage).toString();
			} else {
				String absoluteUrl = stripScheme(path);
				localPath = new StringBuffer()
									.append(project.startUrl).append(absoluteUrl)
									.append(defaultPage).toString();
			}
		} else if (comparePaths(path, project.currentFile) == 0) {
			//	The path lies within the current file's path:
			//	remove prefix and prepend local start.
			if (project.options.minDepth == 0 || project.options.minDepth == 2) {
				String strippedPath = path.substring(project.currentFile.length(), path.length());
				if (project.options.minDepth == 2) {
					strippedPath = replaceSeparators(strippedPath, '_');
				}
				localPath = new StringBuffer()
								.append(project.startUrl).append(strippedPath)
								.toString();
			} else {
				String absoluteUrl = stripScheme(path);
				localPath = new StringBuffer().append(project.startUrl).append(absoluteUrl).toString();
			}
		} else if (comparePaths(project.currentFile, path) == 0) {
			//	The target path is a parent of the current file.  It is saved
			//	as "Upper" followed by the number of levels between them.
			String strippedPath = null;
			if (project.options.minDepth == 0 || project.options.minDepth == 2) {
				strippedPath = project.currentFile.substring(path.length(), project.currentFile.length());
				char ch;
				if ((ch = strippedPath.charAt(0)) != '\\' && ch != '/') {
					strippedPath = new StringBuffer().append("/").append(strippedPath).toString();
				}			
				if ((ch = strippedPath.charAt(strippedPath.length() - 1)) == '\\' || ch == '/') {
					strippedPath = strippedPath.substring(0, strippedPath.length() - 1);
				}			
				//	Count the # of segments in the remote path that is being stripped.
				int pathElementCount = 0;
				int offset = 0;
				int sepIndex = -1;
				while ((sepIndex = strippedPath.indexOf('/', offset)) != -1
						|| (sepIndex = strippedPath.indexOf('\\', offset)) != -1) {
					if (sepIndex != -1 && sepIndex != -1) {
						offset = MathUtils.min(sepIndex, sepIndex);
					} else {
						offset = (sepIndex != -1) ? sepIndex : sepIndex;
					}
					offset = offset + 1;	//	advance past \ or /
					pathElementCount++;
				}
				String localFileName = new StringBuffer().append("Upper").append(pathElementCount).toString();
				if (project.options.minDepth == 2) {
					localFileName = replaceSeparators(localFileName, '_');
				}
				
				localPath = new StringBuffer().append(project.startUrl).append(localFileName).toString();
			} else {
				String absoluteUrl = stripScheme(path);
				localPath = new StringBuffer().append(project.startUrl).append(absoluteUrl).toString();
			}
		} else {
			//	This path neither matches nor contains the current directory.
			int delimIndex = stripScheme(path).lastIndexOf('\\');
			int urlIndex = stripScheme(path).lastIndexOf('/');
			int periodIndex;
			if ((periodIndex = path.lastIndexOf('.')) != -1 
					&& periodIndex >= MathUtils.max(delimIndex, urlIndex)
					&& (delimIndex != -1 || urlIndex != -1)) {
				// A path to a file: use the file name as saved.
				String strippedPath = stripScheme(path);
				if (project.options.minDepth == 2) {
					strippedPath = replaceSeparators(strippedPath, '_');
				}
				localPath = new StringBuffer().append(project.startUrl).append(strippedPath).toString();
			} else {
				char ch = path.charAt(path.length() - 1);
				String strippedPath = stripScheme(path);
				if (project.options.minDepth == 2) {
					strippedPath = replaceSeparators(strippedPath, '_');
				}			
				if (ch != '\\' && ch != '/') {
					if (project.options.minDepth == 0 || project.options.minDepth == 1) {
						//	Preserve directory structure and save page as a trailing /default page
						localPath = new StringBuffer().append(project.startUrl).append(strippedPath)
									.append("/").append(defaultPage).toString();
					} else {
						localPath = new StringBuffer().append(project.startUrl).append(strippedPath)
									.append("_").append(defaultPage).toString();
					}
					if (trailingSlash) {						
						path = new StringBuffer().append(path).append("/").toString();
					}
				} else {
					localPath = new StringBuffer().append(project.startUrl).append(strippedPath).append(defaultPage).toString();
				}
			}
		}
		localPath = normalizeSeparators(localPath, true);
		localPath = appendDefaultName(localPath, useDefaultMode, project);
		localPath = replaceDotSegments(localPath, project);
		localPath = appendHtmExtension(localPath, useDefaultMode, project);
		localPath = truncatePath(localPath, project);
		if (trailingSlash) {
			resultHolder.value = path;
		}
		return localPath;
	}
	
	/**
	 *	Resolves a link path against the current directory and current
	 *	file, returning a full path with forward slashes and spaces
	 *	encoded as %20.  An empty path or "#" returns the current directory.
	 */
	public final String resolveRelativePath(	String path, 
									String currentDir,
									String currentFile,
									Project project) {
		//	path can be:
		//		\filename.ext	or
		//		/filename.ext	or
		//		..\nextlevel\filename.ext or
		//		.\filename.ext or
		//		filename.ext
		if (path.length() == 0 || path.equals("#"))
			return currentDir;
		else {
			int delimIndex = (path = stripProtocol(path)).lastIndexOf('\\');
			int urlIndex = path.lastIndexOf('/');
			if (delimIndex == -1 && urlIndex == -1) {
				//	No separators: append to currentDir.
				path = new StringBuffer().append(currentDir).append(path).toString();
			} else if ((path.charAt(0) == '/' || path.charAt(0) == '\\') 
					   && indexOfIgnoreCase(path, "//") != 0
					   && indexOfIgnoreCase(path, "\\\\") != 0) {
				//	Leading single slash: connect to the host part of currentDir.
				String hostPart = getHostPart(currentDir);
				path = new StringBuffer().append(hostPart).append(path).toString();
			} else {
				int index;
				if ((index = indexOfIgnoreCase(path, "..\\")) == 0 
						|| indexOfIgnoreCase(path, "../") == 0) {
					String dots = index == 0 ? "..\\" : "../";
					//	Count # of leading ".."s
					int numLevels = 0;
					int offset = 0;
					while ((index = path.indexOf(dots, offset)) != -1) {
						offset = index + dots.length();	//	move past /..\
						numLevels++;
					}
					String drivePath = path.substring(offset);
					String newPath = currentDir;
					int pathStart = indexOfPathStart(newPath);
					char ch = currentDir.charAt(newPath.length() - 1);
					if (ch == '\\' || ch == '/')
						newPath = newPath.substring(0, newPath.length() - 1);
					for (int j = 0; j < numLevels; j++) {
						//	go up prev dir
						delimIndex = newPath.lastIndexOf('\\');
						urlIndex = newPath.lastIndexOf('/');
						if (delimIndex == -1 && urlIndex == -1
								|| MathUtils.max(delimIndex, urlIndex) < pathStart) {
							//	Don't go up past the host part.
							break;
						} else {
							// parse up a level
							newPath = newPath.substring(0, MathUtils.max(delimIndex, urlIndex));
						}
					}
					newPath = new StringBuffer().append(newPath).append("/").toString();
					path = new StringBuffer().append(newPath).append(drivePath).toString();
				} else if ((index = indexOfIgnoreCase(path, ".\\")) == 0
						|| indexOfIgnoreCase(path, "./") == 0) {
					int nextIndex = (index == 0) ? 2 : 2;
					String newPath = path.substring(nextIndex);
					path = new StringBuffer().append(currentDir).append(newPath).toString();
				} else if (hasUrlPrefix(path)) {
					int pathEndIndex = indexOfPathStart(path);
					int period = path.indexOf('.');
					if (!hasUrlPrefix(path) 
							&& (period == -1 || period > pathEndIndex)) {
						path = new StringBuffer().append(currentDir).append(path).toString();
					}
				} else if (isUncPath(path)) {
					//	Path starts with \\ or //: use the scheme of currentDir.
					String protocol = getSchemePrefix(currentDir);
					String newPath = path.substring("\\\\".length()); 
					path = new StringBuffer().append(protocol).append(newPath).toString();
				} else {
					//	Simply append it to the current directory.
					path = new StringBuffer().append(currentDir).append(path).toString();
				} 
			}
		}
		//	A '#' at the start or right after a separator either gets the
		//	current file name inserted before it, or the separator removed
		//	when the preceding segment already names a file.
		int hashIndex;
		if ((hashIndex = path.indexOf('#')) != -1
				&& (hashIndex == 0 || path.charAt(hashIndex - 1) == '\\' || path.charAt(hashIndex - 1) == '/')) {
			boolean addSuffix = false;
			if (hashIndex == 0) {
				addSuffix = true;
			} else {
				String dirPart = path.substring(0, hashIndex - 1);
				int htmIndex;
				if ((htmIndex = MathUtils.max(dirPart.lastIndexOf('/'),
											  dirPart.lastIndexOf('\\'))) != -1
						&& dirPart.indexOf('.', htmIndex) != -1) {
					addSuffix = false;
				} else {
					addSuffix = true;
				}
			}
			if (addSuffix) {
				int nameIndex;
				if ((nameIndex = MathUtils.max(	currentFile.lastIndexOf('/'),
												currentFile.lastIndexOf('\\'))) != -1) {
					StringBuffer buf = new StringBuffer(path);
					buf.insert(hashIndex, currentFile.substring(nameIndex + 1));
					path = buf.toString();
				}
			} else {
				StringBuffer buf = new StringBuffer(path);
				buf.delete(hashIndex - 1, hashIndex);
				path = buf.toString();
			}
		}
		//	normalize separators
		path = normalizeSeparators(path, false);
		path = encodeSpaces(path);
		return path;
	}

	/**
	 *	Count the levels between the directory of oldPath and currentDir.
	 *	Positive if oldPath is deeper, negative if it is shallower or on a
	 *	diverging branch of the same host; -(1 << 30) or less if a host is
	 *	missing or the hosts differ.
	 */
	public final int countLevelsBetween(String oldPath, String currentDir) {
		int levelDelta = 0;
		String dirPart = getDirectoryUrl(oldPath);
		//	If this new child page is in a deeper directory, count the
		//	separators after currentDir.
		if (indexOfIgnoreCase(dirPart, currentDir) == 0) {
			String strippedPath = dirPart.substring(currentDir.length());
			int pathElementCount = 0;
			int oldIndex = 0;
			int index = -1;
			while ((index = strippedPath.indexOf('/', oldIndex)) != -1
					|| (index = strippedPath.indexOf('\\', oldIndex)) != -1) {
				if (index != -1 && index != -1) {
					oldIndex = MathUtils.min(index, index);
				} else {
					oldIndex = (index != -1) ? index : index;
				}
				oldIndex = oldIndex + 1;	//	advance past \ or /
				pathElementCount++;
			}
			levelDelta += pathElementCount;	//	count the extra levels
		} 
		//	Do the same thing if the currentDir is longer than the dirPart.
		else if (indexOfIgnoreCase(currentDir, dirPart) == 0) {
			String strippedPath = currentDir.substring(dirPart.length());
			int pathElementCount = 0;
			int oldIndex = 0;
			int index = -1;
			while ((index = strippedPath.indexOf('/', oldIndex)) != -1
					|| (index = strippedPath.indexOf('\\', oldIndex)) != -1) {
				if (index != -1 && index != -1) {
					oldIndex = MathUtils.min(index, index);
				} else {
					oldIndex = (index != -1) ? index : index;
				}
				oldIndex = oldIndex + 1;	//	advance past \ or /
				pathElementCount++;
			}
			levelDelta -= pathElementCount;	//	count the extra levels
		}
		else {
			String host_old = getHostPart(dirPart);
			String host_cur = getHostPart(currentDir);
			if (host_old.length() == 0 || host_cur.length() == 0) {
				levelDelta = -(1 << 30);
			} else if (host_old.compareToIgnoreCase(host_cur) != 0) {
				//	Different hosts: count the separators after the host part.
				String strippedPath = dirPart.substring(indexOfPathStart(dirPart) + 1);
				int pathElementCount = 0;
				int oldIndex = 0;
				int index;
				while ((index = MathUtils.max(strippedPath.indexOf('\\', oldIndex), strippedPath.indexOf('/', oldIndex))) != -1) {
					oldIndex = index + 1;
					pathElementCount++;
				}
				levelDelta = -(1 << 30) - pathElementCount;
			} else {
				String dest_tail = dirPart.substring(host_old.length());
				String home_tail = currentDir.substring(host_cur.length());
				//	Skip the path segments both tails have in common.
				int dest_prev = 0, home_prev = 0;
				int dest_next = 0, home_next = 0;
				int dest_i, home_i;
				while ((dest_i = MathUtils.max(dest_tail.indexOf("/", dest_next), dest_tail.indexOf("/", dest_next))) != -1) {
					dest_i++;	//  move past leading slash
					if ((dest_next = MathUtils.max(dest_tail.indexOf("/", dest_i), dest_tail.indexOf("/", dest_i))) == -1) {
						break;	//	avoid mismatches on a filename.
					}
					String dest_segment = dest_tail.substring(dest_i, dest_next);
					if ((home_i = MathUtils.max(home_tail.indexOf("/", home_next), home_tail.indexOf("/", home_next))) == -1) {
						break;
					}
					home_i++;	//  move past leading slash
					if ((home_next = MathUtils.max(home_tail.indexOf("/", home_i), home_tail.indexOf("/", home_i))) == -1
							|| dest_segment.compareToIgnoreCase(home_tail.substring(home_i, home_next)) != 0) {
						break;
					}
					dest_prev = dest_next;
					home_prev = home_next;
				}
				//	Remove the common prefix elements, if any, from the working copies
				if (dest_prev != 0 && home_prev != 0) {
					dest_tail = dest_tail.substring(dest_prev);
					home_tail = home_tail.substring(home_prev);
				}
				//	Count the remaining elements in both tails
				int remainingLevels = 0;
				dest_i = MathUtils.max(dest_tail.indexOf("/", 0), dest_tail.indexOf("/", 0));
				while (dest_i != -1) {
					dest_i++;	//  move past leading slash
					if ((dest_next = MathUtils.max(dest_tail.indexOf("/", dest_i), dest_tail.indexOf("/", dest_i))) != -1) {
						dest_i = MathUtils.max(dest_tail.indexOf("/", dest_next), dest_tail.indexOf("/", dest_next));
					} else {
						dest_i = -1;	//	Last element on name.
					}
					if (dest_i != -1) {
						remainingLevels++;
					}
				}
				home_i = MathUtils.max(home_tail.indexOf("/", 0), home_tail.indexOf("/", 0));
				while (home_i != -1) {
					home_i++;	//  move past leading slash
					if ((home_next = MathUtils.max(home_tail.indexOf("/", home_i), home_tail.indexOf("/", home_i))) != -1) {
						home_i = MathUtils.max(home_tail.indexOf("/", home_next), home_tail.indexOf("/", home_next));
					} else {
						home_i = -1;	//	Last element on name.
					}
					if (home_i != -1) {
						remainingLevels++;
					}
				}
				levelDelta = 0 - remainingLevels;
			}
		}
		return levelDelta;
	}

	/**
	 *	Computes the limit for a destination node from the source node;
	 *	shouldCount adds one level.
	 */
	public static int rankCandidate(FileNode src, FileNode dest, boolean shouldCount) {
		int delta;
		if (src.priority <= -1 << 30) {
			delta = (shouldCount) ? 1 + src.limit : src.limit;
		} else if (dest.priority <= -1 << 30) {
			delta = 0;
		} else if (src.limit != Integer.MAX_VALUE) {
			delta = (shouldCount) ? 1 + src.limit : src.limit;
		} else {
			delta = 0;
		}
		return delta;
	}

	/**
	 *	return the parent for a file name with the last filesep stripped
	 *	off, or "" if there is no separator.
	 */
	public static String getParentPath(String childPath) {
		int slash = childPath.lastIndexOf('/');
		int backslash = childPath.lastIndexOf('\\');
		String parentName = null;
		if (slash == -1 && backslash == -1) {
			parentName = "";
		} else {
			parentName = childPath.substring(0, MathUtils.max(backslash, slash));
		}
		return parentName;
	}

	/**
	 * Determines whether the node can be processed.  Modes 4 and 8 accept
	 * every node; otherwise duplicates in preview, the rules, the attribute
	 * mask, the host of the current file and the priority are checked,
	 * and the node is marked with the reason for a refusal.
	 */
	public final boolean isAccessible(
			FileNode dest,
			Project project
			)
	{
		MathUtils holders = new MathUtils();		
		CrawlSettings options = project.options;
		if (project.getMode() == 4
				|| project.getMode() == 8) 
		{
			return true;
		}
		if (project.isPreview() 
			&& ! options.isAllowDuplicates()
			&& dest.count != 1
		) { 	
			dest.setHighBits(6);
			return false;
		}
		// The rules decide first, if one of them matches.
		if (options . matchesRules(dest.getUrl(), holders.flagHolder)) {
			if (holders.flagHolder.value) 
				dest.setLowBits(2);
			else
				dest.setHighBits(2);
			return holders.flagHolder.value;
		} else if (options.isUseHeaders() && dest.count == 2)
		{
			if ((dest.count & options.attributeMask) != 0
				&& dest.enabled == true)
				return true;
			dest . setHighBits(3);
			return false;
		}
		else {
			if (! options.isSameDomain()) {
				// does the host of the URL match the host of the current file?
				String destDomain = getHostName(dest.getUrl());
				if (destDomain.length() == 0)
					return false;
				String originDomain = getHostName(project.currentFile);
				if (originDomain.length() == 0)
					return false;
				if (! sameHost(destDomain, originDomain)) {
					dest.setHighBits(1);
					return false;
				}
			}
			if (options.isUseAuth() && dest.priority < 0) { 
				dest.setHighBits(7);
				return false;
			}
			if (dest.count==1) {
				if (dest.enabled == false) {
					dest.setHighBits(3);
					return false;
				}
			} else if (((dest.count & options.getAttributeMask()) == 0)
						|| (dest.enabled == false)) {
				dest.setHighBits(3);
				return false;
			}
		}
		return true;
	}

	/**
	 *	Strip any trailing slash from the node's url and rebuild its
	 *	local path.
	 *	@return true iff changed.
	 */
	protected final boolean stripTrailingSlash(FileNode src, Project project) {
		boolean returncode = false;
		MathUtils holders = new MathUtils();
		int lastChar = src.url.length();
		char ch;
		if ((ch = src.url.charAt(lastChar - 1)) == '/' || ch == '\\') {
			returncode = true;
			src.url = src.url.substring(0, lastChar - 1);
			//	Compute and save local path
			src.localPath = buildLocalPath(src.url, false, true, project, holders.textHolder);
		}
		return returncode;
	}

	/**
	 *	Get the file type code from the extension of the url's base name.
	 *	outHeaderHint, if given, is set when the type could not be
	 *	determined from the extension.
	 */
	protected final int getTypeCode(
			String argUrl, 
			boolean isServerMimeUse,
			Project project,
			BoolHolder outHeaderHint) 
	{
		int result;
		String ss = getBaseName(argUrl);
		if (outHeaderHint != null) {
			outHeaderHint.value = true;
		}
		if (ss.length() == 0) {
			if ((argUrl.indexOf('?') == -1) && (argUrl.indexOf('^') == -1)) {
				return 0;
			} else {
				return 1;
			}
		}
		int i  = ss.lastIndexOf('.');
		if (i==-1) {
			return 0; // no '.' character after trailing slash
		} 
		String ext = ss.substring(i+1, ss.length());
		if (outHeaderHint != null) {
			outHeaderHint.value = false;
		}
		CrawlSettings options = project.options;
		if (   (options.matchNames(options.htmlRules, ext, outHeaderHint)))             	result = 1;
		else if (options.matchNames(options.imageRules, ext, outHeaderHint))                	result = 2;
		else if (options.matchNames(options.audioRules, ext, outHeaderHint))                result = 8;
		else if (options.matchNames(options.videoRules, ext, outHeaderHint))                result = 16;
		else if (options.matchNames(options.scriptRules, ext, outHeaderHint))                result = 32;
		else if (options.matchNames(options.documentRules, ext, outHeaderHint))                 result = 128;
		else if (options.matchNames(options.archiveRules, ext, outHeaderHint))              result = 256;
		else if (options.matchNames(options.executableRules, ext, outHeaderHint))                 result = 64;
		else if (isServerMimeUse == false) {
			result = 64;
			if (outHeaderHint != null) {
				outHeaderHint.value = true;
			}
		}
		else result = 0;
		return result;
	}

	/**
	 *	Get the file type for a URL.  If the URL has no base name, the
	 *	part before a query ('?' or '^') is used instead.
	 */
	protected final int getTypeCodeForUrl(
			String argUrl, 
			boolean isServerMimeUse,
			Project project,
			BoolHolder outHeaderHint)
	{
		String parseName;
		String query;
		if ((parseName=getBaseName(argUrl)).length() == 0) {
			query = argUrl;
			int qIndex = query.indexOf('?');
			int hIndex = query.indexOf('^');
			if (qIndex != -1 || hIndex != -1) {
				qIndex = (qIndex != -1) ? qIndex : hIndex;
				query = query.substring(0, qIndex);
				if ((parseName=getBaseName(query)).length() == 0) {
					return 0;		
				}
			}
		} else query = argUrl;
		return getTypeCode(query, isServerMimeUse, project, outHeaderHint);
	}
	
	private static int indexOfText(String strBuffer, String strSearch) {
		return strBuffer.indexOf(strSearch);
	}
	
	private static int indexOfIgnoreCase(String strBuffer, String strSearch) {
		int result = 0;
		return result = strBuffer.toUpperCase().indexOf(strSearch.toUpperCase()); 
	}
	
	private int comparePaths(String path, String currentFile) {
		int result = 0;
		String dest = path.toUpperCase();
		String src = currentFile.toUpperCase();
		result = normalizeSeparators(dest, false)
			   . indexOf(normalizeSeparators(src, false));
		return result;
	}

	/**
	 * 	Finds strSearch ignoring case; a match counts only at the end of
	 *	strBuffer or when followed by a space, CR, LF, '?' or ';'.
	 */
	private int indexOfToken(String strBuffer, String strSearch) {
		int result = 0;
		int i;
		if ((i = indexOfIgnoreCase(strBuffer, strSearch)) == -1) {
			result = -1;
		}
		// Check the char after a match, if any.
		else if (i + strSearch.length() < strBuffer.length()) {
			char trailingChar;
			if ((trailingChar = strBuffer.charAt(i + strSearch.length())) == ' '
					|| trailingChar == '\r' || trailingChar == '\n' 
					|| trailingChar == '?'|| trailingChar == ';') 
				result = i;
			else 
				result = -1;
		} else {
			// Match was at end of line
			result = i;
		}
		return result;
	}
	

	/**
	 *	convert seps to the system separator (toDefault) or
	 *	back-slashes to forward slashes.
	 */
	protected final String normalizeSeparators(String path, boolean toDefault) {		
		StringBuffer s;
		s = new StringBuffer(path);
		int length = s.length();
		for (int i = 0; i < length; i++) {
			if (toDefault == true) {
				if (s.charAt(i) == altSeparatorChar)
					s.setCharAt(i, separatorChar);
				// Replace trailing spaces of directory names.
				if (i != 0 && 
					s.charAt(i) == separatorChar && s.charAt(i-1) == ' ') 
					s.setCharAt(i-1, '_');
			} else {
				if (s.charAt(i) == backSlash)
					s.setCharAt(i, forwardSlash);
			}
		}
		return s.toString();
	}

	/**
	 *	replace any / or \ with sep.
	 */
	private static String replaceSeparators(String path, char sep) {
		StringBuffer s;
		s = new StringBuffer(path);
		int length = s.length();
		for (int i = 0; i < length; i++) {
			if (s.charAt(i) == '\\' || s.charAt(i) == '/') 
				s.setCharAt(i, sep);
		}
		return s.toString();
	}

	/**
	 *	add the default local page file name to
	 *	local names that end in a path separator or are directory names,
	 *	then drop any '#' part, decode % escapes and sanitize the name.
	 */
	private String appendDefaultName(	String src,
										boolean useDefaultName,
										Project project) 
	{
		boolean addedSep = false;
		String newFileName = src;
		int end = src.length() - 1;
		int sepIndex = src.lastIndexOf('\\');
		int slashIndex = src.lastIndexOf('/');
		int periodIndex = src.lastIndexOf('.');
		String defaultPage = (useDefaultName)
					? project.options.getDefaultPage()
					: "default.";
		if ((sepIndex == end || slashIndex == end)) {
			//	add the page default to the end of directories
			newFileName = new StringBuffer()
							.append(newFileName).append(defaultPage).toString();
			addedSep = true;
		} else if ((periodIndex == -1
					|| periodIndex < sepIndex
					|| periodIndex < slashIndex)) {
			//	add the page default to the directory name
			newFileName = new StringBuffer()
							.append(newFileName)
							.append(separator)
							.append(defaultPage).toString();
			addedSep = true;
		}
		if (addedSep) {
			sepIndex = newFileName.lastIndexOf('\\');
			slashIndex = newFileName.lastIndexOf('/');
		}
		//	Strip off any hash # segment suffix on the file name.
		int startIndex = (sepIndex == -1 && slashIndex == -1) 
						? 0 
						: MathUtils.max(sepIndex, slashIndex) + 1;
		int hashIndex = newFileName.indexOf('#', startIndex);
		if (hashIndex != -1) {
			newFileName = newFileName.substring(0, hashIndex);
		}
		//	decode any percent-prefix characters.
		String decodedName = decodePercent(newFileName);
		if (newFileName.compareToIgnoreCase(decodedName) != 0) {
			newFileName = decodedName;
		}
		//	replace characters such as * " < > | that cannot be in a file name
		newFileName = sanitizeFileName(newFileName);
		return newFileName;
	}

	/**
	 *	Replaces the dots of any segment after the start directory that
	 *	consists of dots only, so the path stays below the start directory.
	 */
	private String replaceDotSegments(String localPath, Project project) {
		String base = sanitizeFileName(decodePercent(
				normalizeSeparators(String.valueOf(project.startUrl), true)));
		int start = localPath.startsWith(base) ? base.length() : 0;
		StringBuffer buf = new StringBuffer(localPath);
		int segStart = start;
		for (int i = start; i <= buf.length(); i++) {
			if (i == buf.length() || buf.charAt(i) == '\\' || buf.charAt(i) == '/') {
				boolean dotsOnly = i - segStart >= 2;
				for (int k = segStart; dotsOnly && k < i; k++) {
					dotsOnly = buf.charAt(k) == '.';
				}
				if (dotsOnly) {
					for (int k = segStart; k < i; k++) {
						buf.setCharAt(k, '_');
					}
				}
				segStart = i + 1;
			}
		}
		return buf.toString();
	}

	/**
	 * 	Decodes %nn escapes; a '%' that cannot be decoded becomes '_'.
	 */
	private static String decodePercent(String oldPath) {
		StringBuffer buf = new StringBuffer(oldPath);
		int oldIndex = 0;
		while (oldIndex < buf.length()) {
			if (buf.charAt(oldIndex) == '%') {
				if (oldIndex + 2 < buf.length()) {
					String hexStr = buf.substring(oldIndex + 1, oldIndex + 3);
					int hexValue;
					try {
						hexValue = Integer.parseInt(hexStr.trim(), 16);
					} catch (NumberFormatException e) {
						hexValue = -1;
					}
					if (hexValue >= 0x00 && hexValue <= 0xff) {
						buf.setCharAt(oldIndex, (char) hexValue);
						buf.delete(oldIndex + 1, oldIndex + 3);
					} else {
						buf.setCharAt(oldIndex, '_');
					}
				} else {
					//	substitute '_' for invalid % name at end of string
					buf.setCharAt(oldIndex, '_');
				}
			}
			oldIndex = oldIndex + 1; //	next char pos in oldPath.
		}
		return buf.toString();
	}

	/**
	 *	Get rid of characters that cannot occur in a file name:
	 *	'?' becomes '^', * " < > | become '_', and ':' after the
	 *	second position becomes '_'.
	 */
	private static String sanitizeFileName(String oldPath) {
		StringBuffer buf = new StringBuffer(oldPath);
		char chCurr;
		for (int i = 0; i < buf.length(); i++) {
			chCurr = buf.charAt(i);
			if (chCurr == '?') buf.setCharAt(i, '^');
			if (chCurr == '*'
			    ||  chCurr == '"'
				||  chCurr == '<'
				||  chCurr == '>'
				||	chCurr == '|')
				buf.setCharAt(i, '_');
			if (chCurr == ':') {
				//	keep a drive letter colon only
				if (i > 1) {
					buf.setCharAt(i, '_');
				}
			}
		}
		return buf.toString();
	}

	/**
	 *	Appends ".htm" to a path whose base name has no extension if
	 *	<code>addExtensionIfMissing</code> is set, or, when the project allows
	 *	it, to a path with an HTML extension that is not an html-only one
	 *	and does not already end in ".htm".
	 */
	private String appendHtmExtension(String argPath, boolean addExtensionIfMissing, Project project) {
		String newPath = argPath;
		//	get file base name from newPath.
		String basePath = getBaseNameKeepQuery(argPath, false);
		if (basePath.indexOf('.') == -1) {
			if (addExtensionIfMissing == true) {
				newPath = new StringBuffer().append(newPath).append(".htm").toString();
			}
			return newPath;
		}
		if (project != null && project.options.isAllowRedirect()) {
			String ext = basePath.substring(basePath.indexOf('.') + 1);
			if (! project.options.matchNames(project.options.htmlRules, ext, null) 
					|| project.options.isHtmlOnlyFile(ext)) { 
				return newPath;
			}
			String htmTail = null;
			htmTail = newPath.substring(newPath.length() - ".htm".length());
			if (htmTail.compareToIgnoreCase(".htm") != 0) {
				newPath = new StringBuffer().append(newPath).append(".htm").toString();
			}
		}
		return newPath;
	}
	
	/**
	 * 	Paths over 240 chars or with a '^' are detected, but the path
	 *	is returned unchanged.
	 */
	private String truncatePath(String path, Project project) {
		String truncatedPath = path;
		boolean truncated = false;
		int length;
		if ((length=path.length()) > 240 || truncatedPath.indexOf('^') != -1) {
			truncated = true;
		}
		return truncatedPath;
	}

	
	/**
	 * used to get a file name from a file path or url; "" if the
	 * name has no extension.
	 * @param url
	 *
	 */
	protected static String getBaseName(String url) {
		String filename = null;
		filename = url;
		int endIndex = -1;
		if ((endIndex = url.lastIndexOf('^')) != -1) {
			filename = filename.substring(0, endIndex);
		}
		int lastPathIndex = filename.lastIndexOf('\\');
		int lastUrlIndex = filename.lastIndexOf('/');
		if (lastPathIndex != -1 && lastUrlIndex != -1) {
			if (lastPathIndex > lastUrlIndex) {
				filename = filename.substring(lastPathIndex + 1);
			} else { // lastUrlIndex > lastPathIndex
				filename = filename.substring(lastUrlIndex + 1);
			}
		} else {
			if (lastPathIndex != -1) {
				filename = filename.substring(lastPathIndex + 1);
			} else if (lastUrlIndex != -1) {
				filename = filename.substring(lastUrlIndex + 1);
			}
		}
		int ifi = -1;
		if ((ifi = filename.lastIndexOf('.')) == -1) {
			filename = "";
		} else {
			int qfi = filename.lastIndexOf('?');
			if (ifi != -1 && qfi != -1 && qfi > ifi) {
				filename = filename.substring(0, qfi);
			}
			int hfi = filename.lastIndexOf(';');
			if (ifi != -1 && hfi != -1 && hfi > ifi) {
				filename = filename.substring(0, hfi);
			}
		}
		return filename;
	}


	/**
	 * 	Turns a filename/url into filename.extension
	 *  @param dropQueryString if set to true, anything from the last '^'
	 *  		is stripped first
	 *  @param url
	 */
	private static String getBaseNameKeepQuery(String url, boolean dropQueryString) {
		String filename = null;
		filename = url;
		int endIndex = -1;
		if (dropQueryString && (endIndex = filename.lastIndexOf('^')) != -1) {
			filename = filename.substring(0, endIndex);
		}
		int lastPathIndex = filename.lastIndexOf('\\');
		int lastUrlIndex = filename.lastIndexOf('/');
		if (lastPathIndex != -1 && lastUrlIndex != -1) {
			if (lastPathIndex > lastUrlIndex) {
				filename = filename.substring(lastPathIndex + 1);
			} else { // lastUrlIndex > lastPathIndex
				filename = filename.substring(lastUrlIndex + 1);
			}
		} else {
			if (lastPathIndex != -1) {
				filename = filename.substring(lastPathIndex + 1);
			} else if (lastUrlIndex != -1) {
				filename = filename.substring(lastUrlIndex + 1);
			}
		}
		int ifi = -1;
		if ((ifi = filename.lastIndexOf('.')) == -1) {
			filename = "";
		} else {
			int qfi = filename.lastIndexOf('?');
			if (ifi != -1 && qfi != -1 && qfi > ifi) {
				filename = filename.substring(0, qfi);
			}
			int hfi = filename.lastIndexOf(';');
			if (ifi != -1 && hfi != -1 && hfi > ifi) {
				filename = filename.substring(0, hfi);
			}
		}
		return filename;
	}

	/**
	 *	Remove a scheme written without "//" (such as "http:") from path
	 */
	private String stripProtocol(String path) {
		String protocol = null;
		String protocol_with_colon = null;
		String strippedPath = path;
		for (int i = 0; i < 4; i++) {
			switch (i) {
				case 0 				:	protocol_with_colon = "http:";
										protocol = "http://";
										break;
				case 1				:	protocol_with_colon = "https:";
										protocol = "https://";
										break;
				case 2 		  		:	protocol_with_colon = "ftp:";
										protocol = "ftp://";
										break;
				case 3				: 	protocol_with_colon = "file:";
										protocol = "file://";
										break;
				default	  			: 	protocol_with_colon = "";
										protocol = "";
										break;
			}
			if (   indexOfIgnoreCase(strippedPath, protocol_with_colon) != -1
				&& indexOfIgnoreCase(strippedPath, protocol) == -1
				)
			{
				strippedPath = strippedPath.substring(protocol_with_colon.length());
			}
		}
		return strippedPath;
	}

	/**
	 * 	test if a URL has a common prefix.
	 *	see isAbsoluteUrl.
	 */
	protected final boolean hasUrlPrefix(String url) {
		if (   indexOfIgnoreCase(url, "http://") == -1
			&& indexOfIgnoreCase(url, "https://") == -1
			&& indexOfIgnoreCase(url, "ftp://") == -1
			&& indexOfIgnoreCase(url, "file://") == -1
			)
		{
			return false;
		}
		else	return true;
	}

	/**
	 * 	test if a path starts with \\ or //.
	 */
	private boolean isUncPath(String testPath) {
		return (indexOfIgnoreCase(testPath, "//") == 0 
				|| indexOfIgnoreCase(testPath, "\\\\") == 0);
	}

	/**
	 * 	return the scheme (http://, https://, ftp:// or file://) the
	 *	path starts with, or "".
	 */
	private String getSchemePrefix(String parsePath) {
		String result = "";
		String protocol;
		for (int i = 0; i < 4; i++) {
			switch (i) {
				case 0 				:	protocol = "http://";
										break;
				case 1				:	protocol = "https://";
										break;
				case 2 		  		:	protocol = "ftp://";
										break;
				case 3				: 	protocol = "file://";
										break;
				default	  			: 	protocol = "";
										break;
			}
			if (indexOfIgnoreCase(parsePath, protocol) == 0) {
				result = protocol;
				break;
			} 
		}
		return result;
	}

	/**
	 *	Get the scheme and host of a URL-like path, up to the first
	 *	separator after the scheme.  For example, the prefix of
	 *	http://host.example/dir/ is http://host.example
	 */
	private String getHostPart(String oldPath) {
		String host_old = null;
		int field_end = -1;
		String protocol = null;
		protocol = "";

		String strippedPath = oldPath;
		if (indexOfIgnoreCase(strippedPath, "http://") == 0) {
			strippedPath  = strippedPath.substring("http://".length());
			protocol = "http://";
		} else if (indexOfIgnoreCase(strippedPath, "https://") == 0) {
			strippedPath  = strippedPath.substring("https://".length());
			protocol = "https://";
		} else if (indexOfIgnoreCase(strippedPath, "ftp://") == 0) {
			strippedPath  = strippedPath.substring("ftp://".length());
			protocol = "ftp://";
		} else if (indexOfIgnoreCase(strippedPath, "file://") == 0) {
			strippedPath  = strippedPath.substring("file://".length());
			protocol = "file://";
		}
		field_end = MathUtils.max(strippedPath.indexOf('\\'), strippedPath.indexOf('/'));//	move up to next delimiter
		if (field_end == -1)
			host_old = "";
		else {
			host_old = strippedPath.substring(0, field_end);
			host_old = new StringBuffer().append(protocol).append(host_old).toString();
		}
		return host_old;
	}

	/**
	 *	get only host part
	 */
	private String getHostName(String oldPath) {
		String host_old = null;
		int field_end = -1;
		String strippedPath = oldPath;
		boolean noPrefix = false;
		if (indexOfIgnoreCase(strippedPath, "http://") == 0) {
			strippedPath  = strippedPath.substring("http://".length());
		} else if (indexOfIgnoreCase(strippedPath, "https://") == 0) {
			strippedPath  = strippedPath.substring("https://".length());
		} else if (indexOfIgnoreCase(strippedPath, "ftp://") == 0) {
			strippedPath  = strippedPath.substring("ftp://".length());
		} else if (indexOfIgnoreCase(strippedPath, "file://") == 0) {
			strippedPath  = strippedPath.substring("file://".length());
		} else {
			noPrefix = true;
		}
		//	move up to next delimiter
		if ((field_end = MathUtils.max(strippedPath.indexOf('\\'), strippedPath.indexOf('/'))) == -1) {
			if (noPrefix) return "";
			host_old = strippedPath;
		} else host_old = strippedPath.substring(0, field_end);
		return host_old;
	}


	/**
	 *	Makes path relative to currentDir, using "../" for each directory
	 *	of currentDir past the common prefix.  The path is returned
	 *	unchanged if it contains "..", if currentDir is empty, if either
	 *	has no host, or if the hosts differ.
	 */
	public final String makeRelativePath(String path, String currentDir) {
		String strippedPath = null;
		int index = -1;
		String dots = "..";
		if (indexOfIgnoreCase(path, 	dots) != -1  || currentDir.length() == 0) {
			strippedPath = path;
		} else {
			String baseHost = getHostName(currentDir);
			if (baseHost.length() == 0) {
				strippedPath = path;
				return strippedPath;
			}
			String pathHost = getHostName(path);
			if (pathHost.length() != 0) {
				if (! sameHost(baseHost, pathHost)) {
					strippedPath = path;
					return strippedPath;
				}
				String destPath = path;
				destPath = destPath.toUpperCase();		// Avoid assymetrics
				String curDir = currentDir;
				curDir = curDir.toUpperCase();	// Avoid assymetrics
				// Ensure that the prefix ends with a DIR separator
				if (curDir.charAt(curDir.length()-1) != '\\' 
				    && curDir.charAt(curDir.length()-1) != '/') {
					curDir = new StringBuffer().append(curDir).append("/").toString();
				}
				int pos, backSep;		//	pos in cur and dest path buf
				pos = 0;					//	prev char position known to match
				while (pos < curDir.length() && pos < destPath.length()
						&& curDir.charAt(pos) == destPath.charAt(pos))
					pos++;      			//	find first non-match or run out of buffer
				while (   pos > 0			//	Search back to the previous separator
						&& curDir.charAt(pos-1) != '\\'
						&& curDir.charAt(pos-1) != '/')
					pos--;
				backSep = 0;
				//	count the separators of curDir after the common part
				int levelsLeft;
				int sepPos = pos;
				while ((levelsLeft = findSeparator(curDir,sepPos)) != -1) {
					sepPos = levelsLeft + 1;
					backSep++;
				}
				//	For each one of these separators output a "../".
				String prefix = "";
				for (int i = 0; i<=backSep-1; i++)
					prefix = new StringBuffer().append(prefix).append(dots).append("/").toString();
				if (backSep == 0) {
					//	put in ./ if a directory name with a period follows.
					if ((index = path.indexOf('/', pos)) != -1
					     && (backSep = path.indexOf('.', pos)) != -1
						 && index > backSep)
						prefix = new StringBuffer().append(prefix).append("./").toString();
				}
				strippedPath = new StringBuffer().append(prefix).append(path.substring(pos)).toString();
			} else strippedPath = path;
		}
		return strippedPath;
	}

	/**
	 *	Makes a local path relative to currentDir, using ".." plus the
	 *	system separator for each directory of currentDir past the common
	 *	prefix.  The path is returned unchanged if it contains "..", if
	 *	currentDir is empty, if either has no root, or if the roots differ.
	 */
	public final String makeRelativePathIgnoringCase(String path, String currentDir) {
		String strippedPath;
		String dots="..";
		if ((indexOfIgnoreCase(path, dots) != -1)
			|| currentDir.length() == 0) 
		{
			strippedPath = path;
			return strippedPath;
		}
		String rootDir = getRootPrefix(currentDir);
		if (rootDir.length() == 0) {
			strippedPath = path;
			return strippedPath;
		}
		String rootPath = getRootPrefix(path);
		//	If the path is not on the same root, return it intact.
		if (rootPath.length() != 0) {
			if (rootDir.compareToIgnoreCase(rootPath) != 0) {
				strippedPath = path;
				return strippedPath;
			}
			String destPath = path;
			destPath = destPath.toUpperCase();		// Avoid assymetrics
			String curDir = currentDir;
			curDir = curDir.toUpperCase();
			// Ensure that the prefix ends with a DIR separator
			if (curDir.charAt(curDir.length()-1) != separatorChar) {
				curDir = new StringBuffer().append(curDir).append(separator).toString();
			}
			destPath = normalizeSeparators(destPath, true);
			curDir = normalizeSeparators(curDir, true);
			int pos, backSep;		//	pos in cur and dest path buf
			pos = 0;					//	prev char position known to match
			int destLength = destPath.length();	//	bound for path string walk.
			int minLength = Math.min(curDir.length(), destLength);
			while (pos < minLength && curDir.charAt(pos) == destPath.charAt(pos))
				pos++;      			//	find first non-match or run out of buffer
			while (   pos > 0			//	Search back to the previous separator
					&& curDir.charAt(pos-1) != separatorChar)
				pos--;
			backSep = 0;
			//	count the separators of curDir after the common part
			int levelsLeft;
			int sepPos = pos;
			while ((levelsLeft = indexOfDirSep( curDir, sepPos)) != -1) {
				sepPos = levelsLeft + 1;
				backSep++;
			}
			//	For each one of these separators output a "..".
			String prefix = "";
			for (int i = 0; i<=backSep-1; i++)
				prefix = new StringBuffer().append(prefix).append(dots).append(separator).toString();
			strippedPath = new StringBuffer().append(prefix).append(path.substring(pos)).toString();
		} else strippedPath = path;
		return strippedPath;
	}


	/**
	 *	Use the location passed and the subpart passed as
	 *	a path element to construct the full path of the
	 *	filename/directory underneath the location.
	 */
	public final String resolveAgainst(String  newDirection, String baseDir)
	{
		String direction = null;
		int index;
		if (newDirection == "") {
			direction = baseDir;
			return direction;
		}
		int delimIndex = newDirection.lastIndexOf('\\');
		int urlIndex = newDirection.lastIndexOf('/');
		if (delimIndex == -1 && urlIndex == -1) {
			//	No separators: append to baseDir.
			direction = new StringBuffer().append(baseDir).append(newDirection).toString();
		}
		else if ((newDirection.charAt(0) == '/' || newDirection.charAt(0) == '\\') ) 
		{
			String drivePath = newDirection.substring(1);
			direction = new StringBuffer().append(baseDir).append(drivePath).toString();
		} 
		else if ((index = indexOfIgnoreCase(newDirection, "..\\")) == 0 
		        || indexOfIgnoreCase(newDirection, "../") == 0)
		{
			String dots = (index == 0) ? "..\\" : "../";
			//	Count # of leading ".."s
			int numLevels = 0;
			int offset = 0;
			while ((index = newDirection.indexOf(dots, offset))!= -1) {
				offset = index + dots.length();	//	move past /..\
				numLevels++;
			}
			String drivePath = newDirection.substring(offset);
			direction = baseDir;
			char ch;
			if ((ch = baseDir.charAt(direction.length() - 1)) == '\\' || ch == '/')
				direction = direction.substring(0, direction.length() - 1);
			for (int j = 0; j<=numLevels-1; j++) {
				//	go up prev dir
				delimIndex = direction.lastIndexOf('\\');
				urlIndex = direction.lastIndexOf('/');
				if (delimIndex == -1 && urlIndex == -1) {
					//	Don't parse "up a level" if
					//	there is no preceding slash.
					break;
				} else {
					direction = direction.substring(0, Math.max(delimIndex, urlIndex)); // parse up a level
				}
			}
			String newDirectionWithPrefix = direction;
			direction = new StringBuffer()
							.append(newDirectionWithPrefix)
							.append(separator)
							.append(drivePath).toString();
		} else if ((index = indexOfIgnoreCase(newDirection, ".\\")) == 0
		            || indexOfIgnoreCase(newDirection, "./") == 0)
		{
			int nextIndex = (index == 0) ? 2 : 2;
			String strippedSubpartInfo = newDirection.substring(nextIndex);
			direction = new StringBuffer().append(baseDir).append(strippedSubpartInfo).toString();
		} else {
			//	Append to baseDir unless it is a file URL or has a
			//	period before the end of the host part.
			direction = newDirection;
			int pathStart = indexOfPathStart(newDirection);
			int period = newDirection.indexOf('.');
			if (indexOfIgnoreCase(newDirection, "file://") == -1
					&& (period == -1 || period > pathStart)) {
				direction = new StringBuffer().append(baseDir).append(newDirection).toString();
			}
		} 
		return direction;
	}

	/**
	 *	Resolves a local path against baseDir using the system separator.
	 *	A path with a drive letter is returned as is; a path starting with
	 *	'\\' resolves to the root of baseDir.
	 */
	public final String resolveFromRoot(String  strippedSubpartInfo, String baseDir)
	{
		String dots = "..";
		String direction = null;
		String rootName = null, rootSlash = null;
		if (strippedSubpartInfo.length() == 0 || baseDir.length() == 0)
			return strippedSubpartInfo;
		if (separatorChar == '\\' && strippedSubpartInfo.length() > 1
				&& strippedSubpartInfo.charAt(1) == ':') {
			return strippedSubpartInfo;
		}
		else if ((strippedSubpartInfo.charAt(0) == '\\')) 
		{
			if ((rootName = getRootPrefix(baseDir)).length() > 0)
			{
				rootSlash = rootName;
				if (separatorChar == '\\')
					rootSlash = new StringBuffer().append(rootSlash).append(":").toString();
			} else {
				rootSlash = strippedSubpartInfo;
			}
			direction = rootSlash;
		} else {
			//	Count # of ".."s in the name so we know
			//	how much of baseDir to truncate
			int numLevels = 0;
			int offset = 0;
			int index;
			while ((index = strippedSubpartInfo.indexOf(dots, offset)) != -1) {
				offset = index + dots.length();	//	move past /..\
				numLevels++;
			}
			direction = baseDir;
			if (numLevels == 0) {
				if (direction.charAt(direction.length() - 1) != separatorChar) {
					direction = new StringBuffer().append(direction).append(separatorChar).toString();
				}
				direction = new StringBuffer().append(direction).append(strippedSubpartInfo).toString();
			} else {
				if (direction.charAt(direction.length() - 1) == separatorChar)
					direction = direction.substring(0, direction.length() - 1);
				int delimIndex;
				for (int j = 0; j<=numLevels-1; j++) {
					//	go up prev dir
					if ((delimIndex = direction.lastIndexOf(separatorChar)) != -1)
						direction = direction.substring(0, delimIndex); // parse up a level
				}
				direction = new StringBuffer().append(direction).append(strippedSubpartInfo.substring(offset)).toString();
			}
		} 
		return direction;
	}

	/**
	 * 	return true if the two host names are equal ignoring case and a
	 *	leading "www."
	 */
	private static boolean sameHost(String destDomain, String originDomain) {
		boolean result = 
			destDomain.compareToIgnoreCase(originDomain) == 0;
		if (result)
			return result;
		String dest_domain = destDomain;
		String origin_domain = originDomain;
		dest_domain = dest_domain.toLowerCase();
		origin_domain = origin_domain.toLowerCase();
		String www = "www";
		if (dest_domain.indexOf(www) != 0)
			dest_domain = new StringBuffer().append(www).append(".").append(dest_domain).toString();
		if (origin_domain.indexOf(www) != 0)
			origin_domain = new StringBuffer().append(www).append(".").append(origin_domain).toString();
		return (dest_domain.compareToIgnoreCase(origin_domain) == 0);
	}

	//	index of the first '\\' or '/' at or after pos, or -1.
	private static int findSeparator(String curDir, int pos) {
		int sep = -1;
		int sepb = curDir.indexOf('\\', pos);
		int sepf = curDir.indexOf('/', pos);
		if (sepb != -1 && (sepf != -1))
			sep = Math.min( sepb, sepf);
		else
			sep = Math.max(sepb, sepf);
		return sep;
	}

	private int indexOfDirSep(String curDir, int pos) {
		int result = -1;
		result = curDir.indexOf(separator, pos);
		return result;
	}

	/**
	 *	return the upper-case drive letter on Windows or the separator
	 *	for a rooted path elsewhere; "" if there is none.
	 */
	private String getRootPrefix(String oldPath) {
		boolean drvLetter=false;
		String rootDir = "";
		if (oldPath.length() == 0)
			return "";
		else if (separatorChar == '\\') {
			drvLetter = oldPath.length() <= 1 || oldPath.charAt(1) == ':';
			if (drvLetter) 
				rootDir = oldPath.substring(0, 1).toUpperCase();
			else 
				return "";
		} else {
			if (oldPath.charAt(0) == separatorChar) 
				rootDir = separator;
			else
				return "";
		} 
		return rootDir;
	}

	/**
	 * 	If the path ends without a trailing separator, then
	 *	add one and pass it back.
	 */
	public final String withTrailingSeparator(String oldPath) {
		String newPath = oldPath;
		if (oldPath.charAt(newPath.length()-1) != separatorChar) {
			newPath = new StringBuffer().append(newPath).append(separatorChar).toString();
		}
		return newPath;
	}

	/**
	 * 	put together a host, dir, and file with a protocol to make a url
	 */
	public static String buildUrl(
			int schemeCode, 
			String hostName, 
			String dirUrl, 
			String fileName) 
	{
		String result = "";
		String scheme = null;
		switch (schemeCode) {
			case 1:
				scheme = "http://";
				break;
			case 2:
				scheme = "https://";
				break;
			case 4:
				scheme = "ftp://";
				break;
			case 8:
				scheme = "file://";
				break;
			case 15:
				scheme = "";
				break;
			default: // start with http
				scheme = "http://";
				break;
		}
		result = scheme; 
		if (hostName.length() != 0)
			result = new StringBuffer().append(result).append(hostName).append("/").toString();
		if (dirUrl.length() != 0)
			result = new StringBuffer().append(result).append(dirUrl).append("/").toString();
		if (fileName.length() != 0)
			result = new StringBuffer().append(result).append(fileName).toString();
		return result;
	}

	/**
	 * 	given a URL, return the code of the scheme it starts with
	 */
	public static int schemeCode(String oldPath) {
		int protocol = 0;
		// A scheme is matched ignoring case, as isAbsoluteUrl and stripScheme match it.
		if (oldPath.regionMatches(true, 0, "http://", 0, 7)) protocol = 1;
		else if (oldPath.regionMatches(true, 0, "https://", 0, 8)) protocol = 2;
		else if (oldPath.regionMatches(true, 0, "ftp://", 0, 6)) protocol = 4;
		else if (oldPath.regionMatches(true, 0, "file://", 0, 7)) protocol = 8;
		return protocol;
	}
	
	public final String getServer(String oldPath) {
		String urlPart = stripScheme(oldPath);
		int index = Math.max(urlPart.indexOf('\\'), urlPart.indexOf('/'));
		if (index != -1)
			urlPart = urlPart.substring(0, index);
		return urlPart;
	}

	public final String getDirectory(String oldPath) {
		String strBuffer = "";
		String strippedPath = stripScheme(oldPath);
		int index = -1;
		if ((index = Math.max(strippedPath.indexOf('\\'), strippedPath.indexOf('/'))) == -1)
			return "";
		strBuffer = strippedPath.substring(index + 1);
		int dirSep = Math.max(strBuffer.lastIndexOf('\\'), strBuffer.lastIndexOf('/'));
		int extensionSepIndex = strBuffer.lastIndexOf('.');
		if (dirSep != -1) {
			if (extensionSepIndex != -1 && extensionSepIndex > dirSep)
				strBuffer = strBuffer.substring(0, dirSep);
		} else if (extensionSepIndex != -1)
			return "";
		//	Strip any ending trailing separators.
		if (strBuffer.endsWith("\\") || strBuffer.endsWith("/"))
			strBuffer = strBuffer.substring(0, strBuffer.length()-1);
		return strBuffer;
	}

	/**
	 *	get the file name with extension from the path passed, or ""
	 *	if it has no extension.  Can be a full local path, a http, ftp,
	 *	etc. URL or a raw local path name.
	 *
	 */
	public final String getFileName(String oldPath) {
		int index = -1;
		String strBuffer = "";
		String strippedPath = stripScheme(oldPath);
		if ((index = Math.max(strippedPath.indexOf('\\' ), strippedPath.indexOf('/'))) == -1)
			return "";
		strBuffer = strippedPath.substring(index + 1);
		int dirSep = Math.max(strBuffer.lastIndexOf('\\'), strBuffer.lastIndexOf('/'));
		index = strBuffer.lastIndexOf('.');
		if (index != -1) {
			if (dirSep != -1) {
				if (index > dirSep)
					strBuffer = strBuffer.substring(dirSep + 1);
				else // period belongs to a directory name
					return "";
			}
		} else return "";
		return strBuffer;
	}

	/**
	 *	Compares dest against wildname, where '*' and '^' in wildname act
	 *	as wildcards.  Without wildcards the names are compared ignoring case.
	 */
	public static boolean matchesWildcard(String wildname, String dest) {
		String wcard = "*";
		String ucard = "^";
		int si = wildname.indexOf(wcard);
		int ui = wildname.indexOf(ucard);
		if (si == -1 && ui == -1) {
			if (dest.compareToIgnoreCase(wildname) == 0) {
				return true;
			} else {
				return false;
			}
		}
		int length = wildname.length();
		int currentIndex = 0;
		int oldIndex = 0;
		char ch;
		int prevEndIndex = -1;
		while(currentIndex < length) {
			if ((ch = wildname.charAt(currentIndex)) == '*' || ch == '^') {
				if (oldIndex >= currentIndex) {
					// sequential delimiters
					if (currentIndex == length-1 && ch == '^' 
						&& prevEndIndex+1 != dest.length()-1) { 
						return false;
					}
					oldIndex = currentIndex+1;
					prevEndIndex = prevEndIndex+1;
					currentIndex++;
					continue;
				}
				String substring = wildname.substring(oldIndex, currentIndex);
				int endIndex;
				// Substring must be found in the destination string.
				if ((endIndex=dest.indexOf(substring, oldIndex)) == -1)
					return false;
				if (prevEndIndex != -1) 
				{
					if (ch == '^') {
						if (endIndex - prevEndIndex != 1) 
							return false;
					} else if (ch == '*') {
						// find if there's something between the delimiters
						if (endIndex - prevEndIndex < 1) 
							return false;
					}
				}
				oldIndex = currentIndex + 1;
				// if this is last value in wildname, then dest string must end in this substr
				if (currentIndex == length - 1) {
					endIndex = endIndex + substring.length();
					if (ch == '^') {
						if (endIndex != dest.length()-1)
							return false;
					}
					else if (ch == '*') {
						if (endIndex > dest.length()-1)
							return false;
					}
				}
				prevEndIndex = endIndex + substring.length();
			} else if (currentIndex == length-1) {
				// looking for the ending substring
				String substring = wildname.substring(oldIndex, currentIndex);
				int endIndex;
				// Substring must be found in the destination string.
				if ((endIndex=dest.indexOf(substring, oldIndex)) == -1)
					return false;
			}
			currentIndex++;
		}
		return true;
	}	//	matchesWildcard()
	
	/**
	 * 	true if the extension of the base name is "css"
	 */
	public final boolean isCssFile(String path) {
		int d;
		String fileName = getBaseName(path);
		d  = fileName.lastIndexOf('.');
		if (d == -1) 
			return false; // no '.' character after trailing slash
		String ext = fileName.substring(d+1, fileName.length());
		return indexOfToken(ext, "css") == 0;
	}
	
	/**
	 *	Resolves a link to its local file and stores in des the link
	 *	relative to the directory of currentFile, with any '#' part of the
	 *	resolved link kept.  Returns false if local files must exist and
	 *	the file does not.
	 */
	public final boolean resolveLink(
			String  path, 
			StringHolder src, 
			String currentFile, 
			StringHolder des, 
			boolean useDefaultMode,
			Project project
			) 
	{
		MathUtils holders = new MathUtils();
		String syntax = resolveRelativePath(	path, src.value, 
												currentFile, project);
		// fills the holder with the resolved path
		syntax = buildLocalPath(syntax, true, useDefaultMode, project, holders.textHolder);
		String absPath = holders.textHolder.value;
		String localFile = buildLocalPath(absPath, true, useDefaultMode, project, holders.textHolder);
		if(project.options.getConvertMode()==1) {
			File tFile = new File(localFile);
			if(!tFile.exists()) 
				return false;
		}
		int i = currentFile.lastIndexOf('\\');
		int j = currentFile.lastIndexOf('/');
		int ii = Math.max(i, j);
		String currentDir;
		if (ii != -1)
			currentDir = currentFile.substring(0,ii+1);  
		else
			currentDir = currentFile;
		syntax = makeRelativePathIgnoringCase(localFile, currentDir);
		syntax = normalizeSeparators(syntax, false);
		syntax = decodePercent(syntax);	// Decode /path/%3a to /path/:
		// preserve original anchor link if it had one...
		ii = absPath.indexOf('#');
		if (ii != -1)
			syntax = new StringBuffer().append(syntax).append(absPath.substring(ii)).toString();
		des.value = syntax;	
		return true;
	}

	/**
	 *	same as resolveLink but stores the full local file path
	 */
	public final boolean resolveLinkSimple(
			String  path, 
			StringHolder src, 
			String currentFile, 
			StringHolder des, 
			boolean useDefaultMode,
			Project project
			)
	{
		String syntax;
		MathUtils holders = new MathUtils();
		syntax = resolveRelativePath(path, src.value, currentFile, project);
		// fills the holder with the resolved path
		syntax = buildLocalPath(syntax, true, useDefaultMode, project, holders.textHolder);
		String localFile = buildLocalPath(holders.textHolder.value, true, useDefaultMode, project, holders.textHolder);
		if(project.options.getConvertMode()==1) {
			File tFile = new File(localFile);
			if(!tFile.exists()) 
				return false;
		}
		des.value = localFile;	
		return true;
	}
	
	/**
	 * Replaces occurrences of oldTerm in buffer that are delimited like a
	 * link value (quotes, blanks, '=', '>', line ends or parentheses).
	 * 
	 * @return the changed buffer, or the same buffer if nothing applies.
	 */
	public static String replaceLinkTarget(String buffer, String oldTerm,
			String newTerm) {
		if (oldTerm.length() == 0 || 
			oldTerm.compareToIgnoreCase(newTerm) == 0) return buffer;
		int oldEnd = -1;
		int term_index = 0;
		int searchStart = 0;
		int oldLength = oldTerm.length();
		int newLength = newTerm.length();
		while((term_index = buffer.indexOf(oldTerm, searchStart)) != -1)
		{
			char chStartDelimiter = 0, chEndDelimiter = 0;
			if (term_index > 0) {
				chStartDelimiter = buffer.charAt(term_index-1);
			}
			String extendedStartDelimiter = term_index > 1 ? buffer.substring(term_index-2,term_index-2+2) : "";
			if (term_index + oldLength < buffer.length()) {
				chEndDelimiter = buffer.charAt(term_index + oldLength);
			}
			String extendedEndDelimiter = term_index +oldLength < buffer.length()-1 
					? buffer.substring(term_index + oldLength,term_index + oldLength + 2) : "";
			boolean hasTargetStart = false;
			if (chStartDelimiter == '"' || chStartDelimiter == '\'') {
				if (chStartDelimiter == chEndDelimiter 
					|| extendedStartDelimiter.compareTo("\\\"") == 0
					|| extendedEndDelimiter.compareTo("\\\"") == 0)
					hasTargetStart = true;
			} else if (chStartDelimiter == 0		// start of string
				|| chStartDelimiter == ' ' 
				|| chStartDelimiter == '=' 
				|| chStartDelimiter == '\t' 
				|| chStartDelimiter == '>' 
				|| chStartDelimiter == '\r' 
				|| chStartDelimiter == '\n'
				) {
				if (chEndDelimiter == 0
					|| chEndDelimiter == ' ' 
					|| chEndDelimiter == '\r' 
					|| chEndDelimiter == '\n'
					|| chEndDelimiter == '\''
					|| chEndDelimiter == '"'
					|| chEndDelimiter == '>'
					) {
					hasTargetStart = true;
				}
			} else if (chStartDelimiter == '(') {
				if (chEndDelimiter == ')') {
					hasTargetStart = true;
				}
			}
			if ( hasTargetStart ) {	
				StringBuffer buf = new StringBuffer(buffer);
				oldEnd = term_index + oldLength;
				// Perform the replacement
				buf.delete(term_index, oldEnd);
				buf.insert(term_index, newTerm);
				buffer = buf.toString();
				int newEnd = term_index + newLength;
				// set the start of the next search after the replacement
				searchStart = newEnd;
			} else
				// set the start of the search after the old term
				searchStart = term_index + oldLength;
		}
		return buffer;
	}
	
	/**
	 * get the path name on the local file system used for downloads:
	 * the output directory of the settings, or a "Downloads" folder under
	 * the primary path, followed by the sanitized first 20 characters of
	 * the options' title if there is one.
	 * 
	 * @return the download path
	 */
	public final String buildDownloadPath(
			CrawlSettings options,
			Settings settings) 
	{
		String title = null;
		String newPath = null;
		String outputDir = settings.getOutputDir();
		if (outputDir.length() != 0) {
			newPath = outputDir;
		} else {
			String strPath = WCClass.getPrimaryPath();
			if (strPath.endsWith(String.valueOf(separatorChar)) == false)
				strPath = new StringBuffer().append(strPath).append(separatorChar).toString();
			if (WCClass.getOsType() == 0) {
				strPath = new StringBuffer().append(strPath).append("My Downloads").toString();	
			}
			else {
				strPath = new StringBuffer().append(strPath).append("Downloads").toString();
			}	
			newPath = new StringBuffer().append(strPath).append(separatorChar).toString();

		}
		if ((title = options.getTitle()).length() != 0) {
			if (title.length() > 20) {
				title = title.substring(0,20);
			}
			StringBuffer buf = new StringBuffer(title);
			for (int i = 0; i < buf.length(); i++) {
				char ch;
				if (   (ch = buf.charAt(i)) == '*'
						|| ch == '"'
						|| ch == '<' 
						|| ch == '>'
						|| ch == '|'
						|| ch == ':'
						|| ch == ' '
						|| ch == '/'
						|| ch == '\\'
					) {
					buf.setCharAt(i, '_');	
				} 
			}
			title = buf.toString();
			if (newPath.endsWith(String.valueOf(separatorChar)) == false)
				newPath = new StringBuffer().append(newPath).append(separatorChar).toString();
			newPath = new StringBuffer().append(newPath).append(title).toString();	
		} 
		return newPath;
	}

	
	/**
	 *	Builds the project file name from the options' title:
	 *	the sanitized name followed by ".wcj".
	 */
	public final String buildProjectFileName(
			CrawlSettings options) 
	{
		String fileName = options.getTitle();
		fileName = sanitizeFileName(fileName);
		if (fileName.endsWith(".") == false)
			fileName = new StringBuffer().append(fileName).append(".").toString();
		fileName = new StringBuffer().append(fileName).append("wcj").toString();
		return fileName;
	}
	
	/**
	 *	Shorten a path that is too long by replacing its front, up to a
	 *	separator, with "..", using the first separator for which the
	 *	rest is shorter than desiredLength.  If there is none, the path
	 *	is returned unchanged.
	 */
	public final String shortenPath(String pathName, int desiredLength) {
		String result = pathName;
		int pathStart = 0;
		int pathEnd = pathName.length();
		if (pathEnd > desiredLength) {
			int index = -1;
			while ((index = pathName.indexOf(separatorChar, pathStart)) != -1) {
				if (pathName.length() - index < desiredLength) {
					//	Found a segment that works.   
					result = new StringBuffer().append("..").append(pathName.substring(index)).toString();
					break;
				} else {
					pathStart = index + 1;
				}
			}
		}
		return result;
	}
		
	//	replace spaces with %20
	private static String encodeSpaces (String s){
		StringBuffer sb = new StringBuffer(s);
		for(int i=0;i<sb.length();i++) {
			if(sb.charAt(i)==' ') {
				sb.setCharAt(i,'%');
				sb.insert(i+1,"20");
			}
		}
		return sb.toString();
	}



}
