/*
 * Serves files under a root folder over HTTP on the loopback address, using the JDK's
 * com.sun.net.httpserver. start creates the server, a pool of four daemon threads, and one context
 * that sends every path to handle. shutdown stops the server and the pool and clears both, after
 * which start can run again. For each request, handle checks the method, maps the path under the
 * root through resolve, picks the Content-Type from the extension and streams the file. running is
 * volatile so isRunning can read it without the lock.
 */
package com.realfire.internal.webserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Small static file server on the loopback interface, serving the files under one root folder to
 * the browser widget of the application. It listens on a free port chosen when it starts and
 * answers GET and HEAD only; paths outside the root are refused.
 */
public class WebServer {

	private static final Logger logger = LoggerFactory.getLogger(WebServer.class);

	/**
	 * Keys are lower case, and contentType lowers the extension before the lookup.
	 */
	private static final Map<String, String> CONTENT_TYPES = Map.ofEntries(
			Map.entry("html", "text/html; charset=utf-8"),
			Map.entry("htm", "text/html; charset=utf-8"),
			Map.entry("js", "application/javascript; charset=utf-8"),
			Map.entry("mjs", "application/javascript; charset=utf-8"),
			Map.entry("css", "text/css; charset=utf-8"),
			Map.entry("json", "application/json; charset=utf-8"),
			Map.entry("map", "application/json; charset=utf-8"),
			Map.entry("txt", "text/plain; charset=utf-8"),
			Map.entry("svg", "image/svg+xml"),
			Map.entry("png", "image/png"),
			Map.entry("gif", "image/gif"),
			Map.entry("jpg", "image/jpeg"),
			Map.entry("jpeg", "image/jpeg"),
			Map.entry("ico", "image/x-icon"),
			Map.entry("ttf", "font/ttf"),
			Map.entry("woff", "font/woff"),
			Map.entry("woff2", "font/woff2"));

	private final Path root;
	private HttpServer server;
	private ExecutorService executor;
	private volatile boolean running;

	public WebServer(File root) {
		// The root is made absolute and normalized here, so resolve's startsWith test compares
		// normalized paths on both sides.
		this.root = root.toPath().toAbsolutePath().normalize();
	}

	/**
	 * Binds to a free port of the loopback address and starts serving. Calling it on a running
	 * server does nothing.
	 */
	public synchronized void start() {
		if (running) {
			return;
		}
		try {
			// Port 0 lets the system choose a free port, which getPort reads back. A backlog of 0
			// leaves the queue length to the system default.
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", this::handle);
			executor = Executors.newFixedThreadPool(4, r -> {
				Thread t = new Thread(r, "realfire-webserver");
				t.setDaemon(true);
				return t;
			});
			server.setExecutor(executor);
			server.start();
			// running is set only after the server has started, so a failed bind leaves it false.
			running = true;
			logger.info("Web server serving {} on port {}", root, getPort());
		} catch (IOException e) {
			throw new IllegalStateException("Could not start the local web server: " + e.getMessage(), e);
		}
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * The port the server listens on; only known once started.
	 */
	public int getPort() {
		// This also throws after shutdown, because shutdown sets server back to null.
		if (server == null) {
			throw new IllegalStateException("The local web server is not started");
		}
		return server.getAddress().getPort();
	}

	public synchronized void shutdown() {
		running = false;
		if (server != null) {
			// A delay of 0 stops without waiting for exchanges in progress; shutdownNow then
			// interrupts the pool's threads.
			server.stop(0);
			server = null;
		}
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String method = exchange.getRequestMethod();
			boolean head = "HEAD".equalsIgnoreCase(method);
			if (!head && !"GET".equalsIgnoreCase(method)) {
				send(exchange, 405, "Method Not Allowed", head);
				return;
			}

			Path file = resolve(exchange.getRequestURI());
			if (file == null) {
				send(exchange, 403, "Forbidden", head);
				return;
			}
			// A folder serves its index.html. A folder without one gets a 404 below.
			if (Files.isDirectory(file)) {
				file = file.resolve("index.html");
			}
			if (!Files.isRegularFile(file)) {
				send(exchange, 404, "Not Found", head);
				return;
			}

			exchange.getResponseHeaders().set("Content-Type", contentType(file));
			exchange.getResponseHeaders().set("Cache-Control", "no-cache");
			long length = Files.size(file);
			if (head) {
				// A length of -1 sends no body, so HEAD gets the headers only.
				exchange.sendResponseHeaders(200, -1);
			} else {
				// For sendResponseHeaders, 0 means a chunked body of any length and -1 means no
				// body, so an empty file is sent with -1.
				exchange.sendResponseHeaders(200, length == 0 ? -1 : length);
				try (OutputStream os = exchange.getResponseBody()) {
					Files.copy(file, os);
				}
			}
		} catch (IOException e) {
			logger.warn("Error serving " + exchange.getRequestURI() + ": " + e.getMessage());
			throw e;
		} finally {
			exchange.close();
		}
	}

	/**
	 * The file under the root for the request path, or null when the path leaves the root.
	 */
	private Path resolve(URI uri) {
		// getPath returns the decoded path, so %2E%2E arrives as .. and is caught by the normalize
		// check below.
		String path = uri.getPath();
		if (path == null || path.isEmpty()) {
			path = "/";
		}
		// Dropping the leading slash makes the path relative to the root. Example: "/a/../../x"
		// normalizes to x beside the root, which is outside it, so resolve returns null and the
		// request gets 403.
		Path file = root.resolve(path.substring(1)).normalize();
		return file.startsWith(root) ? file : null;
	}

	private static String contentType(Path file) {
		String name = file.getFileName().toString();
		int dot = name.lastIndexOf('.');
		// Only the part after the last dot counts: "app.min.JS" gives "js". A name without a dot
		// gives "", which maps to application/octet-stream.
		String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
		return CONTENT_TYPES.getOrDefault(ext, "application/octet-stream");
	}

	private static void send(HttpExchange exchange, int status, String message, boolean head) throws IOException {
		byte[] body = message.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		if (head) {
			exchange.sendResponseHeaders(status, -1);
		} else {
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		}
	}
}
