/*
 * Stand-in for the lyrics site and the search engine that SongFile.readLyricsFromWeb reads, which
 * cannot be reached from here. Song Teacher reaches it as its HTTP proxy:
 *   java stubs/lyrics/LyricsSite.java PORT FOLDER
 *   java -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT -jar target/songtch.jar
 * It serves lyrics from plain text files FOLDER/<artist>/<title>.txt, named as in the site's URLs:
 *   /lyrics/<artist>/<title>.html  a lyrics page (404 when there is no such file)
 *   /search?p=...                  a link to each lyrics page whose artist and title are in the query
 */
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class LyricsSite {
	static File folder;

	public static void main(String[] args) throws IOException {
		folder = new File(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/", LyricsSite::handle);
		server.start();
		System.out.println("LyricsSite: serving " + folder + " on port " + args[0]);
	}

	// Lowercase letters and digits only, as the site's names are
	static String letters(String s) {
		return s.toLowerCase().replaceAll("[^a-z0-9]", "");
	}

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		StringBuilder page = new StringBuilder("<html><body>\n");
		int status = 200;
		if (path.startsWith("/lyrics/") && path.endsWith(".html")) {
			File f = new File(folder, path.substring(8, path.length() - 5) + ".txt");
			if (!f.isFile()) {
				status = 404;
				page.append("Not found\n");
			} else {
				page.append("<div>\n<!-- Usage of azlyrics.com lyrics: stand-in page -->\n");
				for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
					page.append(line).append("<br>\n");
				page.append("</div>\n");
			}
		} else if (path.equals("/search")) {
			String query = ex.getRequestURI().getRawQuery();
			query = letters(URLDecoder.decode(query == null ? "" : query, StandardCharsets.UTF_8));
			File[] artists = folder.listFiles(File::isDirectory);
			for (File artist : artists == null ? new File[0] : artists) {
				for (String title : artist.list()) {
					if (!title.endsWith(".txt")) continue;
					title = title.substring(0, title.length() - 4);
					if (query.contains(letters(artist.getName())) && query.contains(letters(title)))
						page.append("<a href=\"//www.azlyrics.com/lyrics/" + artist.getName() + "/" + title
							+ ".html\">" + title + "</a>\n");
				}
			}
		} else {
			status = 404;
		}
		byte[] body = page.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
