/*
 * Builds the main window around one Project and keeps the menus, toolbar, contents tree, status
 * panel and log in step with it. The constructor loads Settings and hands them, and the window
 * itself, to the project before any control is touched. Every menu item and toolbar button reports
 * to actionPerformed, which picks the command by comparing the event source with the stored
 * fields. Commands that replace or discard the project first go through askSave, then call
 * reloadTree and updateControls to redraw the tree and recompute which commands are enabled. The
 * remaining public methods forward tree, status, progress and log updates to the matching widget.
 */
package velnobex;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;

/**
 * The main window: a menu bar, a toolbar, the contents tree on the left and, on the right, the
 * status panel and the log. Every command acts on the one Project the window was built with.
 */
public class MainFrame extends JFrame implements ActionListener {
	Project project;
	Settings settings;
	ContentTree tree;
	StatusPanel statusPanel;
	JTextArea logArea;
	JSplitPane splitPane;

	JMenuItem newItem;
	JMenuItem openItem;
	JMenuItem saveItem;
	JMenuItem saveAsItem;
	JMenuItem closeItem;
	/**
	 * Settings keeps at most four recent projects, so four entries are enough.
	 */
	JMenuItem[] recentItems = new JMenuItem[4];
	JMenuItem exitItem;
	JMenuItem startItem;
	JMenuItem stopItem;
	JMenuItem pauseItem;
	JMenuItem convertItem;
	JMenuItem expandItem;
	JMenuItem collapseItem;
	JMenuItem propertiesItem;
	JMenuItem aboutItem;
	JButton startButton;
	JButton stopButton;

