/*
 * Stand-in for the update server that HttpDownloader asks for phone software and for new
 * installers of the suite. Run it with
 *     java stubs/update-server/UpdateServer.java DIR PORT
 * It listens on 127.0.0.1:PORT and answers every path alike (bin/update.cfg names three).
 *
 * What it offers are the files under DIR:
 *     DIR/VENDOR/MODEL/NAME_VERSION.supk   phone software for that vendor's model
 *     DIR/VENDOR/NAME_VERSION.exe          an installer of the suite for that vendor
 * A file's version is the part of its name after the last "_" (without the extension); its
 * description is the text of the side file FILE.txt (for example NAME_VERSION.supk.txt) when
 * there is one. Size, date and MD5 are computed from the file at each query.
 *
 * Queries (GET):
 *   ?op=UPGRADE&vendor=V&model=M&version=X
 *       the newest .supk under DIR/V/M/ whose version is higher than X.
 *   ?op=UPGRADE&vendor=V&model=M&name=N[&version=X]
 *       the newest N_*.exe under DIR/V/ whose version is higher than X (any without X).
 *   ?op=DLFILE&id=ID[&...]
 *       the bytes of the file ID (its path under DIR, as the UPGRADE reply gave it); with a
 *       "Range: bytes=N-" header the reply is 206 with the bytes from N on. While a file
 *       DIR/norange exists the header goes unread and the reply is 200 with the whole file, as
 *       from a server that cannot resume.
 * An UPGRADE reply is
 *   <?xml version="1.0" encoding="UTF-8"?><result><status>0</status><itemList>
 *   <item><id/><name/><version/><date/><size/><description/><md5/></item></itemList></result>
 * with no item when nothing is newer. An unknown op, or a vendor or model with no folder, gets
 * status 0 and no item as well; a bad id gets 404. Versions compare part by part between the
 * dots, numerically where both parts are numbers.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.Executors;

public class UpdateServer {

	private static File sRoot;

	public static void main(String[] args) throws Exception {
		sRoot = new File(args[0]).getCanonicalFile();
		HttpServer server = HttpServer.create(
				new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
		server.createContext("/", UpdateServer::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("UpdateServer: serving " + sRoot + " on port " + args[1]);
	}

	private static void handle(HttpExchange ex) {
		try {
			Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
			String op = q.get("op");
			if ("DLFILE".equals(op)) {
				sendFile(ex, q.get("id"));
			} else {
				File found = null;
				if ("UPGRADE".equals(op) && q.get("vendor") != null) {
					File vendorDir = new File(sRoot, q.get("vendor"));
					if (q.containsKey("name")) {
						found = newest(vendorDir, q.get("name") + "_", ".exe", q.get("version"));
					} else if (q.get("model") != null) {
						found = newest(new File(vendorDir, q.get("model")), "", ".supk",
								q.get("version"));
					}
				}
				byte[] body = reply(found).getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
			}
		} catch (IOException e) {
			// the client went away (HttpDownloader drops its range probes unread)
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	private static Map<String, String> parseQuery(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int p = pair.indexOf('=');
				if (p > 0) {
					q.put(pair.substring(0, p),
							URLDecoder.decode(pair.substring(p + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return q;
	}

	private static String versionOf(File f, String ext) {
		String n = f.getName();
		n = n.substring(0, n.length() - ext.length());
		return n.substring(n.lastIndexOf('_') + 1);
	}

	private static File newest(File dir, String prefix, String ext, String above) {
		File best = null;
		File[] files = dir.listFiles();
		if (files == null) {
			return null;
		}
		for (File f : files) {
			String n = f.getName();
			if (!f.isFile() || !n.startsWith(prefix) || !n.endsWith(ext) || n.indexOf('_') < 0) {
				continue;
			}
			String v = versionOf(f, ext);
			if ((above == null || above.isEmpty() || compare(v, above) > 0)
					&& (best == null || compare(v, versionOf(best, ext)) > 0)) {
				best = f;
			}
		}
		return best;
	}

	static int compare(String a, String b) {
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			String x = i < pa.length ? pa[i] : "0";
			String y = i < pb.length ? pb[i] : "0";
			int c;
			if (x.matches("\\d+") && y.matches("\\d+")) {
				c = Long.compare(Long.parseLong(x), Long.parseLong(y));
			} else {
				c = x.compareTo(y);
			}
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	private static String reply(File f) throws Exception {
		StringBuilder sb = new StringBuilder(
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?><result><status>0</status><itemList>");
		if (f != null) {
			String ext = f.getName().substring(f.getName().lastIndexOf('.'));
			String name = f.getName().substring(0, f.getName().lastIndexOf('_'));
			File side = new File(f.getPath() + ".txt");
			String desc = side.isFile() ? Files.readString(side.toPath()).trim() : "";
			String id = sRoot.toPath().relativize(f.toPath()).toString().replace('\\', '/');
			sb.append("<item>").append(tag("id", id)).append(tag("name", name))
					.append(tag("version", versionOf(f, ext)))
					.append(tag("date", new SimpleDateFormat("yyyy-MM-dd").format(
							new Date(f.lastModified()))))
					.append(tag("size", String.valueOf(f.length())))
					.append(tag("description", desc)).append(tag("md5", md5(f)))
					.append("</item>");
		}
		return sb.append("</itemList></result>").toString();
	}

	private static String tag(String name, String text) {
		text = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<" + name + ">" + text + "</" + name + ">";
	}

	private static String md5(File f) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		try (InputStream in = new DigestInputStream(Files.newInputStream(f.toPath()), md)) {
			in.transferTo(OutputStream.nullOutputStream());
		}
		return HexFormat.of().formatHex(md.digest());
	}

	private static void sendFile(HttpExchange ex, String id) throws IOException {
		File f = id == null ? null : new File(sRoot, id).getCanonicalFile();
		if (f == null || !f.isFile() || !f.getPath().startsWith(sRoot.getPath() + File.separator)) {
			ex.sendResponseHeaders(404, -1);
			return;
		}
		long len = f.length();
		long start = 0;
		String range = new File(sRoot, "norange").isFile() ? null
				: ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
			start = Math.min(len, Long.parseLong(range.substring(6, range.length() - 1)));
		}
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (range != null) {
			ex.getResponseHeaders().set("Content-Range",
					"bytes " + start + "-" + (len - 1) + "/" + len);
		}
		ex.sendResponseHeaders(range != null ? 206 : 200, len - start == 0 ? -1 : len - start);
		try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
			raf.seek(start);
			OutputStream out = ex.getResponseBody();
			byte[] buf = new byte[8192];
			int n;
			while ((n = raf.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		}
	}
}
