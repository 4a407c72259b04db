/*
 * Fetches single files with HttpDownloader.download called directly, outside a full crawl, against
 * a plain server and a TLS server. Both servers run one shared handler and are started once, then
 * kept in static fields for every later test. Each test gets a fresh program and a "Fetch" project
 * whose log file sits in the project folder, so refusals can be read back from it. Ftp is a small
 * FTP server that counts open sessions, so tests can check that each session the downloader opens
 * is closed again.
 */
package velnobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * How one file is fetched: credentials, post data, answers without a type, http and https through
 * one downloader, a transfer broken off, FTP sessions and a start URL that moves to another host.
 */
class DownloadTest {
	/**
	 * The handler encodes "user:" plus this value as ISO-8859-1 before Base64, so the credentials
	 * check passes only if the downloader sends the same bytes for these non-ASCII letters.
	 */
	static final String PASSWORD = "pässpörteß";
	static HttpServer server;
	static HttpsServer secure;
	/**
	 * Written on server threads and read on the test thread, hence volatile. startRequests is
	 * never reset, so only one test may request /go.
	 */
	static volatile String posted;
	static volatile int startRequests;

	WCClass app;
	Project project;
	File folder;

	/**
	 * Paths under /private/ need the expected Basic header or get an empty 401. /post.html keeps
	 * the request body, /raw is sent with no Content-Type, /go redirects, and /home.html links to
	 * /pic.gif; any other path echoes itself in a page.
	 */
	static final HttpHandler site = exchange -> {
		String path = exchange.getRequestURI().getPath();
		String type = "text/html";
		String body = "<html>" + path + "</html>";
		String expected = "Basic " + Base64.getEncoder().encodeToString(("user:" + PASSWORD).getBytes(StandardCharsets.ISO_8859_1));
		if (path.startsWith("/private/") && !expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			answer(exchange, 401, null, "");
			return;
		}
		if (path.equals("/post.html")) {
			posted = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		} else if (path.equals("/raw")) {
			type = null;
		} else if (path.equals("/go")) {
			startRequests++;
			exchange.getResponseHeaders().set("Location", "http://localhost:" + server.getAddress().getPort() + "/home.html");
			answer(exchange, 302, null, "");
			return;
		} else if (path.equals("/home.html")) {
			body = "<html><body><img src=\"pic.gif\"></body></html>";
		} else if (path.equals("/pic.gif")) {
			type = "image/gif";
			body = "GIF89a";
		}
		answer(exchange, 200, type, body);
	};

