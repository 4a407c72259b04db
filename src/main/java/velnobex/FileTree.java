/*
 * Keeps a tree of FileNode objects joined by previous, next, parent and firstChild links, with a
 * root node at the top and a running count of the nodes beneath it. Nearly every operation walks a
 * subtree in pre-order through nextNode, which never climbs above the node the walk began at.
 * Lookups, crawl selection in findLink, the counters, bulk status changes and link rewriting all
 * follow this path. Saving first numbers the nodes in that same pre-order and stores each
 * neighbour's number in the node, so loading can read the records back in order and relink them by
 * number. Loading only rebuilds the tree when a root already exists.
 */
package velnobex;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

public final class FileTree {
	FileNode root = null;
	/**
	 * Excludes the root: newProject sets it to 0, each add raises it by one, and recountNodes,
	 * prepareSave and loadNodes all take the root off their totals.
	 */
	int nodeCount = 0;

	public final FileNode getRoot() {
		return root;
	}

	/**
	 * Replaces any existing tree with a new unlinked root and drops the old count; an empty name
	 * becomes "New Project", and a null name fails on length().
	 */
	public final FileNode newProject(String projectName) {
		FileNode node = new FileNode(1);
		if (projectName.length() == 0)
			projectName = "New Project";
		node.setName(projectName);
		node.previous = null;
		node.next = null;
		node.parent = null;
		node.firstChild = null;
		root = node;
		nodeCount = 0;
		return node;
	}

	private void reset() {
		root = null;
		nodeCount = 0;
	}

	/**
	 * Attaches a new type 3 node under parent through FileNode.attach and counts it; addGroup does
	 * the same with a type 2 node.
	 */
	public final FileNode addLeaf(FileNode parent) {
		FileNode node = new FileNode(3);
		node.attach(parent, true);
		nodeCount++;
		return node;
	}

	public final FileNode addGroup(FileNode parent) {
		FileNode node = new FileNode(2);
		node.attach(parent, true);
		nodeCount++;
		return node;
	}

	/**
	 * Returns the first node in pre-order under startNode, startNode included, whose URL
	 * PathUtils.matchesDirectory accepts against url, or null when none does.
	 */
	public final FileNode findByName(FileNode startNode, String url) {
		FileNode node;
		PathUtils pathHelper = new PathUtils();
		for (node = startNode; node != null; node = nextNode(node, startNode)) {
			if (pathHelper.matchesDirectory(node.getUrl(), url))
				return node;
		}
		return null;
	}

	// Unlinks the nodes below startNode, then startNode itself.
	public final void removeNode(FileNode startNode) {
		FileNode node2;
		for (FileNode node = startNode; node != null; node = node2) {
			if (node.firstChild != null)
				node2 = node.firstChild;
			else
			if (node.next != null)
				node2 = node.next;
			else {
				boolean isFound = false;
				node2 = node;
				FileNode parent;
				// A last sibling with no children has been reached, so the code climbs, clearing
				// each finished run of siblings on the way up.
				while ((parent = node2.parent) != null && parent != startNode) {
					FileNode temp;
					// Unlinks node2 and every earlier sibling by following previous links, and
					// takes one off nodeCount per node.
					for (FileNode temp1 = node2; temp1 != null; temp1 = temp) {
						temp = temp1.previous;
						temp1.unlink();
						nodeCount--;
					}

					// If the parent has no next sibling, the climb continues from the parent, so
					// the next pass unlinks the parent's own run.
					if ((node2 = parent.next) == null) {
						node2 = parent;
						continue;
					}
					isFound = true;
					FileNode temp2;
					// The parent's run is unlinked before the walk resumes at parent.next, which
					// node2 still holds.
					for (FileNode temp3 = parent; temp3 != null; temp3 = temp2) {
						temp2 = temp3.previous;
						temp3.unlink();
						nodeCount--;
					}

					break;
				}
				if (!isFound) {
					// Whether the climb stopped at startNode or at the top, node2 is cleared to
					// end the outer loop; at startNode, its last run of children is unlinked
					// first.
					if (parent == startNode && node2 != null) {
						FileNode temp4;
						for (FileNode temp5 = node2; temp5 != null; temp5 = temp4) {
							temp4 = temp5.previous;
							temp5.unlink();
							nodeCount--;
						}

					}
					node2 = null;
				}
			}
		}
		// A type 1 node clears root and the count through reset; any other node takes itself off
		// the count here.
		if (startNode.type == 1)
			reset();
		else
			nodeCount--;
		startNode.unlink();
	}

