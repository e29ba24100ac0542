import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the maker's version server, which no machine here reaches: serves on this machine,
 * over HTTP and at any path, the version file that ProgramVersion reads (Major, Minor, Sub,
 * Comment properties). Point the program at it with -Dsq.versionUrl=http://localhost:PORT/version.txt
 * Usage: java VersionServer port major minor sub [comment]
 */
public class VersionServer {

	/** Starts serving the given version on port (0 picks a free one) and returns the server. */
	public static HttpServer start(int port, String major, String minor, String sub, String comment) throws IOException {
		Properties p = new Properties();
		p.setProperty("Major", major);
		p.setProperty("Minor", minor);
		p.setProperty("Sub", sub);
		if (comment != null)
			p.setProperty("Comment", comment);
		StringWriter w = new StringWriter();
		p.store(w, null);
		final byte[] body = w.toString().getBytes(StandardCharsets.ISO_8859_1);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "text/plain");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 4) {
			System.err.println("Usage: java VersionServer port major minor sub [comment]");
			System.exit(1);
		}
		HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], args[3], args.length > 4 ? args[4] : null);
		System.out.println("Serving version " + args[1] + "." + args[2] + "." + args[3] + " at http://localhost:"
				+ server.getAddress().getPort() + "/version.txt (Ctrl-C to stop)");
	}
}
