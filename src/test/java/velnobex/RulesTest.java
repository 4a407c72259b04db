package velnobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The rules a crawl rests on: where a URL is saved, how links are made relative, which URLs the
 * filters let through, what a project file keeps, and which links a page yields.
 */
class RulesTest {
	final PathUtils paths = new PathUtils();

	/** A project saving http://h/dir/index.html into folder, as prepareDownload sets it up. */
	static Project project(File folder) {
		Project project = new Project();
		project.options.title = "Rules";
		project.options.startUrls[0] = "http://h/dir/index.html";
		project.options.saveFolder = folder.getPath();
		project.newProject();
		project.resolveStartUrl(true);
		project.currentFile = "http://h/dir/";
		return project;
	}

	String local(Project project, String url) {
		return paths.buildLocalPath(url, true, true, project, new StringHolder());
	}

	@Test
	void localPathsFollowTheSiteLayout() throws Exception {
		File folder = Files.createTempDirectory("save").toFile();
		Project project = project(folder);
		String save = folder.getPath();
		assertEquals(save + "/index.html", local(project, "http://h/dir/index.html"));
		assertEquals(save + "/a/b.html", local(project, "http://h/dir/a/b.html"));
		// A folder gets the default page, a parent folder an "Upper" folder
		assertEquals(save + "/sub/default.htm", local(project, "http://h/dir/sub/"));
		assertEquals(save + "/Upper1/default.htm", local(project, "http://h/"));
		// Another server keeps its host name as a folder
		assertEquals(save + "/other/x/y.gif", local(project, "http://other/x/y.gif"));
		// A query gets a character a file name may hold; escapes are decoded
		assertEquals(save + "/q.php^a=1", local(project, "http://h/dir/q.php?a=1"));
		assertEquals(save + "/My Page.html", local(project, "http://h/dir/My%20Page.html"));
	}

	@Test
	void linksAreResolvedAndMadeRelativeToTheirPage() {
		Project project = project(new File("/tmp"));
		assertEquals("http://h/dir/x.html", paths.resolveRelativePath("../x.html", "http://h/dir/sub/", "http://h/dir/sub/p.html", project));
		assertEquals("http://h/top.html", paths.resolveRelativePath("/top.html", "http://h/dir/sub/", "http://h/dir/sub/p.html", project));
		assertEquals("http://h/dir/sub/my%20page.html", paths.resolveRelativePath("my page.html", "http://h/dir/sub/", "http://h/dir/sub/p.html", project));

		assertEquals("../sub/a.html", paths.makeRelativePath("http://h/dir/sub/a.html", "http://h/dir/other/"));
		assertEquals("sub/a.html", paths.makeRelativePath("http://h/dir/sub/a.html", "http://h/dir/"));
		assertEquals("http://x/dir/a.html", paths.makeRelativePath("http://x/dir/a.html", "http://h/dir/"));
		// Only the scheme at the start counts, not one in the query
		assertEquals("./a.html?u=http://x/", paths.makeRelativePath("https://h/dir/a.html?u=http://x/", "https://h/dir/"));
		// A project file's link below the start folder is read back whole
		assertEquals("http://h/dir/sub/x.html", paths.resolveAgainst("/sub/x.html", "http://h/dir/"));

		// A link in a saved page points at the local copy, anchor kept
		StringHolder directory = new StringHolder();
		directory.value = "http://h/dir/sub/";
		StringHolder link = new StringHolder();
		project.options.setConvertMode(0);
		String page = project.getStartUrl() + "sub/p.html";
		assertTrue(paths.resolveLink("../a/b.html#x", directory, page, link, true, project));
		assertEquals("../a/b.html#x", link.value);
		// With convert mode 1 the local copy must exist
		project.options.setConvertMode(1);
		assertFalse(paths.resolveLink("../a/b.html", directory, page, link, true, project));

		// Only the link value is replaced, not the same text elsewhere
		assertEquals("<a href=\"y.html\">x.html</a>", PathUtils.replaceLinkTarget("<a href=\"x.html\">x.html</a>", "x.html", "y.html"));
	}

	static CrawlSettings.FilterSettings rule(boolean include, String host, String folder, String file) {
		CrawlSettings.FilterSettings rule = new CrawlSettings.FilterSettings();
		rule.include = include;
		rule.server = host;
		rule.directory = folder;
		rule.fileName = file;
		return rule;
	}

	boolean accessible(Project project, String url, int typeCode) {
		FileNode node = new FileNode(2);
		node.setUrl(url);
		node.count = typeCode;
		return paths.isAccessible(node, project);
	}

	@Test
	void urlRulesDecideWhatIsFetched() {
		Project project = project(new File("/tmp"));
		assertTrue(accessible(project, "http://h/dir/page.html", 1));
		// Another server is kept out, and the node tells why
		FileNode other = new FileNode(2);
		other.setUrl("http://other/page.html");
		other.count = 1;
		assertFalse(paths.isAccessible(other, project));
		other.setStatus(5);
		assertEquals("Filtered out - file is located on a different server", other.getStatusText());

		// An exclude rule for one file keeps just that file out
		project.options.rules.add(rule(false, "h", "dir", "secret.html"));
		assertFalse(accessible(project, "http://h/dir/secret.html", 1));
		assertTrue(accessible(project, "http://h/dir/open.html", 1));
		// An include rule naming more parts outscores an exclude rule naming fewer
		project.options.rules.add(rule(false, "h", "", ""));
		project.options.rules.add(rule(true, "h", "dir", "*.gif"));
		assertFalse(accessible(project, "http://h/dir/open.html", 1));
		assertTrue(accessible(project, "http://h/dir/logo.gif", 2));
		// The include rule also lets another server in
		project.options.rules.add(rule(true, "other", "", ""));
		assertTrue(accessible(project, "http://other/page.html", 1));
	}

