/*
 * A stand-in for the imaging server, so that the handlers can be tried and tested without it.
 * It answers only what the handlers ask: viewing sessions, read from {id}.json files in a sessions folder,
 * and their source files; work files, kept in memory; and content conversion requests, which it accepts
 * and answers as processing, without converting anything (that is a renderer's work, not rebuilt here).
 * It checks no API key.
 *
 * Start: java stubs/imagingstub/ImagingServiceStub.java [port, 18681] [sessions folder, sessions]
 */
package imagingstub;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Listens only on the loopback address and routes three paths to handlers that share one in-memory
 * map of uploaded work files, so stored files vanish when the process stops and a single affinity
 * token, made at startup, comes back with every upload. Session lookups drop the id's first
 * character and return that JSON file, or the file its sourceDocument field names; a conversion
 * request echoes its input object back under a fresh process id.
 */
public class ImagingServiceStub {
	private record WorkFile(byte[] bytes, String extension) {
	}

	private static final Map<String, WorkFile> workFiles = new ConcurrentHashMap<String, WorkFile>();
	private static final String affinityToken = UUID.randomUUID().toString();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18681;
		Path sessions = Paths.get(args.length > 1 ? args[1] : "sessions");
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/ViewingSession/", exchange -> viewingSession(exchange, sessions));
		server.createContext("/WorkFile", ImagingServiceStub::workFile);
		server.createContext("/v2/contentConverters", ImagingServiceStub::contentConverter);
		server.start();
		System.out.println("Imaging service stand-in at http://localhost:" + port + "/, sessions in " + sessions.toAbsolutePath());
	}

	// GET /ViewingSession/{one-letter prefix}{id}[/SourceFile]
	private static void viewingSession(HttpExchange exchange, Path sessions) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		Path session = sessions.resolve(path[2].substring(1) + ".json");
		if (!Files.isRegularFile(session)) {
			send(exchange, 404, "text/plain", "No such viewing session".getBytes(UTF_8));
		} else if (path.length > 3 && path[3].equals("SourceFile")) {
			String sourceDocument = jsonString(Files.readString(session), "sourceDocument");
			send(exchange, 200, "application/octet-stream", Files.readAllBytes(Paths.get(sourceDocument)));
		} else {
			send(exchange, 200, "application/json", Files.readAllBytes(session));
		}
	}

	// POST /WorkFile?FileExtension={ext} keeps the body; GET /WorkFile/{fileId}[?ContentDispositionFilename={name}] hands it back
	private static void workFile(HttpExchange exchange) throws IOException {
		if (exchange.getRequestMethod().equals("POST")) {
			String fileId = UUID.randomUUID().toString().replace("-", "");
			workFiles.put(fileId, new WorkFile(exchange.getRequestBody().readAllBytes(), parameter(exchange, "FileExtension")));
			String answer = String.format("{\"fileId\": \"%s\", \"affinityToken\": \"%s\"}", fileId, affinityToken);
			send(exchange, 200, "application/json", answer.getBytes(UTF_8));
			return;
		}
		WorkFile workFile = workFiles.get(exchange.getRequestURI().getPath().replaceFirst("^/WorkFile/?", ""));
		if (workFile == null) {
			send(exchange, 404, "text/plain", "No such work file".getBytes(UTF_8));
			return;
		}
		String filename = parameter(exchange, "ContentDispositionFilename");
		if (filename != null) {
			exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + filename + "\"");
		}
		String contentType = URLConnection.guessContentTypeFromName("workfile." + workFile.extension());
		send(exchange, 200, contentType == null ? "application/octet-stream" : contentType, workFile.bytes());
	}

	// POST /v2/contentConverters with {"input":{"src":{"fileId":"…"},"dest":{…}}}
	private static void contentConverter(HttpExchange exchange) throws IOException {
		String request = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
		Matcher input = Pattern.compile("\"input\"\\s*:\\s*(\\{.*\\})\\s*\\}\\s*$", Pattern.DOTALL).matcher(request);
		String fileId = jsonString(request, "fileId");
		if (!input.find() || fileId == null || !workFiles.containsKey(fileId)) {
			send(exchange, 400, "text/plain", "No such source work file".getBytes(UTF_8));
			return;
		}
		String process = String.format("{\"processId\": \"%s\", \"input\": %s, \"state\": \"processing\"}",
				UUID.randomUUID().toString().replace("-", ""), input.group(1));
		send(exchange, 200, "application/json", process.getBytes(UTF_8));
	}

	private static String jsonString(String json, String name) {
		Matcher value = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return value.find() ? value.group(1).replaceAll("\\\\(.)", "$1") : null;
	}

	private static String parameter(HttpExchange exchange, String name) {
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] keyValue = pair.split("=", 2);
			if (keyValue.length == 2 && keyValue[0].equals(name)) {
				return URLDecoder.decode(keyValue[1], UTF_8);
			}
		}
		return null;
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream outputStream = exchange.getResponseBody()) {
			outputStream.write(body);
		}
	}
}
