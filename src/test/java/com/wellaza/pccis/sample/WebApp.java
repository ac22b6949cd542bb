package com.wellaza.pccis.sample;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.wellaza.pccis.sample.core.ApplicationConfig;

import imagingstub.ImagingServiceStub;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

// The program as it is joined: web.xml and its servlet in Jetty, with the imaging service stand-in behind it
final class WebApp {
	private static final Path sessions = Paths.get("target/test-sessions");
	private static final HttpClient client = HttpClient.newHttpClient();
	/**
	 * Null until the first address() call, then set once; synchronized on address() keeps two
	 * threads from starting the servers twice.
	 */
	private static String address;

	private static synchronized String address() throws Exception {
		if (address == null) {
			Files.createDirectories(sessions);
			String port = Integer.toString(URI.create(ApplicationConfig.getImagingService()).getPort());
			ImagingServiceStub.main(new String[] { port, sessions.toString() });
			// Port 0 lets the system pick a free port; the real port is read back from the
			// connector once the server has started.
			Server server = new Server(0);
			server.setHandler(new WebAppContext("src/main/webapp", "/"));
			server.start();
			address = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		}
		return address;
	}

	static HttpResponse<byte[]> send(String method, String path, String contentType, String body) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(address() + path));
		if (contentType != null) {
			request.header("Content-Type", contentType);
		}
		request.method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body));
		return client.send(request.build(), BodyHandlers.ofByteArray());
	}

	static HttpResponse<byte[]> get(String path) throws Exception {
		return send("GET", path, null, null);
	}

	static HttpResponse<byte[]> postForm(String path, String form) throws Exception {
		return send("POST", path, "application/x-www-form-urlencoded", form);
	}

	static String text(HttpResponse<byte[]> response) {
		return new String(response.body(), UTF_8);
	}

	// Whether this process still holds the file open (Linux)
	static boolean isOpen(Path file) throws Exception {
		Path realFile = file.toRealPath();
		try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
			return descriptors.anyMatch(descriptor -> {
				try {
					return Files.readSymbolicLink(descriptor).equals(realFile);
				} catch (Exception e) {
					return false;
				}
			});
		}
	}

	// Writes a viewing session for the stand-in and answers its ID; its markup ID is "doc" + that ID
	static String session(Path sourceDocument) throws Exception {
		address();
		String id = UUID.randomUUID().toString().replace("-", "");
		Files.writeString(sessions.resolve(id + ".json"), String.format(
				"{\"documentExtension\":\"txt\",\"origin\":{\"documentMarkupId\":\"doc%s\",\"sourceDocument\":\"%s\"},\"attachmentIndex\":0,\"unread\":true}",
				id, sourceDocument.toAbsolutePath()));
		return id;
	}

	static String session() throws Exception {
		// pom.xml is resolved against the working directory and only serves as a readable source
		// document.
		return session(Paths.get("pom.xml"));
	}
}