	/**
	 * Follows next links from the root's first child to the zero-based position itemID. With two
	 * children, itemID 1 gives the second child and itemID 2 gives null; null also comes back when
	 * there is no root.
	 */
	public final FileNode getNodeAt(int itemID) {
		FileNode root;
		if ((root = getRoot()) == null)
			return null;
		FileNode node = root.firstChild;
		for (int i = 1; i <= itemID; i++)
			if (node == null || node.next == null)
				return null;
			else
				node = node.next;

		return node;
	}

	public final int getNodeCount() {
		return nodeCount;
	}

	/**
	 * Rebuilds nodeCount from a full pre-order walk, minus one for the root; countNodes also
	 * rewrites each node's lostCount on the way.
	 */
	public final void recountNodes() {
		if (root == null) {
			return;
		} else {
			nodeCount = 0;
			nodeCount = countNodes(root);
			nodeCount--;
			return;
		}
	}

	/**
	 * Walks the subtree from firstSubNode in pre-order and returns the first node to fetch with
	 * its status set to 1, or null. Nodes that fail isAccessible or checkFit are marked completed
	 * as they are passed. Under depth limit 0, targetGroupNumber reports the priority of the
	 * returned node or of the nearest one skipped.
	 */
	public final FileNode findLink(FileNode firstSubNode, Project project, int maxGroupNumber,
			IntHolder targetGroupNumber) {
		PathUtils pathHelper = new PathUtils();
		CrawlSettings options = project.options;
		for (FileNode node = firstSubNode; node != null; node = nextNode(node, firstSubNode)) {
			if (node == getRoot() || !matchesLink(node, project)) {
				continue;
			}
			// Modes 4 and 8 skip the access, fit and priority checks: the first node that
			// matchesLink accepts is returned with its low bits cleared.
			if (project.getMode() == 4 || project.getMode() == 8) {
				node.setStatus(1);
				node.setLowBits(0);
				return node;
			}
			if (!pathHelper.isAccessible(node, project) || !checkFit(node, project)) {
				project.markCompleted(node);
				continue;
			}
			// Depth limit 1 takes any remaining node at once; a limit other than 0 or 1 skips the
			// node.
			switch (options.getDepthLimit()) {
			case 0: {
				// Without auth, a node's limit takes the place of its priority unless the limit
				// holds Integer.MAX_VALUE.
				int priority;
				if (!options.isUseAuth())
					priority = node.limit != 0x7fffffff ? node.limit : node.priority;
				else
					priority = node.priority;
				if (!options.isUseAuth() && !project.isReady()) {
					// A non-negative priority within maxGroupNumber wins; a larger one only lowers
					// targetGroupNumber to the smallest seen. With maxGroupNumber 2 and a negative
					// starting target, priorities 5, 3 and 1 move the target to 5, then 3, and the
					// third node is returned with target 1.
					if (priority >= 0 && priority <= maxGroupNumber) {
						node.status = 1;
						targetGroupNumber.value = priority;
						return node;
					}
					if (priority >= 0) {
						if (targetGroupNumber.value >= 0)
							targetGroupNumber.value = MathUtils.min(targetGroupNumber.value, priority);
						else
							targetGroupNumber.value = priority;
						break;
					}
					// A negative priority is taken only when maxGroupNumber is negative too and
					// not above it. Otherwise targetGroupNumber is raised to this priority if the
					// priority is larger, and Integer.MAX_VALUE means nothing has been recorded
					// yet.
					if (maxGroupNumber < 0 && priority >= maxGroupNumber) {
						node.status = 1;
						targetGroupNumber.value = priority;
						return node;
					}
					if (targetGroupNumber.value == 0x7fffffff) // max value
						targetGroupNumber.value = priority;
					else
						targetGroupNumber.value = MathUtils.max(targetGroupNumber.value, priority);
					break;
				}
				// With auth, a node whose low bits are 2 is taken whatever its priority, and its
				// low bits are cleared as it is returned; a node with a negative priority is
				// marked completed.
				if (options.isUseAuth()) {
					if (priority >= 0 && priority <= maxGroupNumber || node.getLowBits() == 2) {
						node.status = 1;
						targetGroupNumber.value = priority;
						if (node.getLowBits() == 2)
							node.setLowBits(0);
						return node;
					}
					if (priority >= 0) {
						if (targetGroupNumber.value >= 0)
							targetGroupNumber.value = MathUtils.min(targetGroupNumber.value, priority);
						else
							targetGroupNumber.value = priority;
						break;
					}
					project.markCompleted(node);
					break;
				}
				// Without auth on a ready project, only nodes inside the selected subtree are
				// considered, and any priority up to maxGroupNumber qualifies, negative ones
				// included.
				if (project.isReady() && containsNode(node, project.getSelected())) {
					if (priority <= maxGroupNumber) {
						node.status = 1;
						targetGroupNumber.value = priority;
						if (node.getLowBits() == 2)
							node.setLowBits(0);
						return node;
					}
					if (targetGroupNumber.value >= 0)
						targetGroupNumber.value = MathUtils.min(targetGroupNumber.value, priority);
					else
						targetGroupNumber.value = priority;
				}
				break;
			}

			case 1:
				node.status = 1;
				return node;

			default:
				break;
			}
		}
		return null;
	}

