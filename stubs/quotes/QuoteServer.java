// Stand-in for the quote service that StockTrackerView asks (Yahoo Query Language's
// yahoo.finance.quotes over HTTP, answered as XML). It answers that query from a quotes file
// given at start, one line a symbol: symbol,bid,ask,last trade. A symbol that the file lacks gets
// no quote element. The app reaches it through the JVM's HTTP proxy setting (http.proxyHost,
// http.proxyPort), so it answers proxied requests whatever host their URL names.
//   java stubs/quotes/QuoteServer.java QUOTES_FILE [PORT]
package quotes;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QuoteServer {

	private static final Pattern SYMBOLS = Pattern.compile("symbol\\s+in\\s*\\(([^)]*)\\)", Pattern.CASE_INSENSITIVE);

	/**
	 * Starts the server on 127.0.0.1; port 0 takes a free port, which getAddress().getPort() tells.
	 */
	public static HttpServer start(File quotesFile, int port) throws IOException {
		final Map<String, String[]> quotes = new HashMap<String, String[]>();
		for (String line : Files.readAllLines(quotesFile.toPath(), StandardCharsets.UTF_8)) {
			String[] fields = line.trim().split("\\s*,\\s*");
			if (fields.length == 4) {
				quotes.put(fields[0].toUpperCase(), fields);
			}
		}

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<query><results>");
			for (String symbol : symbols(exchange.getRequestURI().getRawQuery())) {
				String[] quote = quotes.get(symbol.toUpperCase());
				if (quote != null) {
					xml.append("<quote><Bid>").append(quote[1]).append("</Bid><Ask>").append(quote[2])
						.append("</Ask><LastTradePriceOnly>").append(quote[3]).append("</LastTradePriceOnly></quote>");
				}
			}
			byte[] body = xml.append("</results></query>\n").toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	/**
	 * The symbols of the q parameter's "symbol in ('A','B')" list, quotes and blanks taken off.
	 */
	static String[] symbols(String rawQuery) {
		if (rawQuery != null) {
			for (String param : rawQuery.split("&")) {
				if (param.startsWith("q=")) {
					Matcher m = SYMBOLS.matcher(URLDecoder.decode(param.substring(2), StandardCharsets.UTF_8));
					if (m.find()) {
						return m.group(1).replaceAll("['\"\\s]", "").split(",");
					}
				}
			}
		}
		return new String[0];
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8089);
		System.out.println("Quote server on 127.0.0.1:" + server.getAddress().getPort());
	}
}
