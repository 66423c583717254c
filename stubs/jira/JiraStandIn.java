/*
 * Stand-in for a JIRA server, which can't be had here: a small HTTP server on this machine that
 * answers the two REST calls the project makes. It serves the issues found as <KEY>.json files in
 * the given folder (each holding the issue's fields, {"summary": ..., "description": ...}), asks
 * for the Basic credentials it was started with, and keeps the comments posted to an issue.
 *
 * Start: JiraStandIn <port> <issues_folder> <user> <password>
 */
package jira;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Runs a local JDK HTTP server whose single handler checks the Basic credentials, then serves each
 * issue from its <KEY>.json file and keeps posted comments in a map that lasts only while the
 * process runs.
 */
public class JiraStandIn {

	private static final String ISSUE_PATH = "/rest/api/2/issue/";

	private final File issuesFolder;
	private final String authorization;
	private final Map<String, JSONArray> comments = new ConcurrentHashMap<>();
	private final HttpServer server;

	public JiraStandIn(int port, File issuesFolder, String user, String password) throws IOException {
		this.issuesFolder = issuesFolder;
		this.authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.US_ASCII));
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext(ISSUE_PATH, this::handle);
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 4) {
			System.out.println("Usage JiraStandIn <port> <issues_folder> <user> <password>");
			return;
		}
		JiraStandIn standIn = new JiraStandIn(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]);
		standIn.start();
		System.out.println("JIRA stand-in on http://localhost:" + standIn.getPort() + ISSUE_PATH + " serving " + args[1]);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			respond(exchange, 401, new JSONObject().put("errorMessages", new JSONArray().put("Unauthorized")));
			return;
		}
		String[] path = exchange.getRequestURI().getPath().substring(ISSUE_PATH.length()).split("/");
		String key = path[0];
		File issueFile = new File(issuesFolder, key + ".json");
		if (key.isEmpty() || !issueFile.isFile()) {
			respond(exchange, 404, new JSONObject().put("errorMessages", new JSONArray().put("Issue does not exist")));
			return;
		}
		boolean commentPath = path.length == 2 && path[1].equals("comment");
		if (path.length == 1 && exchange.getRequestMethod().equals("GET")) {
			JSONObject fields = new JSONObject(new String(Files.readAllBytes(issueFile.toPath()), StandardCharsets.UTF_8));
			respond(exchange, 200, new JSONObject().put("key", key).put("fields", fields));
		} else if (commentPath && exchange.getRequestMethod().equals("POST")) {
			// Unlike JIRA, which answers a new comment with an id, author and timestamps, this
			// stub stores the posted body and echoes it back unchanged.
			JSONObject comment = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			comments.computeIfAbsent(key, k -> new JSONArray()).put(comment);
			respond(exchange, 201, comment);
		} else if (commentPath && exchange.getRequestMethod().equals("GET")) {
			respond(exchange, 200, new JSONObject().put("comments", comments.getOrDefault(key, new JSONArray())));
		} else {
			respond(exchange, 405, new JSONObject().put("errorMessages", new JSONArray().put("Method not allowed")));
		}
	}

	private void respond(HttpExchange exchange, int status, JSONObject body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
