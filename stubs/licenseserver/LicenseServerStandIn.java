/*
 * Licence-server stand-in for local runs. It is NOT a licence server: it listens on localhost and
 * refuses every request (any method, any path) with HTTP 403 and a short plain-text body. It
 * stands in for the vendor's licence server and web site, which the start points at it with
 * -Drealfire.licenseServerBaseUrl and -Drealfire.webBaseUrl (see RealfireUrls), so the program's
 * own licence check fails closed, as it does when the server refuses.
 *
 * Run (Java 17, no dependencies): java stubs/licenseserver/LicenseServerStandIn.java [PORT]
 * PORT defaults to 9010. Each request is logged on stdout.
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;

public class LicenseServerStandIn {

	private static final int STATUS = 403;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9010;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try (exchange) {
				exchange.getRequestBody().readAllBytes();
				System.out.println(LocalTime.now().withNano(0) + " " + exchange.getRequestMethod() + " "
						+ exchange.getRequestURI() + " -> " + STATUS);
				byte[] body = "Refused: this is a licence-server stand-in; it grants nothing.\n"
						.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
				exchange.sendResponseHeaders(STATUS, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
		});
		server.start();
		System.out.println("licence-server stand-in listening on http://localhost:" + port + " (refuses every request with "
				+ STATUS + ")");
	}
}