	// Pre-order successor of startingNode that does not climb above earlyStopNode.
	private static FileNode nextNode(FileNode startingNode, FileNode earlyStopNode) {
		FileNode nextNode;
		if (startingNode.firstChild != null)
			nextNode = startingNode.firstChild;
		else
		if (startingNode.next != null)
			nextNode = startingNode.next;
		else {
			boolean isParent = false;
			FileNode parent;
			// Climbs while the parent is not earlyStopNode and takes the first ancestor's next
			// sibling; reaching earlyStopNode or the top yields null, which ends the walk.
			for (nextNode = startingNode; (parent = nextNode.parent) != null && parent != earlyStopNode; nextNode = parent) {
				if ((nextNode = parent.next) != null) {
					isParent = true;
					break;
				}
			}
			if (!isParent)
				nextNode = null;
		}
		return nextNode;
	}

	/**
	 * Mode 4 accepts nodes with low bits 1, mode 8 accepts nodes with status 3 and low bits 1, and
	 * every other mode accepts nodes with status 0 or 4.
	 */
	private static boolean matchesLink(FileNode node, Project project) {
		if (project.getMode() == 4) {
			if (node.getLowBits() == 1)
				return true;
			else
				return false;
		}
		if (project.getMode() == 8) {
			if (node.getStatus() == 3 && node.getLowBits() == 1)
				return true;
			else
				return false;
		}
		if (node.getStatus() == 0 || node.getStatus() == 4)
			return true;
		else
			return false;
	}

	/**
	 * Checks a node's limit against a setting chosen by its priority, and marks a failure by
	 * setting the node's high bits to 3. A node with count 1 must stay within the setting; any
	 * other count gets one extra, so with a setting of 2 a limit of 3 fails at count 1 but passes
	 * at count 2.
	 */
	private static boolean checkFit(FileNode fileNode, Project project) {
		boolean result = false;
		CrawlSettings options = project.options;
		if (project.getMode() == 4 || project.getMode() == 8)
			return true;
		// 0xc0000000 is a negative int, so only priorities at or below -1073741824 are checked
		// against the search mode; all others use the retry count.
		if (fileNode.priority <= 0xc0000000) {
			if (!options.isUseRobots())
				result = true;
			else
			if (fileNode.count == 1)
				result = fileNode.limit <= options.getSearchMode();
			else
				result = fileNode.limit <= 1 + options.getSearchMode();
		} else
		if (!options.isUseCookies())
			result = true;
		else
		if (fileNode.count == 1)
			result = fileNode.limit <= options.getRetryCount();
		else
			result = fileNode.limit <= 1 + options.getRetryCount();
		if (!result)
			fileNode.setHighBits(3);
		return result;
	}

