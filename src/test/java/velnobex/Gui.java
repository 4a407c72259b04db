package velnobex;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import com.sun.net.httpserver.HttpServer;

/**
 * Test support: a home folder of its own, a small site served on 127.0.0.1, the program started
 * as WCClass.main starts it, and modal dialogs found and answered from the test.
 */
final class Gui {
	static final File home;
	static {
		try {
			home = Files.createTempDirectory("velnobex-home").toFile();
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
		System.setProperty("user.home", home.getPath());
	}

	/** Each path's body; a request waits delayMillis before it is answered. */
	static final Map<String, String> pages = new HashMap<>();
	static volatile int delayMillis = 0;
	static HttpServer server;

	static String site() throws Exception {
		if (server == null) {
			pages.put("/index.html", "<html><head><link rel=\"stylesheet\" href=\"style.css\"></head><body>"
				+ "<a href=\"page2.html\">Two</a> <a href=\"SITEsub/page3.html\">Three</a>"
				+ " <img src=\"logo.gif\"></body></html><!-- tail");
			pages.put("/page2.html", "<html><body><a href=\"index.html\">Home</a> <a href=\"secret.html\">S</a></body></html>");
			pages.put("/sub/page3.html", "<html><body><a href=\"../index.html\">Home</a></body></html>");
			pages.put("/secret.html", "<html><body>secret</body></html>");
			pages.put("/style.css", "body { background: url(bg.gif); }");
			pages.put("/logo.gif", "GIF89a");
			pages.put("/bg.gif", "GIF89a");
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", exchange -> {
				String path = exchange.getRequestURI().getPath();
				String body = pages.get(path);
				try {
					Thread.sleep(delayMillis);
				} catch (InterruptedException e) {
				}
				if (body == null) {
					exchange.sendResponseHeaders(404, -1);
				} else {
					byte[] bytes = body.replace("SITE", url("")).getBytes(StandardCharsets.ISO_8859_1);
					String type = path.endsWith(".css") ? "text/css" : path.endsWith(".gif") ? "image/gif" : "text/html";
					exchange.getResponseHeaders().set("Content-Type", type);
					exchange.sendResponseHeaders(200, bytes.length);
					exchange.getResponseBody().write(bytes);
				}
				exchange.close();
			});
			server.start();
		}
		return url("");
	}

	static String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
	}

	/** Starts the program the way WCClass.main does. */
	static WCClass start() throws Exception {
		WCClass[] app = new WCClass[1];
		SwingUtilities.invokeAndWait(() -> app[0] = new WCClass());
		return app[0];
	}

	static void onEdt(Runnable task) throws Exception {
		SwingUtilities.invokeAndWait(task);
	}

	/** Runs a command that shows a modal dialog, without waiting for it. */
	static void later(Runnable command) {
		SwingUtilities.invokeLater(command);
	}

	static void waitUntil(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(50);
		}
	}

	/** Waits for a showing window of the given class. */
	static <T extends Window> T waitFor(Class<T> type) throws Exception {
		Window[] found = new Window[1];
		waitUntil(() -> {
			for (Window window : Window.getWindows()) {
				if (type.isInstance(window) && window.isShowing()) {
					found[0] = window;
					return true;
				}
			}
			return false;
		});
		return type.cast(found[0]);
	}

	/** Clicks the button with the given text inside a container, on the event thread. */
	static void click(Container container, String text) throws Exception {
		onEdt(() -> {
			AbstractButton button = find(container, AbstractButton.class, text);
			if (button == null) {
				throw new AssertionError("no button " + text);
			}
			button.doClick();
		});
	}

	/** The first component of the type inside a container; a button also by its text. */
	static <T extends Component> T find(Container container, Class<T> type, String text) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)
				&& (text == null || text.equals(((AbstractButton) component).getText()))) {
				return type.cast(component);
			}
			if (component instanceof Container) {
				T found = find((Container) component, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Sets a project up on the served site, as the wizard leaves it. */
	static void newProject(Project project, String title) throws Exception {
		onEdt(() -> {
			project.closeProject();
			project.options.title = title;
			project.options.startUrls[0] = url("index.html");
			project.options.saveFolder = new File(home, title).getPath();
			project.newProject();
			project.ui.reloadTree();
		});
	}

	/** Starts a download and waits for the run to end, starting the link conversion at once. */
	static void download(WCClass app) throws Exception {
		later(app.mainFrame::startDownload);
		waitUntil(() -> app.downloadJob.isRunning());
		click(waitFor(ProgressDialog.class), "Start now");
		waitUntil(() -> !app.downloadJob.isRunning());
		onEdt(() -> { });
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
	}
}