	public MainFrame(Project project) {
		this.project = project;
		settings = new Settings();
		// Settings must be loaded before the project receives them and before updateControls reads
		// the recent paths at the end of the constructor.
		settings.load();
		project.setSettings(settings);
		project.setUi(this);

		setTitle(WCClass.getAppTitle());
		// Closing the window runs Exit, which may still be cancelled.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public final void windowClosing(WindowEvent event) {
				exit();
			}
		});

		// The menu bar and toolbar must exist before updateControls runs below, because it calls
		// setEnabled on every item and button field; reordering would throw a
		// NullPointerException.
		buildMenuBar();
		buildToolBar();

		// Tree on the left; status panel and log as two tabs on the right
		tree = new ContentTree(this);
		statusPanel = new StatusPanel();
		logArea = new JTextArea();
		logArea.setEditable(false);
		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab("Status", statusPanel);
		tabs.addTab("Log", new JScrollPane(logArea));
		splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), tabs);
		getContentPane().add(splitPane, BorderLayout.CENTER);

		// The tree is filled from the project only after it has been created and placed in the
		// split pane.
		project.attach(tree);
		statusPanel.logView.setClassifier(project);
		// Sets the first enabled states and the recent labels from the loaded settings.
		updateControls();
	}

	/**
	 * Registering this window as the listener is what lets actionPerformed find the item by
	 * identity.
	 */
	private JMenuItem addMenuItem(JMenu menu, String text) {
		JMenuItem item = new JMenuItem(text);
		item.addActionListener(this);
		menu.add(item);
		return item;
	}

	private void buildMenuBar() {
		JMenuBar menuBar = new JMenuBar();

		JMenu menu = new JMenu("File");
		newItem = addMenuItem(menu, "New Project...");
		openItem = addMenuItem(menu, "Open Project...");
		saveItem = addMenuItem(menu, "Save Project");
		saveAsItem = addMenuItem(menu, "Save Project As...");
		closeItem = addMenuItem(menu, "Close Project");
		menu.addSeparator();
		// The recent entries start blank; updateControls gives them their text and hides those
		// whose stored path is empty.
		for (int i = 0; i < recentItems.length; i++) {
			recentItems[i] = addMenuItem(menu, "");
		}
		menu.addSeparator();
		exitItem = addMenuItem(menu, "Exit");
		menuBar.add(menu);

		menu = new JMenu("Download");
		startItem = addMenuItem(menu, "Start Download");
		stopItem = addMenuItem(menu, "Stop Download");
		pauseItem = addMenuItem(menu, "Pause Download");
		menu.addSeparator();
		convertItem = addMenuItem(menu, "Convert Links");
		menuBar.add(menu);

		menu = new JMenu("View");
		expandItem = addMenuItem(menu, "Expand All");
		collapseItem = addMenuItem(menu, "Collapse All");
		menu.addSeparator();
		propertiesItem = addMenuItem(menu, "Properties...");
		menuBar.add(menu);

		menu = new JMenu("Help");
		aboutItem = addMenuItem(menu, "About VelnoBex");
		menuBar.add(menu);

		setJMenuBar(menuBar);
	}

	private void buildToolBar() {
		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		startButton = new JButton(new ImageIcon(WCClass.getImageResource("toolbar/start.gif")));
		startButton.setToolTipText("Start Download");
		startButton.addActionListener(this);
		toolBar.add(startButton);
		stopButton = new JButton(new ImageIcon(WCClass.getImageResource("toolbar/stop.gif")));
		stopButton.setToolTipText("Stop Download");
		stopButton.addActionListener(this);
		toolBar.add(stopButton);
		getContentPane().add(toolBar, BorderLayout.NORTH);
	}

	/**
	 * Sources are compared by reference, so each menu item and button must be the same object
	 * stored in its field; the start and stop menu items share handlers with their toolbar
	 * buttons.
	 */
	public final void actionPerformed(ActionEvent event) {
		Object source = event.getSource();
		if (source == newItem) newProject();
		else if (source == openItem) openProject();
		else if (source == saveItem) saveProject(false);
		else if (source == saveAsItem) saveProject(true);
		else if (source == closeItem) closeProject();
		else if (source == exitItem) exit();
		else if (source == startItem || source == startButton) startDownload();
		else if (source == stopItem || source == stopButton) stopDownload();
		else if (source == pauseItem) {
			// The one pause item both pauses and resumes, depending on the current state;
			// updateControls relabels it to match.
			if (project.isPaused()) resumeDownload();
			else pauseDownload();
		}
		else if (source == convertItem) project.startLinkConversion();
		else if (source == expandItem) tree.expandAll();
		else if (source == collapseItem) tree.collapseAll();
		else if (source == propertiesItem) tree.showProperties();
		else if (source == aboutItem) new AboutDialog(this).show();
		else {
			// The recent item at index i opens settings.getRecent(i), so the third entry opens
			// getRecent(2).
			for (int i = 0; i < recentItems.length; i++) {
				if (source == recentItems[i]) openProject(settings.getRecent(i));
			}
		}
	}

	public final Rectangle getSavedBounds() {
		return settings.getWindowBounds();
	}

	public final void finishLayout() {
		// Restores the divider position that exit stores with setSidePaneWidth.
		splitPane.setDividerLocation(settings.getSidePaneWidth());
		tree.expandTopLevels();
	}

	/**
	 * ParentDisablingDialog releases the window with false while a dialog shows.
	 */
	public final void setBusy(boolean busy) {
		// The flag goes straight to setEnabled, so true enables the frame and false disables it.
		setEnabled(busy);
	}

	/**
	 * Asks to save a changed project. Returns false when the user cancels or the save fails.
	 */
	private boolean askSave() {
		// With nothing loaded or nothing changed there is nothing to lose, so the caller proceeds
		// without a prompt.
		if (!project.isLoaded() || !project.isChanged()) {
			return true;
		}
		int answer = JOptionPane.showConfirmDialog(this, "Save the changes to the project?",
		                                           WCClass.getAppTitle(), JOptionPane.YES_NO_CANCEL_OPTION);
		if (answer == JOptionPane.YES_OPTION) {
			// Yes proceeds only if saving succeeds; cancelling the file chooser or a failed write
			// both return false and stop the caller.
			return saveProject(false);
		}
		// No proceeds without saving; Cancel or closing the dialog returns false.
		return answer == JOptionPane.NO_OPTION;
	}

	private JFileChooser createProjectChooser() {
		JFileChooser chooser = new JFileChooser();
		ExtensionFileFilter filter = new ExtensionFileFilter();
		filter.addExtension("wcj");
		filter.setDescription("VelnoBex Projects");
		chooser.setFileFilter(filter);
		return chooser;
	}

	/**
	 * The project file in the save folder, named from the project title.
	 */
	private File defaultProjectFile() {
		return new File(project.options.saveFolder, new PathUtils().buildProjectFileName(project.options));
	}

	public final void newProject() {
		if (!askSave()) {
			return;
		}
		// The old project is closed before the wizard shows, so cancelling the wizard leaves no
		// project loaded; the tree is reloaded in either case.
		project.closeProject();
		NewProjectWizard wizard = new NewProjectWizard(this, true, project.options, settings);
		wizard.show();
		if (wizard.isFinished()) {
			// The root takes the project title the wizard stored
			project.newProject();
		}
		reloadTree();
		// Before a download starts straight from the wizard, the project is saved to its default
		// file in the save folder, so it has a file path and a recent-list entry.
		if (wizard.isFinished() && wizard.isStartDownload()) {
			// The save folder may not exist yet, and the save would fail without it.
			new File(project.options.saveFolder).mkdirs();
			String path = defaultProjectFile().getPath();
			project.saveProject(path);
			project.setFilePath(path);
			settings.addRecent(path);
			startDownload();
		}
		updateControls();
	}

	public final void openProject() {
		JFileChooser chooser = createProjectChooser();
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		openProject(chooser.getSelectedFile().getPath());
	}

	public final void openProject(String path) {
		// On failure the tree, recent list and controls are left unchanged.
		if (!project.loadProject(path)) {
			JOptionPane.showMessageDialog(this, "The project " + path + " could not be opened.",
			                              WCClass.getAppTitle(), JOptionPane.ERROR_MESSAGE);
			return;
		}
		reloadTree();
		settings.addRecent(path);
		updateControls();
	}

	/**
	 * With chooseFile, or when the project has no file yet, the user picks the file; the chooser
	 * starts in the save folder with the name built from the project title.
	 */
	public final boolean saveProject(boolean chooseFile) {
		String path = project.getFilePath();
		// An empty path means the project has never been saved, so the user is asked for a file.
		if (chooseFile || path.length() == 0) {
			JFileChooser chooser = createProjectChooser();
			chooser.setSelectedFile(defaultProjectFile());
			if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
				return false;
			}
			path = chooser.getSelectedFile().getPath();
		}
		if (!project.saveProject(path)) {
			JOptionPane.showMessageDialog(this, "The project could not be saved to " + path + ".",
			                              WCClass.getAppTitle(), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// The path is recorded only after a successful save, so a failed Save As keeps the old
		// file path.
		project.setFilePath(path);
		// updateControls then shows the new path at the top of the recent entries.
		settings.addRecent(path);
		updateControls();
		return true;
	}

	public final void closeProject() {
		if (!askSave()) {
			return;
		}
		project.closeProject();
		reloadTree();
		statusPanel.clearFields();
		clearLogView();
		updateControls();
	}

	/**
	 * Stores the window bounds and the divider in the settings, saves them, and ends the program.
	 */
	public final void exit() {
		// A running download is stopped before the prompt, so a cancelled exit still leaves the
		// download stopped.
		if (project.isRunning()) {
			project.stop();
		}
		// Bounds and divider are stored only after the user confirms, so a cancelled exit writes
		// no settings.
		if (!askSave()) {
			return;
		}
		settings.setWindowBounds(getBounds());
		settings.setSidePaneWidth(splitPane.getDividerLocation());
		// The settings folder is created first, because saving into a missing folder would fail.
		new File(settings.dir).mkdirs();
		settings.save();
		System.exit(0);
	}

	public final void startDownload() {
		// If the user cancels the options dialog, nothing is cleared and no download starts.
		if (!project.showOptions()) {
			return;
		}
		statusPanel.clearFields();
		project.startDownload();
	}

	public final void stopDownload() {
		project.stop();
	}

	public final void pauseDownload() {
		project.setPaused(true);
		updateControls();
	}

	public final void resumeDownload() {
		project.setPaused(false);
		updateControls();
	}

	/**
	 * Takes the first selected item's URL apart into the parts FilterSettings.matches compares:
	 * the host, the folder and the file.
	 */
	public final void addUrlFilter() {
		// Only the first selected item is used; with no selection the command does nothing.
		Vector items = tree.getSelectedItems();
		if (items.size() == 0) {
			return;
		}
		String url = ((FileNode) items.get(0)).getUrl();
		PathUtils parts = new PathUtils();
		CrawlSettings.FilterSettings filter = new CrawlSettings.FilterSettings();
		filter.scheme = PathUtils.schemeCode(url);
		filter.server = parts.getServer(url);
		filter.directory = parts.getDirectory(url);
		filter.fileName = parts.getFileName(url);
		UrlFilterDialog dialog = new UrlFilterDialog(this, true, filter);
		dialog.show();
		// The filter joins the project rules only if the dialog is accepted, and marking the
		// project changed makes askSave prompt before the rule could be lost.
		if (dialog.isAccepted()) {
			project.options.rules.add(filter);
			project.setChanged(true);
		}
	}

	public final void toggleSelection() {
		project.toggleItems(tree.getSelectedItems());
	}

	public final void refreshContents() {
		reloadTree();
	}

	public final void deleteContents() {
		// The project contents are reset before the tree is rebuilt, so the tree shows the emptied
		// project.
		project.resetProject();
		reloadTree();
	}

	public final void reloadTree() {
		// The root is cleared before attach so the project's nodes are not added twice.
		tree.resetRoot();
		project.attach(tree);
		tree.expandTopLevels();
	}

	public final void updateItem(boolean subLevels, FileNode item, int convert) {
		tree.updateNode(subLevels, item, convert);
	}

	public final void updateStatus(String url, String size, String status, int thread, int columns) {
		statusPanel.addFileEntry(url, size, status, thread, columns);
	}

	public final void setStatusText(String text, int field) {
		statusPanel.setStatusField(text, field);
	}

	public final void setProgress(int progress) {
		statusPanel.onProgress(progress);
	}

	public final void clearLogView() {
		logArea.setText("");
	}

	public final void appendLog(String text) {
		logArea.append(text);
	}

	public final void downloadFinished() {
		reloadTree();
		updateControls();
	}

	/**
	 * Enables or disables the commands that change the project while a run starts.
	 */
	public final void setControlsEnabled(boolean enabled) {
		// Only these five commands are changed; the next updateControls call recomputes all of
		// them from the project state.
		newItem.setEnabled(enabled);
		openItem.setEnabled(enabled);
		closeItem.setEnabled(enabled);
		startItem.setEnabled(enabled);
		startButton.setEnabled(enabled);
	}

	public final void updateControls() {
		boolean loaded = project.isLoaded();
		// A refresh counts as running here, so the project commands stay disabled during it, but
		// pausing is allowed only during an actual download.
		boolean running = project.isRunning() || project.isRefreshing();
		newItem.setEnabled(!running);
		openItem.setEnabled(!running);
		saveItem.setEnabled(loaded);
		saveAsItem.setEnabled(loaded);
		closeItem.setEnabled(loaded && !running);
		startItem.setEnabled(loaded && !running);
		startButton.setEnabled(loaded && !running);
		stopItem.setEnabled(running);
		stopButton.setEnabled(running);
		pauseItem.setEnabled(project.isRunning());
		pauseItem.setText(project.isPaused() ? "Resume Download" : "Pause Download");
		convertItem.setEnabled(loaded && !running);
		propertiesItem.setEnabled(loaded);
		PathUtils paths = new PathUtils();
		for (int i = 0; i < recentItems.length; i++) {
			String path = settings.getRecent(i);
			// Entries are numbered from one and the path is shortened to 40 characters, so index 0
			// shows as "1 " followed by the shortened path.
			recentItems[i].setText((i + 1) + " " + paths.shortenPath(path, 40));
			// Empty recent slots are hidden rather than shown as blank items.
			recentItems[i].setVisible(path.length() != 0);
			recentItems[i].setEnabled(!running);
		}
		String title = WCClass.getAppTitle();
		if (loaded) {
			// While a project is loaded, its title follows the application title, separated by a
			// dash.
			title = title + " - " + project.options.getTitle();
		}
		setTitle(title);
	}
}