	/**
	 * True when pointerNode is mainNode itself or one of its ancestors as found by findParent.
	 */
	private boolean containsNode(FileNode mainNode, FileNode pointerNode) {
		FileNode node = mainNode;
		do {
			if (node == null)
				return false;
			if (node == pointerNode)
				return true;
			node = findParent(node);
		} while (true);
	}

	/**
	 * Walks back through previous siblings until one carries a parent link and returns that
	 * parent, or null when none does.
	 */
	private static FileNode findParent(FileNode fileNode) {
		FileNode node = fileNode;
		do {
			if (node == null)
				return null;
			FileNode parent;
			if ((parent = node.parent) != null)
				return parent;
			node = node.previous;
		} while (true);
	}

	/**
	 * Writes the node count including the root, then every record in pre-order; an empty tree or
	 * an IOException gives false.
	 */
	public final boolean save(RandomAccessFile file, String path, String rootPath) {
		try {
			if (!prepareSave())
				return false;
			file.writeInt(nodeCount + 1);
			saveNodes(getRoot(), file, path, rootPath);
		} catch (IOException ioException) {
			return false;
		}
		return true;
	}

	/**
	 * Numbering must come before linkIndices, which reads each neighbour's lostCount.
	 */
	private boolean prepareSave() {
		FileNode root = getRoot();
		if (root == null) {
			return false;
		} else {
			nodeCount = countNodes(root) - 1;
			if (!linkIndices(root))
				return false;
			return true;
		}
	}

	/**
	 * Stores each node's zero-based pre-order position in lostCount and returns how many nodes
	 * were visited, startNode included.
	 */
	public final int countNodes(FileNode startNode) {
		FileNode node = startNode;
		int index;
		for (index = 0; node != null; node = nextNode(node, startNode)) {
			node.lostCount = index;
			index++;
		}

		return index;
	}

	/**
	 * Overwrites completedCount, errorCount, bytesDone and retries with the pre-order numbers of
	 * the previous sibling, next sibling, parent and first child, or -1 when absent; linkNodes
	 * reads these same fields back after loading.
	 */
	private boolean linkIndices(FileNode startNode) {
		FileNode node = startNode;
		do {
			if (node == null)
				return true;
			node.completedCount = node.previous != null ? node.previous.lostCount : -1;
			node.errorCount = node.next != null ? node.next.lostCount : -1;
			node.bytesDone = node.parent != null ? node.parent.lostCount : -1;
			node.retries = node.firstChild != null ? node.firstChild.lostCount : -1;
			node = nextNode(node, startNode);
		} while (true);
	}

	private boolean saveNodes(FileNode startNode, RandomAccessFile file, String projectPath,
			String rootPath) {
		if (startNode == null)
			return false;
		FileNode node = startNode;
		do {
			if (node == null)
				return true;
			node.save(file, projectPath, rootPath);
			node = nextNode(node, startNode);
		} while (true);
	}

	/**
	 * Reads the stored count, which includes the root, then rebuilds the tree; only an IOException
	 * makes it return false.
	 */
	public final boolean load(RandomAccessFile file, String projectPath, String rootPath) {
		try {
			nodeCount = file.readInt();
			loadNodes(getRoot(), file, projectPath, rootPath);
		} catch (IOException ioException) {
			return false;
		}
		return true;
	}

	private boolean loadNodes(FileNode topNode, RandomAccessFile file, String projectPath,
			String rootPath) {
		if (topNode == null)
			return false;
		Vector nodes = new Vector();
		// Every record is read into a fresh node before any link is resolved, because a link may
		// point to a later record.
		for (int j = 0; j < nodeCount; j++) {
			FileNode node = new FileNode(3);
			node.load(file, projectPath, rootPath);
			nodes.add(node);
		}

		// The cap applies to the count kept afterwards; the loop above has already read every
		// record.
		nodeCount = Math.min(nodeCount, 0x5f5e101);
		linkNodes(nodes);
		// The first record is the pre-order root. It replaces the current root only when loading
		// started from that root, and nodeCount drops by one to leave the root out.
		if (nodeCount > 0) {
			nodeCount--;
			boolean isRoot = false;
			if (topNode == root)
				isRoot = true;
			FileNode rootNode = (FileNode) nodes.get(0);
			if (isRoot)
				root = rootNode;
		}
		nodes.removeAllElements();
		return true;
	}

