/*
 * Local stand-in for every server the app calls: the news CMS and the recommend list, the app's
 * api (app_api/), the search service, and Yahoo's place, weather and quote services. It serves
 * them from the small plain files in stubs/server/data on the JDK's HTTP server.
 *
 * Start it with: java stubs/server/LocalServer.java 8080
 * and point the app at it with the system property gt.server=http://127.0.0.1:8080.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Answers every route from one handler. handle picks the route by exact path or by prefix. Data
 * comes from tab- or comma-separated files under data. List dates and forecasts are built around
 * today's date. Two things are kept across requests: the search keys posted per uid, and one
 * counter.
 */
public class LocalServer {
	/**
	 * List dates use yyyyMMdd, the same form as the index keys and the list file names.
	 */
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
	/**
	 * Search results per page.
	 */
	private static final int PAGE_SIZE = 10;

	private final Path data;
	private final Path uploads;
	/**
	 * Search keys posted per uid; the recommend route reads them to pick matching items. Writes
	 * lock on this map.
	 */
	private final Map<String, List<String>> searchKeys = new HashMap<>();
	/**
	 * One counter serves both the id returned after a search key is posted and the names of upload
	 * folders, so neither reuses a number the other has taken.
	 */
	private final AtomicInteger ids = new AtomicInteger();

	private LocalServer(Path data, Path uploads) {
		this.data = data;
		this.uploads = uploads;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
		System.out.println("Local server on http://127.0.0.1:" + args[0]);
	}

