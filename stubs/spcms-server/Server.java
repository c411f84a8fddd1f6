/*
 * Stand-in for the SPCMS content server (the maker's server, which can't be had). Serves the REST paths that the
 * app's spcms SDK calls, from a data folder, on 127.0.0.1:
 *   /spcms/v1/products.json[?charged=1]          product list (each with its items; charged=1: charged ones only)
 *   /spcms/v1/products/<id>.json                 one product with its items
 *   /spcms/v1/products/<id>/items.json           the product's items
 *   /spcms/v1/products/<id>/items/<item>.zip     the item's bg.jpg and sf.png, zipped on request
 *   /spcms/v1/products/<id>/thumbnail.jpeg[?size=<px>&square=1]
 *   /spcms/v1/categories.json, /spcms/v1/recommends.json, /spcms/v1/apk.json
 * Unknown ids and paths answer 404. With an auth key given, a request whose authkey differs answers 401.
 * Data folder: products/<id>/product.json (+ thumbnail.jpeg, items/<item>/item.json, bg.jpg, sf.png) and the
 * three JSON files above.
 * Run: java Server.java <port> <datadir> [authkey]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class Server {
	private static final String BASE = "/spcms/v1/";
	private static final Pattern PRODUCT = Pattern.compile("products/(\\d+)\\.json");
	private static final Pattern ITEMS = Pattern.compile("products/(\\d+)/items\\.json");
	private static final Pattern ITEM_ZIP = Pattern.compile("products/(\\d+)/items/(\\d+)\\.zip");
	private static final Pattern THUMBNAIL = Pattern.compile("products/(\\d+)/thumbnail\\.jpeg");
	private static final Pattern CHARGED = Pattern.compile("\"charged\"\\s*:\\s*true");

	private final File mData;
	private final String mAuthKey;

	Server(File data, String authKey) {
		mData = data;
		mAuthKey = authKey;
	}

	public static void main(String[] args) throws IOException {
		Server s = new Server(new File(args[1]), args.length > 2 ? args[2] : null);
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		http.createContext("/", s::handle);
		http.start();
		System.out.println("spcms stand-in serving " + args[1] + " on 127.0.0.1:" + args[0]);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
			if (mAuthKey != null && !mAuthKey.equals(query.get("authkey"))) {
				send(ex, HttpURLConnection.HTTP_UNAUTHORIZED, "text/plain", "bad auth key".getBytes(StandardCharsets.UTF_8));
			} else if (!path.startsWith(BASE) || !route(ex, path.substring(BASE.length()), query)) {
				send(ex, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException | IOException e) {
			send(ex, HttpURLConnection.HTTP_INTERNAL_ERROR, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** @return false when nothing is served at that path */
	private boolean route(HttpExchange ex, String path, Map<String, String> query) throws IOException {
		Matcher m;
		if (path.equals("products.json")) {
			boolean chargedOnly = "1".equals(query.get("charged"));
			List<String> list = new ArrayList<>();
			for (File dir : sortedDirs(new File(mData, "products"))) {
				String product = productJson(dir);
				if (product != null && (!chargedOnly || CHARGED.matcher(product).find())) {
					list.add(product);
				}
			}
			return sendJson(ex, "[" + String.join(",", list) + "]");
		} else if ((m = PRODUCT.matcher(path)).matches()) {
			return sendJson(ex, productJson(new File(mData, "products/" + m.group(1))));
		} else if ((m = ITEMS.matcher(path)).matches()) {
			return sendJson(ex, itemsJson(new File(mData, "products/" + m.group(1))));
		} else if ((m = ITEM_ZIP.matcher(path)).matches()) {
			return sendZip(ex, new File(mData, "products/" + m.group(1) + "/items/" + m.group(2)));
		} else if ((m = THUMBNAIL.matcher(path)).matches()) {
			return sendThumbnail(ex, new File(mData, "products/" + m.group(1) + "/thumbnail.jpeg"), query);
		} else if (path.equals("categories.json") || path.equals("recommends.json") || path.equals("apk.json")) {
			return sendJson(ex, read(new File(mData, path)));
		}
		return false;
	}

	/** product.json with an "items" array made from the item folders; null when the product is unknown */
	private String productJson(File dir) throws IOException {
		String product = read(new File(dir, "product.json"));
		if (product == null) {
			return null;
		}
		product = product.trim();
		return product.substring(0, product.lastIndexOf('}')) + ",\"items\":" + itemsJson(dir) + "}";
	}

	private String itemsJson(File productDir) throws IOException {
		if (!new File(productDir, "product.json").isFile()) {
			return null;
		}
		List<String> items = new ArrayList<>();
		for (File dir : sortedDirs(new File(productDir, "items"))) {
			String item = read(new File(dir, "item.json"));
			if (item != null) {
				items.add(item.trim());
			}
		}
		return "[" + String.join(",", items) + "]";
	}

	private boolean sendZip(HttpExchange ex, File itemDir) throws IOException {
		if (!new File(itemDir, "item.json").isFile()) {
			return false;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (String name : new String[]{"bg.jpg", "sf.png"}) {
				File f = new File(itemDir, name);
				if (f.isFile()) {
					zip.putNextEntry(new ZipEntry(name));
					zip.write(Files.readAllBytes(f.toPath()));
					zip.closeEntry();
				}
			}
		}
		send(ex, HttpURLConnection.HTTP_OK, "application/zip", bytes.toByteArray());
		return true;
	}

	/** Scales the stored thumbnail so its longer side is "size" px; square=1 first crops its centre square. */
	private boolean sendThumbnail(HttpExchange ex, File file, Map<String, String> query) throws IOException {
		if (!file.isFile()) {
			return false;
		}
		BufferedImage src = ImageIO.read(file);
		int x = 0, y = 0, w = src.getWidth(), h = src.getHeight();
		if ("1".equals(query.get("square"))) {
			int side = Math.min(w, h);
			x = (w - side) / 2;
			y = (h - side) / 2;
			w = h = side;
		}
		int size = query.containsKey("size") ? Integer.parseInt(query.get("size")) : Math.max(w, h);
		int dw = Math.max(1, w * size / Math.max(w, h)), dh = Math.max(1, h * size / Math.max(w, h));
		BufferedImage dst = new BufferedImage(dw, dh, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = dst.createGraphics();
		g.drawImage(src, 0, 0, dw, dh, x, y, x + w, y + h, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(dst, "jpeg", out);
		send(ex, HttpURLConnection.HTTP_OK, "image/jpeg", out.toByteArray());
		return true;
	}

	private static List<File> sortedDirs(File parent) {
		File[] dirs = parent.listFiles(File::isDirectory);
		if (dirs == null) {
			return new ArrayList<>();
		}
		List<File> list = new ArrayList<>(Arrays.asList(dirs));
		list.sort(Comparator.comparing((File f) -> f.getName().length()).thenComparing(File::getName));
		return list;
	}

	private static String read(File f) throws IOException {
		return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
	}

	private static Map<String, String> parseQuery(String raw) {
		Map<String, String> map = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return map;
	}

	private static boolean sendJson(HttpExchange ex, String json) throws IOException {
		if (json == null) {
			return false;
		}
		send(ex, HttpURLConnection.HTTP_OK, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
		return true;
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