	/**
	 * Turns each node's four stored numbers into references; a null entry stops the pass early.
	 */
	private boolean linkNodes(Vector nodes) {
		FileNode node;
		int n = nodes.size();
		int i = 0;
		do {
			if (i >= n)
				return true;
			if ((node = (FileNode) nodes.get(i)) == null)
				break;
			// In pre-order, a previous sibling and the parent lie before a node, and the next
			// sibling and first child lie after it, so each search starts in that direction.
			node.previous = findNodeByIndex(nodes, node.completedCount, i, false);
			node.next = findNodeByIndex(nodes, node.errorCount, i, true);
			node.parent = findNodeByIndex(nodes, node.bytesDone, i, false);
			node.firstChild = findNodeByIndex(nodes, node.retries, i, true);
			i++;
		} while (true);
		return true;
	}

	/**
	 * Finds the node whose lostCount equals index by scanning from cycleStart in one direction,
	 * then wrapping over the rest of the vector; -1 means no link. A backward search from position
	 * 4 for index 1 checks positions 4, 3, 2 and 1.
	 */
	private static FileNode findNodeByIndex(Vector nodes, int index, int cycleStart,
			boolean reverseDirection) {
		FileNode node = null;
		if (index == -1) {
			return null;
		} else {
			int count = nodes.size();
			int direction = reverseDirection ? 1 : -1;
			if (reverseDirection) {
				int i = cycleStart;
				do {
					if (i >= count || (node = (FileNode) nodes.get(i)) == null)
						break;
					if (node.lostCount == index)
						return node;
					i += direction;
				} while (true);
				i = 0;
				do {
					if (i >= cycleStart || (node = (FileNode) nodes.get(i)) == null)
						break;
					if (node.lostCount == index)
						return node;
					i += direction;
				} while (true);
			} else
			{
				int j = cycleStart;
				do {
					if (j < 0 || (node = (FileNode) nodes.get(j)) == null)
						break;
					if (node.lostCount == index)
						return node;
					j += direction;
				} while (true);
				j = count - 1;
				do {
					if (j <= cycleStart || (node = (FileNode) nodes.get(j)) == null)
						break;
					if (node.lostCount == index)
						return node;
					j += direction;
				} while (true);
			}
			return null;
		}
	}

	/**
	 * Mirrors the tree into tree. Pre-order guarantees that each parent's treeNode is set before
	 * its children are added under it, and nodes without a parent link are skipped.
	 */
	public final boolean assignValues(ContentTree tree) {
		FileNode rootNode;
		if ((rootNode = getRoot()) == null) {
			return false;
		} else {
			rootNode.treeNode = tree.setRootItem(rootNode.name, rootNode);
			FileNode node = rootNode.firstChild;
			do {
				if (node == null)
					break;
				FileNode parent;
				if ((parent = node.parent) != null)
					node.treeNode = tree.addChildNode(node.name, node, parent.treeNode);
				node = nextNode(node, rootNode);
			} while (true);
			return true;
		}
	}

	/**
	 * Adds to the caller's counters rather than resetting them. Low bits 1 count as used,
	 * otherwise status 3 counts as an orphan, and status 2 nodes always add their size and one
	 * page. countPending turns true at the first node that is neither status 2 nor 5 and passes
	 * isAccessible and checkFit; after that those checks, and checkFit's high-bit marking, are
	 * skipped.
	 */
	public final boolean countStates(FileNode startNode, IntHolder countUsed, IntHolder countOrphans,
			BoolHolder countPending, IntHolder countSize, IntHolder countPages, Project project) {
		if (startNode == null)
			return false;
		FileNode node = startNode;
		for (PathUtils pathHelper = new PathUtils(); node != null; node = nextNode(node, startNode)) {
			if (node.getLowBits() == 1)
				countUsed.value++;
			else
			if (node.getStatus() == 3)
				countOrphans.value++;
			else
			if (node.getStatus() != 2
					&& node.getStatus() != 5 && !countPending.value
					&& pathHelper.isAccessible(node, project)
					&& checkFit(node, project))
				countPending.value = true;
			if (node.getStatus() == 2) {
				countSize.value += node.size;
				countPages.value++;
			}
		}

		return true;
	}

