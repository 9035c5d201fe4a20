/*
 * Starts an HTTP server on loopback for the given folder and returns it already running, so the
 * caller must stop it; a requested range end past the file is cut back to its last byte.
 */
package com.alranix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the story audio server that the episodes' playurls name: serves the files of one
 * folder on loopback, and answers a "Range: bytes=a-b" request with 206, Content-Range and those
 * bytes, as FetchFileSizeHelper and DownloadHelper ask. A missing file gets 404.
 *
 * By hand: java stubs/com/alranix/stub/StoryServer.java 18080 folder
 */
public class StoryServer {
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d+)");

	public static HttpServer start(int port, final File root) throws IOException {
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", (HttpExchange exchange) -> {
			File file = new File(root, exchange.getRequestURI().getPath());
			if (!file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			byte[] data = Files.readAllBytes(file.toPath());
			String range = exchange.getRequestHeaders().getFirst("Range");
			Matcher m = RANGE.matcher(range == null ? "" : range);
			if (m.matches()) {
				int begin = Integer.parseInt(m.group(1));
				int end = Math.min(Integer.parseInt(m.group(2)), data.length - 1);
				exchange.getResponseHeaders().add("Content-Range",
						"bytes " + begin + "-" + end + "/" + data.length);
				data = Arrays.copyOfRange(data, begin, end + 1);
				exchange.sendResponseHeaders(206, data.length);
			} else {
				exchange.sendResponseHeaders(200, data.length);
			}
			OutputStream out = exchange.getResponseBody();
			out.write(data);
			out.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		File root = new File(args[1]);
		start(Integer.parseInt(args[0]), root);
		System.out.println("serving " + root.getAbsolutePath() + " on http://localhost:" + args[0] + "/");
	}
}
