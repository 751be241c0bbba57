/*
 * Stands in for the app's servers: the LBS server (loc.php, geo.php), the comments server
 * (show.xml, data in stubs/comments.txt) and the image server (a generated picture for any .png or
 * .jpg). One JDK HttpServer on 127.0.0.1 port 80; stubs/hosts sends the app's host names here.
 */
package com.quarivio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {
	/** Set once the server runs in this JVM; System properties are shared by all class loaders. */
	public static final String RUNNING = "quarivio.stubserver";
	/** The key LocationManagerProxy encrypts the LBS ticket with. */
	private static final String LBS_KEY = "QvLbsTicket2013k";
	/** Comments data, relative to the working directory (the project root under Maven). */
	private static final String COMMENTS = "stubs/comments.txt";
	/** City centres for geo.php: name, lat, lon. */
	private static final Object[][] CITIES = {
		{ "苏州市", 31.2990, 120.5853 },
		{ "上海市", 31.2304, 121.4737 },
		{ "北京市", 39.9042, 116.4074 },
		{ "南京市", 32.0603, 118.7969 },
		{ "杭州市", 30.2741, 120.1551 },
		{ "广州市", 23.1291, 113.2644 },
	};
	private static final double MAX_CITY_KM = 100;

	/**
	 * Starts the server unless it already runs in this JVM; a port already bound counts as running.
	 */
	public static void start() {
		synchronized (System.getProperties()) {
			if (System.getProperty(RUNNING) != null) {
				return;
			}
			try {
				HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
				server.createContext("/api/lbs/loc.php", StubServer::loc);
				server.createContext("/api/lbs/geo.php", StubServer::geo);
				server.createContext("/api/poi/show.xml", StubServer::comments);
				server.createContext("/", StubServer::image);
				server.start();
			} catch (BindException e) {
				// already bound: the server runs
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			System.setProperty(RUNNING, "127.0.0.1:80");
		}
	}

	/** Decrypts the ticket and answers its fix: header [cellType, cellCount, hasFix], then lonE6, latE6, accuracy. */
	static void loc(HttpExchange ex) throws IOException {
		String answer = "<location err='nofix'/>";
		try {
			String hex = attr(body(ex), "hex");
			byte[] crypted = new byte[hex.length() / 2];
			for (int i = 0; i < crypted.length; i++) {
				crypted[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(LBS_KEY.getBytes(StandardCharsets.US_ASCII), "AES"));
			ByteBuffer plain = ByteBuffer.wrap(cipher.doFinal(crypted));
			if (plain.limit() >= 19 && plain.get(2) == 1) {
				int lonE6 = plain.getInt(3);
				int latE6 = plain.getInt(7);
				int accuracy = plain.getInt(11);
				answer = "<location lon='" + BigDecimal.valueOf(lonE6, 6).toPlainString() + "' lat='"
						+ BigDecimal.valueOf(latE6, 6).toPlainString() + "'><accuracy>" + accuracy + "</accuracy></location>";
			}
		} catch (Exception e) {
			// a ticket that can't be read holds no fix
		}
		send(ex, 200, "text/xml; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
	}

	/** Nearest city centre within MAX_CITY_KM of lat='..' lon='..'. */
	static void geo(HttpExchange ex) throws IOException {
		String answer = "<locationinfo err='nocity'/>";
		try {
			String body = body(ex);
			double lat = Double.parseDouble(attr(body, "lat"));
			double lon = Double.parseDouble(attr(body, "lon"));
			double best = MAX_CITY_KM;
			for (Object[] city : CITIES) {
				double km = km(lat, lon, (Double) city[1], (Double) city[2]);
				if (km <= best) {
					best = km;
					answer = "<locationinfo><city>" + city[0] + "</city></locationinfo>";
				}
			}
		} catch (RuntimeException e) {
			// no usable position: no city
		}
		send(ex, 200, "text/xml; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
	}

	/** The stored comments of place id=K.., or a <hash> error when it has none. */
	static void comments(HttpExchange ex) throws IOException {
		String id = "";
		String query = ex.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith("id=")) {
				id = URLDecoder.decode(pair.substring(3), "UTF-8");
			}
		}
		StringBuilder statuses = new StringBuilder();
		for (String line : Files.readAllLines(Paths.get(COMMENTS), StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|", -1);
			if (line.startsWith("#") || f.length < 9 || !f[0].equals(id)) {
				continue;
			}
			statuses.append("<status><id>").append(xml(f[1])).append("</id><text>").append(xml(f[6]))
					.append("</text><create_at>").append(xml(f[2])).append("</create_at><user_concise><screen_name>")
					.append(xml(f[3])).append("</screen_name><profile_image_url>").append(xml(f[4]))
					.append("</profile_image_url></user_concise>");
			if (f[5].length() > 0) {
				statuses.append("<from><name>").append(xml(f[5])).append("</name></from>");
			}
			if (f[7].length() > 0) {
				statuses.append("<photo_thumb_url>").append(xml(f[7])).append("</photo_thumb_url><photo_origin_url>")
						.append(xml(f[8])).append("</photo_origin_url>");
			}
			statuses.append("</status>");
		}
		String answer = statuses.length() > 0
				? "<poispace><statuses_tip>" + statuses + "</statuses_tip></poispace>"
				: "<hash><request>" + ex.getRequestURI().getPath() + "</request><error>没有找到这个地点的点评</error></hash>";
		ex.getResponseHeaders().set("kai", "1");
		send(ex, 200, "text/xml; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
	}

	/** A 48x48 PNG of one colour taken from the file name, for any .png or .jpg path. */
	static void image(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (!path.endsWith(".png") && !path.endsWith(".jpg")) {
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		int rgb = path.substring(path.lastIndexOf('/') + 1).hashCode();
		int size = 48;
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		for (int y = 0; y < size; y++) {
			pixels.write(0); // filter: none
			for (int x = 0; x < size; x++) {
				pixels.write(rgb >> 16);
				pixels.write(rgb >> 8);
				pixels.write(rgb);
			}
		}
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(zipped)) {
			pixels.writeTo(z);
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(png);
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		// IHDR: width, height, bit depth 8, colour type 2 (RGB), compression, filter, interlace
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(new byte[] { 8, 2, 0, 0, 0 }).array());
		chunk(out, "IDAT", zipped.toByteArray());
		chunk(out, "IEND", new byte[0]);
		send(ex, 200, "image/png", png.toByteArray());
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.writeInt(data.length);
		out.write(t);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}

	private static String body(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** The value of name='...' in the text, e.g. attr("<locate hex='a0'/>", "hex") is "a0". */
	private static String attr(String text, String name) {
		int start = text.indexOf(name + "='") + name.length() + 2;
		return text.substring(start, text.indexOf('\'', start));
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;");
	}

	/** Great-circle distance in km. */
	private static double km(double lat1, double lon1, double lat2, double lon2) {
		double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
		return 2 * 6371 * Math.asin(Math.sqrt(a));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