	@Test
	void settingsAndRulesSurviveSaveAndLoad() throws Exception {
		CrawlSettings saved = project(new File("/tmp")).options;
		saved.rules.add(rule(false, "h", "dir", "secret.html"));
		saved.rules.add(rule(false, "x", "", ""));
		saved.username = "user";
		saved.password = "password";
		saved.setOrder(2);
		File file = Files.createTempFile("settings", ".bin").toFile();
		try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
			assertTrue(saved.save(out));
		}
		CrawlSettings loaded = new CrawlSettings();
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			assertTrue(loaded.load(in));
		}
		assertTrue(loaded.equalsSettings(saved));
		assertEquals(2, loaded.getOrder());
		assertEquals("password", loaded.getPassword());
		assertTrue(((CrawlSettings.FilterSettings) loaded.rules.get(0)).isSameAs((CrawlSettings.FilterSettings) saved.rules.get(0)));
		// A loaded rule naming only the server matches every file there
		assertTrue(((CrawlSettings.FilterSettings) loaded.rules.get(1)).matches("http://x/a/b.html", new BoolHolder(), new IntHolder()));
		loaded.title = "Other";
		assertFalse(loaded.equalsSettings(saved));
	}

	@Test
	void projectFileKeepsTheTreeRelativeToItsFolder() throws Exception {
		File folder = Files.createTempDirectory("saved").toFile();
		Project project = project(folder);
		FileNode page = project.addPageItem(project.getQueueHead());
		page.setName("Home");
		page.setUrl("http://h/dir/index.html");
		page.setLocalPath(new File(folder, "index.html").getPath());
		page.count = 1;
		page.setStatus(2);
		FileNode image = project.addItem(page);
		image.setName("logo.gif");
		image.setUrl("http://h/dir/img/logo.gif");
		image.setLocalPath(new File(folder, "img/logo.gif").getPath());
		image.setLowBits(1);
		image.setHighBits(-1);
		assertTrue(project.saveProject(new File(folder, "Rules.wcj").getPath()));
		assertFalse(project.isChanged());

		// The project moves to another folder; the local paths move with it
		File moved = Files.createTempDirectory("moved").toFile();
		Files.copy(new File(folder, "Rules.wcj").toPath(), new File(moved, "Rules.wcj").toPath());
		Project loaded = new Project();
		assertTrue(loaded.loadProject(new File(moved, "Rules.wcj").getPath()));
		assertEquals("Rules", loaded.getQueueHead().getName());
		FileNode loadedPage = loaded.getQueueHead().firstChild;
		assertEquals("http://h/dir/index.html", loadedPage.getUrl());
		assertEquals(new File(moved, "index.html").getPath(), loadedPage.getLocalPath());
		assertEquals(2, loadedPage.getStatus());
		FileNode loadedImage = loadedPage.firstChild;
		assertEquals("http://h/dir/img/logo.gif", loadedImage.getUrl());
		assertEquals(new File(moved, "img/logo.gif").getPath(), loadedImage.getLocalPath());
		assertEquals(1, loadedImage.getLowBits());
		loadedImage.setStatus(3);
		assertEquals("Error - -1", loadedImage.getStatusText());
		assertNull(loadedImage.next);

		// A file without the project marker is refused
		assertFalse(loaded.loadProject(new File(moved, "index.html").getPath()));
	}

	@Test
	void scannerQueuesTheLinksOfAPage() throws Exception {
		File folder = Files.createTempDirectory("scan").toFile();
		Project project = project(folder);
		File file = new File(folder, "index.html");
		Files.write(file.toPath(), ("<html><head><link rel=stylesheet href='s.css'><script src=\"j.js\"></script>"
			+ "</head><body background=\"b.jpg\"><a href=\"a.html\">A</a> <A HREF=b.html>B</A> <img src=\"i.gif\">"
			+ "<a href=\"mailto:x@y\">m</a> <a href=\"javascript:go()\">j</a> <frame src=\"f.html\">"
			+ "<!-- <a href=\"hidden.html\"> --> <a href=\"http://other/o.html\">o</a>"
			+ "<form action=\"login.php\"><input type=\"text\" name=\"user\"><input type=\"password\" name=\"pw\"></form>"
			+ "</body></html>").getBytes());
		// The login form is sent with the project's user and password, encoded
		project.options.useSitemap = true;
		project.options.username = "my name";
		project.options.password = "x:y";
		FileNode page = project.addItem(project.getQueueHead());
		page.setUrl("http://h/dir/index.html");
		page.count = 1;
		assertTrue(new HtmlLinkScanner(project).scanFile("http://h/dir/index.html", file.getPath(), page, 0));

		Map<String, Integer> found = new HashMap<>();
		for (FileNode node = project.getQueueHead().firstChild; node != null; node = node.next) {
			found.put(node.getUrl(), node.count);
		}
		found.remove("http://h/dir/index.html");
		Map<String, Integer> expected = new HashMap<>();
		expected.put("http://h/dir/s.css", 1);
		expected.put("http://h/dir/j.js", 32);
		expected.put("http://h/dir/b.jpg", 2);
		expected.put("http://h/dir/a.html", 1);
		expected.put("http://h/dir/b.html", 1);
		expected.put("http://h/dir/i.gif", 2);
		expected.put("http://h/dir/f.html", 1);
		expected.put("http://other/o.html", 1);
		expected.put("http://h/dir/login.php?wclogin.user=my+name&pw=x%3Ay", 1);
		assertEquals(expected, found);
	}
}
