/*
 * Drives the main window through its menu items, buttons and dialogs, and checks what users see
 * and what lands on disk. Each test starts a new program and disposes its frame afterwards.
 * Commands that open a modal dialog are queued with Gui.later, so the test thread can wait for the
 * dialog and click in it, while direct actions run through Gui.onEdt. Several tests first run a
 * full download so the tree has items to select.
 */
package velnobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Enumeration;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MainFrameTest {
	WCClass app;
	MainFrame frame;
	Project project;

	@BeforeEach
	void start() throws Exception {
		Gui.site();
		// The pause test raises this shared delay, so each test sets it back to zero.
		Gui.delayMillis = 0;
		app = Gui.start();
		frame = app.mainFrame;
		project = app.downloadJob;
	}

	@AfterEach
	void close() throws Exception {
		Gui.onEdt(frame::dispose);
	}

	/**
	 * Selects the first node in preorder whose label matches, and fails on the event thread if
	 * there is none.
	 */
	void select(String label) throws Exception {
		Gui.onEdt(() -> {
			Enumeration<?> nodes = ((DefaultMutableTreeNode) frame.tree.getModel().getRoot()).preorderEnumeration();
			while (nodes.hasMoreElements()) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
				if (node.getUserObject().toString().equals(label)) {
					frame.tree.setSelectionPath(new TreePath(node.getPath()));
					return;
				}
			}
			throw new AssertionError("no item " + label);
		});
	}

	FileNode selectedItem() {
		return (FileNode) frame.tree.getSelectedItems().get(0);
	}

	/** Starts the next run as the given download type and waits for it to end. */
	void downloadAs(String type) throws Exception {
		// Queued, not waited on, because startDownload first shows the modal choice of download
		// type.
		Gui.later(frame::startDownload);
		DownloadTypeDialog dialog = Gui.waitFor(DownloadTypeDialog.class);
		Gui.click(dialog, type);
		Gui.click(dialog, "Start Download");
		Gui.click(Gui.waitFor(ProgressDialog.class), "Start now");
		Gui.waitUntil(() -> !project.isRunning());
	}

	/**
	 * Reads the component at the given index of the wizard's current page as a text field.
	 */
	static JTextField field(NewProjectWizard wizard, int index) {
		return (JTextField) wizard.getCurrentPage().getComponent(index);
	}

	@Test
	void wizardMakesSavesAndStartsAProject() throws Exception {
		Gui.later(frame::newProject);
		NewProjectWizard wizard = Gui.waitFor(NewProjectWizard.class);
		File folder = new File(Gui.home, "Wizard");
		// Goes through at most ten pages and stops once the wizard closes. Pages 1, 3, 6 and 9 get
		// the title, the start URL, the folder and start-now.
		for (int page = 0; page < 10 && wizard.isShowing(); page++) {
			Gui.onEdt(() -> {
				switch (wizard.pageIndex) {
				case 1: field(wizard, wizard.titleFieldIndex).setText("Wizard"); break;
				case 3: field(wizard, wizard.startUrlFieldIndex).setText(Gui.url("index.html")); break;
				case 6: field(wizard, wizard.directoryFieldIndex).setText(folder.getPath()); break;
				case 9: ((JCheckBox) wizard.getCurrentPage().getComponent(wizard.startNowCheckIndex)).setSelected(true); break;
				}
				// The key listeners recheck a page; typed text is checked the same way
				NewProjectWizard.revalidate(wizard);
				wizard.nextButton.doClick();
			});
		}
		Gui.click(Gui.waitFor(ProgressDialog.class), "Start now");
		Gui.waitUntil(() -> !project.isRunning());
		// An empty task on the event thread runs after all work already queued there, so the
		// checks below see the updated window.
		Gui.onEdt(() -> { });

		File saved = new File(folder, "Wizard.wcj");
		assertTrue(saved.isFile());
		// The saved project must be first in the recent list.
		assertEquals(saved.getPath(), frame.settings.getRecent(0));
		assertTrue(new File(folder, "page2.html").isFile());
		assertTrue(CrawlTest.treeLabels(frame.tree).contains("page2.html"));
		assertTrue(frame.logArea.getText().contains("Download is Completed"));
		assertTrue(frame.getTitle().endsWith("Wizard"));
	}

	@Test
	void pauseResumeStopAndContinue() throws Exception {
		Gui.newProject(project, "Paused");
		// Each request waits half a second, so the run is still going when it is paused and
		// stopped.
		Gui.delayMillis = 500;
		Gui.later(frame::startDownload);
		// The file table shows a fetched file while the run goes on
		Gui.waitUntil(() -> String.valueOf(frame.statusPanel.logView.getValueAt(0, 0)).endsWith(".html"));
		Gui.onEdt(frame.pauseItem::doClick);
		assertTrue(project.isPaused());
		assertEquals("Resume Download", frame.pauseItem.getText());
		Gui.onEdt(frame.pauseItem::doClick);
		assertFalse(project.isPaused());
		Gui.onEdt(frame.stopButton::doClick);
		// After stop, the progress dialog is cancelled instead of starting link conversion.
		Gui.click(Gui.waitFor(ProgressDialog.class), "Cancel");
		Gui.waitUntil(() -> !project.isRunning());
		Gui.delayMillis = 0;
		assertTrue(Gui.read(new File(Gui.home, "Paused/Paused.log")).contains("Download is Stopped"));
		// In the site only page2.html links to secret.html, so a run stopped this early has not
		// saved it.
		assertFalse(new File(Gui.home, "Paused/secret.html").exists());

		// The next start asks how to go on
		downloadAs("Continue previous download");
		assertTrue(new File(Gui.home, "Paused/secret.html").isFile());
	}

	@Test
	void convertLinksRewritesSavedPages() throws Exception {
		Gui.newProject(project, "Convert");
		// A save folder on another drive than the temporary files
		File folder = Files.createTempDirectory(new File("/dev/shm").toPath(), "Convert").toFile();
		Gui.onEdt(() -> project.options.saveFolder = folder.getPath());
		Gui.later(frame::startDownload);
		// Cancelling the progress dialog skips link conversion, so the saved page still holds the
		// absolute URL checked next.
		Gui.click(Gui.waitFor(ProgressDialog.class), "Cancel");
		Gui.waitUntil(() -> !project.isRunning());
		File index = new File(folder, "index.html");
		assertTrue(Gui.read(index).contains(Gui.url("sub/page3.html")));

		Gui.onEdt(frame.convertItem::doClick);
		// Polled because the rewritten file may appear after the click returns; a read that fails
		// in the meantime counts as not done yet.
		Gui.waitUntil(() -> {
			try {
				return Gui.read(index).contains("href=\"sub/page3.html\"");
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	void statusPanelEstimatesTheRestAndShowsRowsFarPastTheEnd() throws Exception {
		StatusPanel panel = frame.statusPanel;
		Gui.onEdt(() -> {
			panel.setStatusField("100", 128);
			panel.setStatusField("10", 8);
			panel.onProgress(-1);
		});
		JTextField elapsed = panelField("elapsedField");
		JTextField remaining = panelField("remainingField");
		Gui.waitUntil(() -> seconds(elapsed) >= 1);
		// 10 of 100 done: nine times the time taken is left
		Gui.onEdt(() -> assertTrue(seconds(remaining) >= 5 * seconds(elapsed), remaining.getText()));
		Gui.onEdt(() -> panel.onProgress(-2));

		LinkTable table = panel.logView;
		Gui.onEdt(() -> {
			// Adding at index 7 to an empty table must grow it to eight rows, and row 5, which no
			// call filled, must still render.
			table.addRow(Gui.url("far.html"), "1 KB", "Done", 7, 7);
			assertEquals(8, table.getRowCount());
			table.prepareRenderer(table.getCellRenderer(5, 0), 5, 0);
		});
	}

	JTextField panelField(String name) throws Exception {
		// The fields are private, so they are read through reflection.
		java.lang.reflect.Field field = StatusPanel.class.getDeclaredField(name);
		field.setAccessible(true);
		return (JTextField) field.get(frame.statusPanel);
	}

	/**
	 * Reads h:m:s as seconds, for example "00:01:05" gives 65; text with fewer than three parts
	 * counts as 0.
	 */
	static int seconds(JTextField field) {
		String[] parts = field.getText().trim().split(":");
		return parts.length < 3 ? 0 : Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Integer.parseInt(parts[2]);
	}

	@Test
	void urlFilterKeepsAPageOutOfTheNextRun() throws Exception {
		Gui.newProject(project, "Filter");
		Gui.download(app);
		select("secret.html");
		Gui.later(frame::addUrlFilter);
		UrlFilterDialog dialog = Gui.waitFor(UrlFilterDialog.class);
		Gui.click(dialog, "Exclude");
		Gui.click(dialog, "OK");
		// Waits for the dialog's rule to reach the project options before the next run.
		Gui.waitUntil(() -> project.options.rules.size() == 1);

		File folder = new File(Gui.home, "Filter");
		// Both files are removed, so the next run must fetch page2.html again but keep secret.html
		// out.
		new File(folder, "secret.html").delete();
		new File(folder, "page2.html").delete();
		Gui.download(app);
		assertTrue(new File(folder, "page2.html").isFile());
		assertFalse(new File(folder, "secret.html").exists());
	}

	@Test
	void selectedItemsAreDownloadedNext() throws Exception {
		Gui.newProject(project, "Selected");
		Gui.download(app);
		select("page2.html");
		Gui.onEdt(frame::toggleSelection);
		// The selected item's low bits are expected to read 1 after the toggle.
		assertEquals(1, selectedItem().getLowBits());

		File folder = new File(Gui.home, "Selected");
		new File(folder, "page2.html").delete();
		new File(folder, "logo.gif").delete();
		// Only the toggled page2.html is fetched again; logo.gif stays deleted.
		downloadAs("Download only selected files");
		assertTrue(new File(folder, "page2.html").isFile());
		assertFalse(new File(folder, "logo.gif").exists());
	}

	@Test
	void enterOpensTheSavedFile() throws Exception {
		Gui.newProject(project, "Open");
		Gui.download(app);
		select("logo.gif");
		// The environment variable OPEN_RECORD names a file that, after Enter, must hold the file
		// URL of the selected item.
		File record = new File(System.getenv("OPEN_RECORD"));
		record.delete();
		// The key event is sent straight to the tree, as a pressed Enter key would be.
		Gui.onEdt(() -> frame.tree.dispatchEvent(new KeyEvent(frame.tree, KeyEvent.KEY_PRESSED,
			System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n')));
		Gui.waitUntil(record::isFile);
		assertEquals("file://" + new File(Gui.home, "Open/logo.gif").getPath(), Gui.read(record).trim());
	}

	@Test
	void propertiesShowTheLinkAndTheWebsite() throws Exception {
		Gui.newProject(project, "Props");
		Gui.download(app);
		select("page2.html");
		Gui.later(frame.propertiesItem::doClick);
		LinkProperties link = Gui.waitFor(LinkProperties.class);
		assertEquals(Gui.url("page2.html"), link.url);
		assertEquals(new File(Gui.home, "Props/page2.html").getPath(), link.fileName);
		Gui.click(link, "Close");

		select("Props");
		Gui.later(frame.propertiesItem::doClick);
		WebsitePropertiesDialog site = Gui.waitFor(WebsitePropertiesDialog.class);
		// The site has seven files, all found and all saved.
		assertEquals("7", site.foundLinks);
		assertEquals("7", site.downloadedLinks);
		Gui.click(site, "Close");
	}

	@Test
	void saveCloseAndReopenFromTheRecentList() throws Exception {
		Gui.newProject(project, "Saved");
		Gui.download(app);
		File file = new File(Gui.home, "Saved/Saved.wcj");
		// Saving with true shows a file chooser; approving its proposed selection is expected to
		// write Saved.wcj into the project folder.
		Gui.later(() -> frame.saveProject(true));
		JFileChooser chooser = Gui.find(Gui.waitFor(JDialog.class), JFileChooser.class, null);
		Gui.onEdt(chooser::approveSelection);
		Gui.waitUntil(file::isFile);
		Gui.onEdt(() -> { });
		assertEquals(file.getPath(), project.getFilePath());

		Gui.onEdt(frame.closeItem::doClick);
		assertFalse(project.isLoaded());
		// A closed project leaves only the root in the tree.
		assertEquals(1, CrawlTest.treeLabels(frame.tree).size());

		// Reopening from the first recent entry must bring back all eight labels and the log.
		Gui.onEdt(frame.recentItems[0]::doClick);
		assertTrue(project.isLoaded());
		assertEquals(8, CrawlTest.treeLabels(frame.tree).size());
		assertTrue(frame.logArea.getText().contains("Download is Completed"));
	}

	@Test
	void closingAChangedProjectAsksToSave() throws Exception {
		Gui.newProject(project, "Changed");
		Gui.later(frame::closeProject);
		// Cancel keeps the project open; No closes it without writing a file.
		Gui.click(Gui.waitFor(JDialog.class), "Cancel");
		Gui.onEdt(() -> { });
		assertTrue(project.isLoaded());

		Gui.later(frame::closeProject);
		Gui.click(Gui.waitFor(JDialog.class), "No");
		Gui.onEdt(() -> { });
		assertFalse(project.isLoaded());
		assertFalse(new File(Gui.home, "Changed.wcj").exists());

		// Yes saves the project to its file before it closes
		Gui.newProject(project, "Changed");
		project.setFilePath(new File(Gui.home, "Changed.wcj").getPath());
		Gui.later(frame::closeProject);
		Gui.click(Gui.waitFor(JDialog.class), "Yes");
		Gui.onEdt(() -> { });
		assertFalse(project.isLoaded());
		assertTrue(new File(Gui.home, "Changed.wcj").isFile());
	}

	@Test
	void openingAFileThatIsNoProjectShowsAnError() throws Exception {
		File bad = new File(Gui.home, "bad.wcj");
		// The file has a project extension but not a project's content; the error must name the
		// file.
		Files.write(bad.toPath(), "not a project".getBytes());
		Gui.later(() -> frame.openProject(bad.getPath()));
		JOptionPane message = Gui.find(Gui.waitFor(JDialog.class), JOptionPane.class, null);
		assertTrue(message.getMessage().toString().contains("bad.wcj"));
		Gui.click(Gui.waitFor(JDialog.class), "OK");
		assertFalse(project.isLoaded());
	}

	@Test
	void aboutBoxShows() throws Exception {
		Gui.later(frame.aboutItem::doClick);
		Gui.click(Gui.waitFor(AboutDialog.class), "OK");
	}

	@Test
	void exitKeepsTheWindowPlaceForTheNextStart() throws Exception {
		Rectangle place = new Rectangle(40, 50, 700, 500);
		// The display reports where a new window went a little later, and that can undo a move
		Gui.waitUntil(() -> {
			try {
				Gui.onEdt(() -> frame.setBounds(place));
				Thread.sleep(300);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			return frame.getBounds().equals(place);
		});
		SecurityManager manager = System.getSecurityManager();
		// Turns exit into a SecurityException so the test JVM keeps running. All other permission
		// checks pass, so the old manager can be put back.
		System.setSecurityManager(new SecurityManager() {
			public void checkExit(int status) {
				throw new SecurityException("exit");
			}
			public void checkPermission(java.security.Permission permission) {
			}
		});
		try {
			Gui.onEdt(frame.exitItem::doClick);
		} catch (java.lang.reflect.InvocationTargetException expected) {
		} finally {
			System.setSecurityManager(manager);
		}
		// A new start must place its window where the exited one was.
		WCClass next = Gui.start();
		assertEquals(place, next.mainFrame.getBounds());
		Gui.onEdt(next.mainFrame::dispose);
	}
}
