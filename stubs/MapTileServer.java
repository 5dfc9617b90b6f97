package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the map image servers of EleGMap and EleBaiduMap, on 127.0.0.1. It draws the PNG
 * that a request asks for, in plain colours, with what the request named written on it:
 * - a tile of 256 by 256: GET /vt/lyrs=...&hl=LANG&x=X&y=Y&z=Z, the path that EleGMap asks its
 *   server for (the element's attribute server="http://127.0.0.1:PORT");
 * - a static map: GET /staticimage/v2?ak=KEY&center=LNG,LAT&width=W&height=H&zoom=Z&markers=LNG,LAT|...,
 *   which EleBaiduMap asks of its fixed host; the JVM's proxy settings (-Dhttp.proxyHost=127.0.0.1
 *   -Dhttp.proxyPort=PORT) send it here. A request without a key is refused (403).
 * Other paths give 404.
 *
 * Start: java stubs/MapTileServer.java PORT
 */
public class MapTileServer {
	/** Serves until stopped; port 0 takes a free port. */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", MapTileServer::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
	}

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getRawPath();
		BufferedImage image = null;
		int status = 404;
		if (path.startsWith("/vt/")) {
			Map<String, String> p = params(path.substring(4));
			image = tile(p.get("x"), p.get("y"), p.get("z"), p.get("hl"));
		} else if (path.equals("/staticimage/v2")) {
			Map<String, String> p = params(ex.getRequestURI().getRawQuery());
			if (p.getOrDefault("ak", "").length() == 0)
				status = 403;
			else
				image = staticMap(p);
		}
		if (image == null) {
			ex.sendResponseHeaders(status, -1);
			ex.close();
			return;
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(image, "png", b);
		ex.getResponseHeaders().set("Content-Type", "image/png");
		ex.sendResponseHeaders(200, b.size());
		try (OutputStream out = ex.getResponseBody()) {
			b.writeTo(out);
		}
	}

	static Map<String, String> params(String text) {
		Map<String, String> map = new HashMap<>();
		for (String pair : (text == null ? "" : text).split("&")) {
			int k = pair.indexOf('=');
			if (k > 0)
				map.put(pair.substring(0, k), URLDecoder.decode(pair.substring(k + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	/** A tile in a colour of its place in the checkerboard of tiles, with its z/x/y written on it. */
	static BufferedImage tile(String x, String y, String z, String lang) {
		if (x == null || y == null || z == null)
			return null;
		BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		boolean even = (Long.parseLong(x) + Long.parseLong(y)) % 2 == 0;
		g.setColor(even ? new Color(0xcce5cc) : new Color(0xcce0f0));
		g.fillRect(0, 0, 256, 256);
		g.setColor(Color.GRAY);
		g.drawRect(0, 0, 255, 255);
		g.setColor(Color.DARK_GRAY);
		g.drawString(z + "/" + x + "/" + y + " " + lang, 8, 20);
		g.dispose();
		return image;
	}

	/**
	 * A map of width by height around the centre, with a red dot for each marker at its place in the
	 * Web Mercator projection of the zoom level (none when the centre is a name).
	 */
	static BufferedImage staticMap(Map<String, String> p) {
		int w = Integer.parseInt(p.getOrDefault("width", "400")), h = Integer.parseInt(p.getOrDefault("height", "300"));
		int zoom = Integer.parseInt(p.getOrDefault("zoom", "11").length() == 0 ? "11" : p.get("zoom"));
		double[] c = lngLat(p.getOrDefault("center", "0,0"));
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0xf2efe9));
		g.fillRect(0, 0, w, h);
		g.setColor(new Color(0xd0d0d0));
		for (int i = 0; i < Math.max(w, h); i += 64) {
			g.drawLine(i, 0, i, h);
			g.drawLine(0, i, w, i);
		}
		g.setColor(Color.RED);
		for (String m : p.getOrDefault("markers", "").split("\\|")) {
			double[] ll = lngLat(m);
			if (c == null || ll == null)
				continue;
			double px = w / 2 + (x(ll[0], zoom) - x(c[0], zoom)), py = h / 2 + (y(ll[1], zoom) - y(c[1], zoom));
			g.fillOval((int) px - 5, (int) py - 5, 10, 10);
		}
		g.setColor(Color.DARK_GRAY);
		g.drawString(p.get("center") + " z" + zoom, 8, h / 2);
		g.dispose();
		return image;
	}

	/** A place given as "lng,lat"; null for a place given by its name. */
	static double[] lngLat(String text) {
		String[] f = text.split(",");
		try {
			return new double[] { Double.parseDouble(f[0].trim()), Double.parseDouble(f[1].trim()) };
		} catch (RuntimeException e) {
			return null;
		}
	}

	static double x(double lng, int zoom) {
		return (lng + 180) / 360 * (256 << zoom);
	}

	static double y(double lat, int zoom) {
		double s = Math.sin(Math.toRadians(lat));
		return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * (256 << zoom);
	}
}