	public static HttpServer start(int port) throws IOException {
		LocalServer s = new LocalServer(Paths.get(System.getProperty("gt.data", "stubs/server/data")),
				Paths.get(System.getProperty("gt.uploads", "target/uploads")));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				s.handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				s.send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
		return server;
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = params(ex.getRequestURI().getRawQuery());
		if (path.equals("/cms/allnews.xml")) {
			xml(ex, index());
		} else if (path.startsWith("/cms/list/")) {
			// The list date becomes an age in days, which selects the news.txt rows whose first
			// column equals it. A list dated two days ago gives day 2.
			String date = path.substring("/cms/list/".length()).replace(".xml", "");
			long day = ChronoUnit.DAYS.between(LocalDate.parse(date, DAY), LocalDate.now());
			xml(ex, "<News date=\"" + date + "\">" + channels(day) + "</News>");
		} else if (path.startsWith("/cms/features/")) {
			feature(ex, path.substring("/cms/features/".length()).replace(".xml", ""));
		} else if (path.startsWith("/cms/articles/")) {
			// Article HTML holds root-relative image sources. They are rewritten to absolute URLs
			// on the Host the client used, so images load from this server whatever address it was
			// reached on.
			String host = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
			String html = read("articles/" + new File(path).getName());
			send(ex, 200, "text/html; charset=utf-8", html.replace("src=\"/", "src=\"" + host)
					.getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith("/cms/images/")) {
			// Only the last path segment is used: /cms/images/cms/images/photo2.png serves
			// images/photo2.png. An unknown name throws, which becomes a 500, so no image body is
			// sent.
			send(ex, 200, "image/png", Files.readAllBytes(data.resolve("images/" + new File(path).getName())));
		} else if (path.equals("/app_api/recommend.php")) {
			// An unknown or missing uid gives an empty key list and so an empty Recommend element.
			xml(ex, "<Recommend>" + items(matching(searchKeys.getOrDefault(q.get("uid"), List.of()))) + "</Recommend>");
		} else if (path.equals("/app_api/user_sys.php")) {
			// The form body is URL-encoded like a query string, so params parses it too.
			Map<String, String> form = params(new String(body(ex), StandardCharsets.UTF_8));
			synchronized (searchKeys) {
				searchKeys.computeIfAbsent(form.get("uid"), k -> new ArrayList<>()).add(form.get("search_key"));
			}
			send(ex, 200, "text/plain", String.valueOf(ids.incrementAndGet()).getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/app_api/user_login.php")) {
			login(ex, params(new String(body(ex), StandardCharsets.UTF_8)));
		} else if (path.equals("/app_api/user_upload.php")) {
			upload(ex);
		} else if (path.equals("/SearchApi")) {
			// page defaults to 1; a value that is not a number throws and becomes a 500.
			search(ex, q.getOrDefault("search_txt", ""), Integer.parseInt(q.getOrDefault("page", "1")));
		} else if (path.equals("/v1/public/yql")) {
			places(ex, q.getOrDefault("q", ""));
		} else if (path.equals("/forecastrss")) {
			weather(ex, q.get("w"));
		} else if (path.equals("/d/quotes.csv")) {
			quotes(ex, q.getOrDefault("s", ""));
		} else {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The index of the dated lists, newest first; the newest is dated today. */
	private String index() throws IOException {
		// The largest day in news.txt sets how many keys there are. If it is 2, keys are written
		// for today, yesterday and the day before. With no rows, orElse(0) still writes one key,
		// for today.
		StringBuilder sb = new StringBuilder("<allnews>");
		long days = rows("news.txt").stream().mapToLong(r -> Long.parseLong(r[0])).max().orElse(0);
		for (long d = 0; d <= days; d++) {
			String date = LocalDate.now().minusDays(d).format(DAY);
			sb.append("<key date=\"").append(date).append("\" url=\"list/").append(date).append(".xml\"/>");
		}
		return sb.append("</allnews>").toString();
	}

	/** The items of one day, in Channel elements by the channel they belong to. */
	private String channels(long day) throws IOException {
		// LinkedHashMap keeps the channels in the order each first appears in news.txt.
		Map<String, List<String[]>> byChannel = new LinkedHashMap<>();
		for (String[] r : rows("news.txt")) {
			if (Long.parseLong(r[0]) == day)
				byChannel.computeIfAbsent(r[1], k -> new ArrayList<>()).add(r);
		}
		StringBuilder sb = new StringBuilder();
		byChannel.forEach((cid, rows) -> sb.append("<Channel id=\"").append(esc(cid)).append("\">")
				.append(items(rows)).append("</Channel>"));
		return sb.toString();
	}

	private void feature(HttpExchange ex, String id) throws IOException {
		for (String[] f : rows("features.txt")) {
			if (f[0].equals(id)) {
				// Column 2 of features.txt is a comma list of news ids. The items come out in
				// news.txt order, not in this list's order.
				List<String> ids = List.of(f[2].split(","));
				List<String[]> items = new ArrayList<>();
				for (String[] r : rows("news.txt")) {
					if (ids.contains(r[2]))
						items.add(r);
				}
				xml(ex, "<Feature name=\"" + esc(f[1]) + "\">" + items(items) + "</Feature>");
				return;
			}
		}
		send(ex, 404, "text/plain", "no such feature".getBytes(StandardCharsets.UTF_8));
	}

	/** news.txt columns: day, channel, id, title, content, article, thumbnail, feature; an empty
	 * content or thumbnail is left out. */
	private String items(List<String[]> rows) {
		StringBuilder sb = new StringBuilder();
		for (String[] r : rows) {
			sb.append("<item title=\"").append(esc(r[3]));
			if (!r[4].isEmpty())
				sb.append("\" content=\"").append(esc(r[4]));
			sb.append("\" url=\"articles/").append(esc(r[5])).append("\" id=\"").append(esc(r[2]))
					.append("\" feature=\"").append(r.length > 7 ? "features/" + esc(r[7]) + ".xml" : "")
					.append("\"");
			if (!r[6].isEmpty())
				sb.append(" thumbnail=\"images/").append(esc(r[6])).append("\"");
			sb.append("/>");
		}
		return sb.toString();
	}

	/** The items whose title or content holds one of the keys, newest first, each once. */
	private List<String[]> matching(List<String> keys) throws IOException {
		List<String[]> found = new ArrayList<>();
		for (String[] r : rows("news.txt")) {
			for (String key : keys) {
				String k = key.toLowerCase();
				// Matching is a case-insensitive substring test on title or content, and empty
				// keys are skipped. break stops at the first key that matches, so a row is added
				// only once.
				if (!k.isEmpty() && (r[3].toLowerCase().contains(k) || r[4].toLowerCase().contains(k))) {
					found.add(r);
					break;
				}
			}
		}
		return found;
	}

	private void search(HttpExchange ex, String text, int page) throws IOException {
		List<String[]> found = matching(List.of(text));
		// The page count rounds up and is at least 1: 23 hits give 3 pages, and no hits give 1.
		int pages = Math.max(1, (found.size() + PAGE_SIZE - 1) / PAGE_SIZE);
		// from is capped at the list's size, so a page past the end yields no items. With 23 hits,
		// page 3 gives items 20 to 22.
		int from = Math.min(found.size(), (page - 1) * PAGE_SIZE);
		xml(ex, "<Search name=\"" + esc(text) + "\" totalpage=\"" + pages + "\">"
				+ items(found.subList(from, Math.min(found.size(), from + PAGE_SIZE))) + "</Search>");
	}

	private void login(HttpExchange ex, Map<String, String> form) throws IOException {
		for (String[] u : rows("users.txt")) {
			// users.txt columns are id, name and password; the first row that matches both
			// answers.
			if (u[1].equals(form.get("username")) && u[2].equals(form.get("password"))) {
				json(ex, "{\"userid\": \"" + u[0] + "\", \"username\": \"" + u[1] + "\"}");
				return;
			}
		}
		json(ex, "{\"message\": \"Wrong user name or password\"}");
	}

	/** Stores the multipart fields and the image in a folder of its own. */
	private void upload(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		// The boundary is the Content-Type text after "boundary=", with -- put in front as it
		// appears in the body. ISO-8859-1 maps each char to one byte.
		byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] body = body(ex);
		// Each upload gets a new numbered folder under uploads, even one with no parts.
		Path folder = Files.createDirectories(uploads.resolve(String.valueOf(ids.incrementAndGet())));
		StringBuilder fields = new StringBuilder();
		String image = null;
		int imageSize = 0;
		for (int at = indexOf(body, boundary, 0); at >= 0;) {
			// The + 2 skips the CRLF that ends the boundary line.
			int start = at + boundary.length + 2;
			int next = indexOf(body, boundary, start);
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			// The loop stops at the closing boundary, which has no boundary after it, or at a part
			// whose blank header line is missing before the next boundary.
			if (next < 0 || headersEnd < 0 || headersEnd > next)
				break;
			String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
			// A part's content runs from after the blank line ending its headers up to the CRLF
			// before the next boundary, hence the + 4 and - 2.
			byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
			String name = attribute(headers, "name");
			String filename = attribute(headers, "filename");
			if (filename != null) {
				// Only the base name of the file is kept. If there is a later file part, its name
				// and size replace the ones recorded.
				image = new File(filename).getName();
				imageSize = content.length;
				Files.write(folder.resolve(image), content);
			} else {
				fields.append(name).append('=').append(new String(content, StandardCharsets.UTF_8)).append('\n');
			}
			at = next;
		}
		Files.write(folder.resolve("fields.txt"), fields.toString().getBytes(StandardCharsets.UTF_8));
		// The reply puts the fields on one line, with double quotes turned into single quotes so
		// the JSON string stays whole.
		json(ex, "{\"message\": \"Stored " + (image == null ? "no image" : image + " (" + imageSize + " bytes)")
				+ " and " + fields.toString().trim().replace("\n", ", ").replace("\"", "'") + " in " + folder.getFileName() + "\"}");
	}

	/** A YQL geo.places query: the places whose name holds the text between the quotes. */
	private void places(HttpExchange ex, String query) throws IOException {
		int open = query.indexOf('"');
		// Takes the text between the first pair of double quotes in the YQL query, in lower case.
		// With no quote the text is empty, which every place name contains, so every place
		// matches.
		String text = open < 0 ? "" : query.substring(open + 1, query.indexOf('"', open + 1)).toLowerCase();
		StringBuilder sb = new StringBuilder("<query><results>");
		String[] tags = { "woeid", "name", "admin1", "admin2", "admin3", "country" };
		for (String[] p : rows("places.txt")) {
			if (!p[1].toLowerCase().contains(text))
				continue;
			sb.append("<place>");
			for (int i = 0; i < tags.length; i++) {
				// Columns map to the tags by position; missing or empty columns are left out.
				if (i < p.length && !p[i].isEmpty())
					sb.append('<').append(tags[i]).append('>').append(esc(p[i])).append("</").append(tags[i]).append('>');
			}
			sb.append("</place>");
		}
		xml(ex, sb.append("</results></query>").toString());
	}

	/** weather.txt columns: woeid, temp, code, text, then low,high,code,text a forecast day. */
	private void weather(HttpExchange ex, String woeid) throws IOException {
		for (String[] w : rows("weather.txt")) {
			if (!w[0].equals(woeid))
				continue;
			LocalDate today = LocalDate.now();
			StringBuilder sb = new StringBuilder("<rss xmlns:yweather=\"http://xml.weather.yahoo.com/ns/rss/1.0\"><channel><item>");
			sb.append("<yweather:condition text=\"").append(esc(w[3])).append("\" code=\"").append(w[2])
					.append("\" temp=\"").append(w[1]).append("\" date=\"")
					.append(today.format(DateTimeFormatter.ofPattern("EEE, d MMM yyyy"))).append("\"/>");
			// Each column from the fifth on is one forecast day, dated today plus its offset, so
			// the first forecast day is today.
			for (int i = 4; i < w.length; i++) {
				String[] f = w[i].split(",");
				LocalDate day = today.plusDays(i - 4);
				sb.append("<yweather:forecast day=\"").append(day.format(DateTimeFormatter.ofPattern("EEE")))
						.append("\" date=\"").append(day.format(DateTimeFormatter.ofPattern("d MMM yyyy")))
						.append("\" low=\"").append(f[0]).append("\" high=\"").append(f[1]).append("\" code=\"")
						.append(f[2]).append("\" text=\"").append(esc(f[3])).append("\"/>");
			}
			xml(ex, sb.append("</item></channel></rss>").toString());
			return;
		}
		send(ex, 404, "text/plain", "no such place".getBytes(StandardCharsets.UTF_8));
	}

	/** One CSV line a symbol asked: symbol, last, change, percent; N/A for an unknown one. */
	private void quotes(HttpExchange ex, String symbols) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (String s : symbols.split(",")) {
			// A symbol gets N/A values unless quotes.csv lists it, compared ignoring case. The
			// symbol is echoed as asked, and if several rows match, the last one is used.
			String line = "\"" + s + "\",N/A,N/A,\"N/A\"";
			for (String[] q : rows("quotes.csv")) {
				if (q[0].equalsIgnoreCase(s))
					line = "\"" + s + "\"," + q[1] + "," + q[2] + ",\"" + q[3] + "\"";
			}
			sb.append(line).append("\r\n");
		}
		send(ex, 200, "text/csv", sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	private List<String[]> rows(String file) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(data.resolve(file), StandardCharsets.UTF_8)) {
			if (!line.isEmpty() && !line.startsWith("#"))
				rows.add(line.split(file.endsWith(".csv") ? "," : "\t", -1));
		}
		return rows;
	}

	private String read(String file) throws IOException {
		return new String(Files.readAllBytes(data.resolve(file)), StandardCharsets.UTF_8);
	}

	private static Map<String, String> params(String query) {
		Map<String, String> map = new HashMap<>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				// Pairs with no = or an empty name are skipped, and a repeated name keeps its last
				// value.
				if (eq > 0)
					map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	private static String attribute(String headers, String name) {
		int at = headers.indexOf(" " + name + "=\"");
		// Looks for name=" with a space before it and returns the quoted value. The leading space
		// stops a search for name from matching inside filename.
		return at < 0 ? null : headers.substring(at + name.length() + 3, headers.indexOf('"', at + name.length() + 3));
	}

	private static int indexOf(byte[] data, byte[] part, int from) {
		// A plain byte-by-byte search. It returns -1 when part does not occur, or when part is
		// longer than what is left of data.
		outer: for (int i = from; i <= data.length - part.length; i++) {
			for (int j = 0; j < part.length; j++) {
				if (data[i + j] != part[j])
					continue outer;
			}
			return i;
		}
		return -1;
	}

	private static String esc(String s) {
		// & is replaced first so the entities added after it are not escaped a second time.
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static byte[] body(HttpExchange ex) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ex.getRequestBody().transferTo(out);
		return out.toByteArray();
	}

	private void xml(HttpExchange ex, String xml) throws IOException {
		send(ex, 200, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml)
				.getBytes(StandardCharsets.UTF_8));
	}

	private void json(HttpExchange ex, String json) throws IOException {
		send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
	}

	private void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// The exact length is sent. An empty body passes 0, which the JDK server takes to mean a
		// chunked response. Closing the stream ends the exchange.
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
