/*
 * Stand-in, on this machine, for the two outside servers the app talks to (not the real services):
 *  - the IP-geolocation service (AlarmConstants.LOCATION_URL): GET /location answers
 *    {"lat":...,"lon":...} for the caller's address, looked up in the table of addresses given
 *    at start (lines "address latitude longitude"); an address not in it gets {"status":"fail"};
 *  - the recitation file server (AlarmConstants.BASE_URL): GET /audio/NAME serves the file NAME
 *    of the folder given at start, or 404.
 * Start: java stubs/server/standin/StandInServer.java PORT LOCATIONS_FILE AUDIO_FOLDER
 * then run the app with -Dquran.location.url=http://127.0.0.1:PORT/location
 * -Dquran.audio.url=http://127.0.0.1:PORT/audio/ (and -Dquran.audio.legacy.url, the same).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StandInServer {
	private final HttpServer server;

	/** Port 0 takes a free one. */
	public StandInServer(int port, final List<String> locations, final File audioFolder) throws IOException {
		final Map<String, String[]> table = new HashMap<String, String[]>();
		for (String line : locations) {
			String[] f = line.trim().split("\\s+");
			if (f.length == 3) {
				table.put(f[0], new String[] { f[1], f[2] });
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/location", exchange -> {
			String[] place = table.get(exchange.getRemoteAddress().getAddress().getHostAddress());
			answer(exchange, 200, (place == null ? "{\"status\":\"fail\"}"
					: "{\"status\":\"success\",\"lat\":" + place[0] + ",\"lon\":" + place[1] + "}").getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/audio/", exchange -> {
			File file = new File(audioFolder, exchange.getRequestURI().getPath().substring("/audio/".length()));
			if (file.isFile() && file.getParentFile().equals(audioFolder)) {
				answer(exchange, 200, Files.readAllBytes(file.toPath()));
			} else {
				answer(exchange, 404, new byte[0]);
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		StandInServer server = new StandInServer(Integer.parseInt(args[0]), Files.readAllLines(new File(args[1]).toPath()),
				new File(args[2]).getAbsoluteFile());
		System.out.println("stand-in listening on http://127.0.0.1:" + server.getPort());
	}
}
