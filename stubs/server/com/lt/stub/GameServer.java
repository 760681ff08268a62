// Stand-in for the game's servers (update, login, payment and voice hosts): serves a folder over HTTP on 127.0.0.1.
package com.lt.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * GET serves the file at the request path (a "Range: bytes=N-" header gives 206 with the rest).
 * A POST of application/octet-stream stores its body at the path and answers "ok". Any other POST
 * is answered from "path.field" for the first form field that has such a file, else from "path".
 * Anything else is 404. Proxy-form requests ("GET http://host/path") use the URI's path.
 */
public class GameServer {
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

	/** "METHOD full-URI form-body" for every request, in arrival order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private final File root;
	private HttpServer server;
	private ExecutorService executor;

	public GameServer(File root) {
		this.root = root;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				try {
					serve(ex);
				} finally {
					ex.close();
				}
			}
		});
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String url() {
		return "http://127.0.0.1:" + port() + "/";
	}

	private void serve(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		URI uri = ex.getRequestURI();
		byte[] body = readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		boolean upload = type != null && type.startsWith("application/octet-stream");
		String form = upload ? "" : new String(body, "UTF-8");
		requests.add(method + " " + uri + (form.length() > 0 ? " " + form : ""));

		File file = inRoot(uri.getPath() == null ? "/" : uri.getPath());
		if (file == null) {
			send(ex, 404, null, null);
		} else if ("GET".equals(method) && file.isFile()) {
			sendFile(ex, file, ex.getRequestHeaders().getFirst("Range"));
		} else if ("POST".equals(method) && upload) {
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			try {
				out.write(body);
			} finally {
				out.close();
			}
			send(ex, 200, "text/plain; charset=UTF-8", "ok".getBytes("UTF-8"));
		} else if ("POST".equals(method)) {
			File answer = file.isFile() ? file : null;
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				String field = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				File f = field.length() > 0 ? inRoot(uri.getPath() + "." + field) : null;
				if (f != null && f.isFile()) {
					answer = f;
					break;
				}
			}
			if (answer == null) {
				send(ex, 404, null, null);
			} else {
				sendFile(ex, answer, null);
			}
		} else {
			send(ex, 404, null, null);
		}
	}

	/** The file at the decoded path under root, or null when the path leaves root. */
	private File inRoot(String path) throws IOException {
		File f = new File(root, path).getCanonicalFile();
		String top = root.getCanonicalPath();
		return f.getPath().equals(top) || f.getPath().startsWith(top + File.separator) ? f : null;
	}

	private void sendFile(HttpExchange ex, File file, String range) throws IOException {
		long length = file.length();
		long from = 0;
		Matcher m = range == null ? null : RANGE.matcher(range.trim());
		boolean partial = m != null && m.lookingAt();
		if (partial) {
			from = Long.parseLong(m.group(1));
			if (from > 0 && from >= length) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
				send(ex, 416, null, null);
				return;
			}
			// an empty file has no byte range: it is sent whole (200, nothing)
			partial = length > 0;
			if (partial) {
				ex.getResponseHeaders().set("Content-Range",
						"bytes " + from + "-" + (length - 1) + "/" + length);
			}
		}
		String type = URLConnection.guessContentTypeFromName(file.getName());
		if (type == null || type.startsWith("text/")) {
			type = (type == null ? "text/plain" : type) + "; charset=UTF-8";
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		ex.sendResponseHeaders(partial ? 206 : 200, length - from > 0 ? length - from : -1);
		if (length - from > 0) {
			InputStream in = new FileInputStream(file);
			try {
				in.skip(from);
				copy(in, ex.getResponseBody());
			} finally {
				in.close();
			}
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		if (type != null) {
			ex.getResponseHeaders().set("Content-Type", type);
		}
		// -1: no body, sent as Content-Length 0 (a 0 here would mean chunked)
		ex.sendResponseHeaders(code, data == null || data.length == 0 ? -1 : data.length);
		if (data != null && data.length > 0) {
			ex.getResponseBody().write(data);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		return out.toByteArray();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
	}
}