	/**
	 * Adds to the caller's counters for every node except type 1: status 2 counts as downloaded
	 * and adds its size, status 5 as filtered and status 3 as an error.
	 */
	public final boolean countItems(FileNode startNode, IntHolder countFound, IntHolder countDownloaded,
			IntHolder countSize, IntHolder countFiltered, IntHolder countErrors) {
		if (startNode == null)
			return false;
		FileNode node = startNode;
		for (; node != null; node = nextNode(node, startNode)) {
			if (node.type != 1) {
				countFound.value++;
				if (node.getStatus() == 2) {
					countDownloaded.value++;
					countSize.value += node.size;
				} else
				if (node.getStatus() == 5)
					countFiltered.value++;
				else
				if (node.getStatus() == 3)
					countErrors.value++;
			}
		}

		return true;
	}

	/**
	 * restrictUrl 6 matches every node; otherwise only nodes whose status equals restrictUrl, plus
	 * status 5 nodes when restrictUrl is 1, take changeMode. With restrictUrl 6 and changeMode 0,
	 * status 2 nodes become 4 instead of 0. A changeMode of 0 also resets depth, except on the
	 * status 5 path.
	 */
	public final boolean setAllTypes(FileNode startNode, int changeMode, int restrictUrl) {
		FileNode node;
		if (startNode == null)
			return false;
		node = startNode;
		do {
			if (node == null)
				return true;
			if (restrictUrl == 6 || node.getStatus() == restrictUrl) {
				if (restrictUrl == 6 && changeMode == 0) {
					if (node.getStatus() == 2)
						node.setStatus(4);
					else
						node.setStatus(changeMode);
				} else
					node.setStatus(changeMode);
				if (changeMode == 0)
					node.depth = 0;
			} else if (restrictUrl == 1
					&& node.getStatus() == 5)
				node.setStatus(changeMode);
			node = nextNode(node, startNode);
		} while (true);
	}

	/**
	 * Sets the low bits to value and resets depth on each node in the subtree whose status equals
	 * restrictUrl.
	 */
	public final boolean setTypeValue(FileNode startNode, int restrictUrl, int value) {
		if (startNode == null)
			return false;
		FileNode node = startNode;
		do {
			if (node == null)
				return true;
			if (node.getStatus() == restrictUrl) {
				node.setLowBits(value);
				node.depth = 0;
			}
			node = nextNode(node, startNode);
		} while (true);
	}

	/**
	 * Rewrites links in each status 2, count 1, non-CSS file, reports progress after every visited
	 * node, and stops early once the project is stopped.
	 */
	public final boolean convertLinks(FileNode startNode, Project project, int pageCount) {
		if (startNode == null)
			return false;
		int count = 0;
		HtmlLinkScanner linkProcessor = new HtmlLinkScanner(project);
		PathUtils pathHelper = new PathUtils();
		FileNode node = startNode;
		do {
			if (node == null || project.isStopped())
				return true;
			if (node.getStatus() == 2
					&& node.count == 1
					&& !pathHelper.isCssFile(node.localPath))
				linkProcessor.rewriteFile(node);
			String description = "Converting Links...";
			if (pageCount != 0) {
				// The percentage is (count + 1) * 100 / pageCount in integer division, capped at
				// 100, so with pageCount 8 the fourth node shows 50%. A zero pageCount leaves the
				// percentage out and so avoids dividing by zero.
				String num = Integer.toString(
						Math.min(((count + 1) * 100) / pageCount, 100));
				description = new StringBuffer().append(description).append(" (").append(num).append("%)").toString();
			}
			project.notifyText(description, 32);
			count++;
			node = nextNode(node, startNode);
		} while (true);
	}
}