	static void answer(HttpExchange exchange, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
		if (type != null) {
			exchange.getResponseHeaders().set("Content-Type", type);
		}
		// For HttpExchange, -1 means no body at all, while 0 would mean a chunked body of unknown
		// length.
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/** A key made by keytool, trusted by the downloads of this JVM. */
	static SSLContext tls() throws Exception {
		File store = new File(Gui.home, "tls.p12");
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
			"-alias", "site", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2",
			"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret").start().waitFor();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store)) {
			keys.load(in, "secret".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, "secret".toCharArray());
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The trust managers are built from the same store, so the self-signed key is trusted.
		trustManagers.init(keys);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		// Making this the default factory of HttpsURLConnection is what lets https connections
		// made with default settings in this JVM accept the test server.
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
		return context;
	}

	@BeforeEach
	void start() throws Exception {
		// Only the first test starts the servers; later tests reuse them and their ports.
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", site);
			server.start();
			secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			secure.setHttpsConfigurator(new HttpsConfigurator(tls()));
			secure.createContext("/", site);
			secure.start();
		}
		Gui.site();
		app = Gui.start();
		project = app.downloadJob;
		Gui.newProject(project, "Fetch");
		folder = new File(Gui.home, "Fetch");
		folder.mkdirs();
		project.logPath = new File(folder, "Fetch.log").getPath();
	}

	@AfterEach
	void close() throws Exception {
		Gui.onEdt(app.mainFrame::dispose);
	}

	static String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
	}

	/**
	 * Passes new holders on every call so one fetch leaves no state behind for the next, and
	 * returns the downloader's success flag.
	 */
	boolean fetch(HttpDownloader downloader, String url, String name) {
		return downloader.download(url, new File(folder, name).getPath(), 0, project, false, new BoolHolder(),
			new BoolHolder(), 0, "", project.settings, new StringHolder());
	}

	@Test
	void credentialsPostDataAndUntypedAnswersAreFetched() throws Exception {
		project.options.username = "user";
		project.options.password = PASSWORD;
		assertTrue(fetch(new HttpDownloader(), url("private/page.html"), "page.html"));
		// A wrong password is refused on each retry, and the refusal is logged
		project.options.password = "wrong";
		assertFalse(fetch(new HttpDownloader(), url("private/page.html"), "refused.html"));
		assertTrue(Gui.read(new File(project.logPath)).contains("HTTP code 401"));

		// The test expects the query part after "wcpost." to reach the server as the request body.
		assertTrue(fetch(new HttpDownloader(), url("post.html?wcpost.q=a+b"), "post.html"));
		assertEquals("q=a+b", posted);
		// Without a Content-Type the file must still be saved byte for byte.
		assertTrue(fetch(new HttpDownloader(), url("raw"), "raw.bin"));
		assertEquals("<html>/raw</html>", Gui.read(new File(folder, "raw.bin")));
		// A scheme written in capitals is fetched like any other
		assertTimeoutPreemptively(Duration.ofSeconds(20),
			() -> assertTrue(fetch(new HttpDownloader(), url("raw").replace("http:", "HTTP:"), "capitals.bin")));
	}

	@Test
	void oneDownloaderFetchesHttpAndThenHttps() throws Exception {
		// One instance serves both calls, so switching from http to https on the same downloader
		// is covered.
		HttpDownloader downloader = new HttpDownloader();
		assertTrue(fetch(downloader, url("plain.html"), "plain.html"));
		assertTrue(fetch(downloader, "https://127.0.0.1:" + secure.getAddress().getPort() + "/secure.html", "secure.html"));
		assertEquals("<html>/secure.html</html>", Gui.read(new File(folder, "secure.html")));
	}

	@Test
	void aTransferBrokenOffLeavesNoPartialFile() throws Exception {
		// A raw socket with a backlog of one, answered by hand so the response can be cut short.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			new Thread(() -> {
				try (Socket client = socket.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
					// Reads the request headers up to the blank line that ends them.
					while (!request.readLine().isEmpty()) {
					}
					// Sends one five-byte chunk and then closes without the closing zero-length
					// chunk, so the body ends early.
					client.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: text/html\r\n"
						+ "Transfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n").getBytes());
				} catch (IOException e) {
				}
			}).start();
			assertFalse(fetch(new HttpDownloader(), "http://127.0.0.1:" + socket.getLocalPort() + "/broken.html", "broken.html"));
			// A failed transfer must not leave a partly written file behind.
			assertFalse(new File(folder, "broken.html").exists());
		}
	}

	@Test
	void ftpSessionsEndAndFilesWithoutATypeAreProbed() throws Exception {
		Ftp ftp = new Ftp("hello ftp");
		assertTrue(fetch(new HttpDownloader(), ftp.url("README"), "README"));
		assertEquals("hello ftp", Gui.read(new File(folder, "README")));
		// Waits for the server to see the session end, so a downloader that kept the connection
		// open would time out here.
		Gui.waitUntil(() -> ftp.open == 0);
		// The test expects 1 for an FTP path ending in .html and 0 for a local file named README,
		// and the FTP session opened by the probe must also close.
		assertEquals(1, new HttpDownloader().probeContentType(ftp.url("page.html"), project, project.settings));
		Gui.waitUntil(() -> ftp.open == 0);
		assertEquals(0, new HttpDownloader().probeContentType("file://" + new File(folder, "README").getPath(), project, project.settings));
	}

	@Test
	void aFreshRunFetchesAStartUrlThatMovedToAnotherHost() throws Exception {
		Gui.onEdt(() -> project.options.startUrls[0] = url("go"));
		Gui.download(app);
		// The second run requests /go again, so a fresh run goes back to the start URL instead of
		// reusing where it was sent before.
		assertEquals(1, startRequests);
		Gui.download(app);
		assertEquals(2, startRequests);
	}

	/** An FTP server on 127.0.0.1 that sends the same text for any file and counts open sessions. */
	static final class Ftp {
		/**
		 * Port 0 lets the system pick a free port; url() reads it back.
		 */
		final ServerSocket control = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		final String text;
		/**
		 * Raised on the accept thread for each session and lowered in serve's finally on that
		 * session's thread.
		 */
		volatile int open;

		Ftp(String text) throws IOException {
			this.text = text;
			Thread accept = new Thread(() -> {
				try {
					while (true) {
						Socket session = control.accept();
						open++;
						new Thread(() -> serve(session)).start();
					}
				} catch (IOException e) {
				}
			});
			// A daemon thread, so the endless accept loop does not keep the JVM alive; the loop
			// ends only when accept throws.
			accept.setDaemon(true);
			accept.start();
		}

		String url(String name) {
			return "ftp://127.0.0.1:" + control.getLocalPort() + "/" + name;
		}

		void serve(Socket session) {
			ServerSocket data = null;
			try (Socket socket = session) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				PrintStream out = new PrintStream(socket.getOutputStream(), true);
				out.print("220 ready\r\n");
				String line;
				while ((line = in.readLine()) != null) {
					// Only the first word counts, upper-cased, so lower-case commands match too.
					String command = line.split(" ")[0].toUpperCase();
					if (command.equals("USER")) {
						out.print("331 password\r\n");
					} else if (command.equals("PASS")) {
						out.print("230 in\r\n");
					} else if (command.equals("PASV")) {
						// Each PASV opens a new data socket. The port goes out as two bytes, for
						// example 50000 becomes 195,80 because 195*256+80 = 50000.
						data = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
						int port = data.getLocalPort();
						out.print("227 Passive (127,0,0,1," + port / 256 + "," + port % 256 + ")\r\n");
					} else if (command.equals("RETR")) {
						out.print("150 sending\r\n");
						// RETR needs an earlier PASV. It accepts one data connection, writes the
						// text and closes it, which tells the client the file has ended before 226
						// is sent.
						try (Socket transfer = data.accept(); OutputStream bytes = transfer.getOutputStream()) {
							bytes.write(text.getBytes());
						}
						out.print("226 sent\r\n");
					} else if (command.equals("QUIT")) {
						out.print("221 bye\r\n");
						break;
					} else if (command.equals("TYPE") || command.equals("CWD") || command.equals("MODE")) {
						out.print("200 ok\r\n");
					} else {
						out.print("502 no\r\n");
					}
				}
			} catch (IOException e) {
			} finally {
				// Runs even when the session fails, so open counts only live sessions.
				open--;
			}
		}
	}
}
