/*
 * Runs the whole program against the small site that Gui serves, then checks what a run leaves on
 * disk, in the tree and in the log. Each test makes sure the site is up, starts the program, sets
 * up a project with Gui.newProject and runs it with Gui.download. Gui.download returns only after
 * the run has ended, so the checks that follow see finished files.
 */
package velnobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.Test;

class CrawlTest {

	/**
	 * Walks the tree in preorder, so the project root comes first and its items follow.
	 * MainFrameTest uses this as well.
	 */
	static List<String> treeLabels(ContentTree tree) {
		List<String> labels = new ArrayList<>();
		Enumeration<?> nodes = ((DefaultMutableTreeNode) tree.getModel().getRoot()).preorderEnumeration();
		while (nodes.hasMoreElements()) {
			labels.add(((DefaultMutableTreeNode) nodes.nextElement()).getUserObject().toString());
		}
		return labels;
	}

	@Test
	void crawlSavesTheSiteFillsTheTreeWritesTheLogAndConvertsLinks() throws Exception {
		Gui.site();
		WCClass app = Gui.start();
		Gui.newProject(app.downloadJob, "Crawl");
		Gui.download(app);

		File folder = new File(Gui.home, "Crawl");
		for (String name : new String[] {"index.html", "page2.html", "sub/page3.html", "secret.html",
		                                 "style.css", "logo.gif", "bg.gif"}) {
			assertTrue(new File(folder, name).isFile(), name);
		}
		List<String> labels = treeLabels(app.mainFrame.tree);
		assertEquals("Crawl", labels.get(0));
		// Eight is the project root plus the seven files checked above.
		assertEquals(8, labels.size(), labels.toString());
		assertTrue(Gui.read(new File(folder, "Crawl.log")).contains("Download is Completed"));
		String index = Gui.read(new File(folder, "index.html"));
		// The site writes this link as an absolute URL to the local server, so a relative href
		// shows that links were converted.
		assertTrue(index.contains("href=\"sub/page3.html\""), index);
		assertFalse(index.contains("127.0.0.1"), index);
		// A comment left open at the end of the page is kept
		assertTrue(index.endsWith("<!-- tail"), index);
	}

	@Test
	void aLetterRangeInTheStartUrlFetchesEachPage() throws Exception {
		Gui.site();
		for (String letter : new String[] {"a", "b", "c"}) {
			Gui.pages.put("/page" + letter + ".html", "<html>" + letter + "</html>");
		}
		WCClass app = Gui.start();
		Gui.newProject(app.downloadJob, "Range");
		// The start URL is changed on the event thread, like the other project edits in these
		// tests; {:a-c} is expected to stand for the pages a, b and c.
		Gui.onEdt(() -> app.downloadJob.options.startUrls[0] = Gui.url("page{:a-c}.html"));
		Gui.download(app);
		for (String letter : new String[] {"a", "b", "c"}) {
			assertEquals("<html>" + letter + "</html>", Gui.read(new File(Gui.home, "Range/page" + letter + ".html")));
		}
	}
}
