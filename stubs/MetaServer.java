/*
 * Stand-in for the game metaserver, which cannot be reached from here: it listens on
 * 127.0.0.1 port 3521 and answers every GET with the contents of the listing file named on
 * the command line, read again for each request.
 *
 * Start: java stubs/MetaServer.java LISTING
 */
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpServer;

public class MetaServer
{

	/**
	 * Serves the file {@code args[0]} on 127.0.0.1:3521 until the process is stopped.
	 */
	public static void main(String[] args) throws Exception
	{
		Path listing = Path.of(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 3521), 0);
		server.createContext("/", exchange ->
		{
			byte[] body = Files.readAllBytes(listing);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

}
