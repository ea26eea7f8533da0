// Stand-in for the bug-report server the game sends crash reports to; not part of the game.
// Run: java stubs/BugReportServer.java PORT [FILE]. It answers every request with "Recieved" and
// appends the request's INFO header, one report a line, to FILE (bug-reports.txt by default).
import com.sun.net.httpserver.HttpServer;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class BugReportServer
{
	public static void main(String[] args) throws Exception
	{
		String file = args.length > 1 ? args[1] : "bug-reports.txt";
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			String info = exchange.getRequestHeaders().getFirst("INFO");
			synchronized (BugReportServer.class)
			{
				FileWriter w = new FileWriter(file, true);
				w.write(exchange.getRequestURI() + " " + info + "\n");
				w.close();
			}
			byte[] reply = "Recieved\n".getBytes();
			exchange.sendResponseHeaders(200, reply.length);
			OutputStream out = exchange.getResponseBody();
			out.write(reply);
			out.close();
		});
		server.start();
		System.out.println("Bug report stand-in listening on 127.0.0.1:" + args[0]);
	}
}
