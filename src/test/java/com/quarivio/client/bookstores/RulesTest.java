/*
 * Robolectric tests that pin the app's rules: shop list order and star display, distance
 * truncation, comment XML parsing, Network's error handling, location and city lookup, the
 * near-shop announcement, the pinyin city index, and date and id text. Several tests write static
 * fields such as ShopsService.mylat, ShopsService.city and ShopsService.db rows, and then read
 * results from static fields such as MainActivity.ids and ShopsService.locatedCity. Three helpers
 * feed the checks: parse runs a PoiShow handler over a string, error runs httpGetUpdate and
 * returns its message, and loc posts an LBS ticket and returns the server's answer.
 */
package com.quarivio.client.bookstores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.quarivio.client.bookstores.bean.ShopsPic;
import com.quarivio.client.bookstores.comments.Comment;
import com.quarivio.client.bookstores.comments.PoiShow;
import com.quarivio.client.bookstores.comments.Status;
import com.quarivio.client.bookstores.info.Network;
import com.quarivio.client.bookstores.util.PinYinHelper;
import com.quarivio.client.lbs.android.LocationManagerProxy;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** The rules the jobs rest on. */
public class RulesTest extends Phone {

	/** The list by credit, equal credits in database order; ratings cut to "4.5", "3.0", "0.0" and shown as stars. */
	@Test
	public void creditOrderAndRatingText() {
		fix(LAT, LON);
		MainActivity main = launch().get();
		ListView list = (ListView) main.findViewById(R.id.shoplist);
		// MainActivity.ids holds the shop ids in list order, so ids 1 to 8 in order pin both the
		// credit order and the database order among equal credits.
		assertEquals(Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8"), MainActivity.ids);
		String[] likes = { "4.5", "4.2", "3.0", "0.0" };
		// Each pair is full stars and half stars, so "4.2" is expected to show the same 4 yellow
		// stars and 1 half star as "4.5".
		int[][] stars = { { 4, 1 }, { 4, 1 }, { 3, 0 }, { 0, 0 } };
		for (int i = 0; i < likes.length; i++) {
			assertEquals(likes[i], ((ShopsPic) list.getAdapter().getItem(i)).getLikeall());
			// A null convertView makes the adapter build a fresh row, so no recycled row's stars
			// carry over.
			View row = list.getAdapter().getView(i, null, list);
			int[] ids = { R.id.shoplistlike1, R.id.shoplistlike2, R.id.shoplistlike3, R.id.shoplistlike4,
					R.id.shoplistlike5 };
			for (int k = 0; k < 5; k++) {
				// Star k is yellow below the full count and half below full plus half, else white:
				// for {3, 0}, stars 0 to 2 are yellow and 3 and 4 are white.
				int star = k < stars[i][0] ? R.drawable.yellowstar
						: k < stars[i][0] + stars[i][1] ? R.drawable.halfstar : R.drawable.whitestar;
				assertEquals(i + "/" + k, star,
						shadowOf(((ImageView) row.findViewById(ids[k])).getDrawable()).getCreatedFromResId());
			}
		}
		// twenty shops of one credit in a city: the 2nd and the 20th keep their own places
		Vector<String> twenty = new Vector<String>();
		// Rows 101 to 120 all have credit 90 in 杭州, so only their database order can place them.
		for (int i = 101; i <= 120; i++) {
			ShopsService.db.execSQL("insert into chinashop (id, name, city, location, recommendlevel, category,"
					+ " address, credit) values (?, ?, '杭州', '30.27,120.15', '4', '', '', '90')",
					new Object[] { i, "书店" + i });
			twenty.add("" + i);
		}
		main.setList("杭州");
		// The expected vector is the insertion order itself, so any move among the equal credits
		// fails, the 2nd and the 20th row included.
		assertEquals(twenty, MainActivity.ids);
	}

	/** gps2m in kilometres cut (not rounded) to two decimals, in all three copies; gps2m2 keeps the metres. */
	@Test
	public void gps2mTruncates() throws Exception {
		// 1239.6 m over the 6378137 m radius gives radians, times 180/π gives degrees: a point
		// 1.2396 km north, which cutting makes 1.23 and rounding would make 1.24.
		double north = 31 + 1239.6 / 6378137.0 * 180 / Math.PI;
		// ShopsService's gps2m is private, so it is reached by reflection; invoke returns a boxed
		// Double that must equal 1.23 exactly.
		Method service = ShopsService.class.getDeclaredMethod("gps2m", double.class, double.class, double.class,
				double.class);
		service.setAccessible(true);
		assertEquals(1.23, service.invoke(new ShopsService(), 31, 120, north, 120));
		assertEquals(1.23, new BasePicActivity().gps2m(31, 120, north, 120), 0);
		assertEquals(1.23, new BaseMapActivity().gps2m(31, 120, north, 120), 0);
		// gps2m2's uncut result is the full 1239.6 m, read as 1.2396 within 1e-9.
		assertEquals(1.2396, new BasePicActivity().gps2m2(31, 120, north, 120), 1e-9);
		// 0.00008 degrees is about 8.9 m, or 0.0089 km, which cuts to 0.0.
		assertEquals(0.0, new BaseMapActivity().gps2m(31, 120, 31.00008, 120), 0);
	}

	/** The comments parsers as Network feeds them: statuses with nested user, from, text_at and comments; indented XML; the hash error. */
	@Test
	public void commentsParsers() throws Exception {
		// The comment inside status 7 has its own user_concise and text_at, so the checks below
		// prove these fill the Comment and leave the status's screen name and two ats as they
		// were.
		PoiShow show = parse("<poispace><statuses_tip><status><id>7</id><text>好书</text>"
				+ "<create_at>20130110T0930</create_at><user_concise><screen_name>阿明</screen_name>"
				+ "<profile_image_url>http://images.example/u/a.png</profile_image_url></user_concise>"
				+ "<from><name>网页</name></from><text_at><at><uid>9</uid><at_string>@小鹿</at_string></at>"
				+ "<at><uid>10</uid></at></text_at><comments><comment><id>1</id><text>同意</text>"
				+ "<user_concise><screen_name>小鹿</screen_name></user_concise><text_at><at><uid>7</uid></at>"
				+ "</text_at><permit_del>TRUE</permit_del></comment></comments><comments_count>1</comments_count>"
				+ "<photo_origin_url>http://images.example/p/7.jpg</photo_origin_url></status>"
				+ "<status><id>8</id></status></statuses_tip></poispace>");
		assertNull(show.getError());
		Vector<Status> all = show.getTips().getStatuses();
		assertEquals(2, all.size());
		Status s = all.get(0);
		assertEquals("7", s.getId());
		assertEquals("好书", s.getText());
		assertEquals("20130110T0930", s.getCreate_at());
		assertEquals("阿明", s.getUser_concise().getScreen_name());
		assertEquals("http://images.example/u/a.png", s.getUser_concise().getProfile_image_url());
		assertEquals("网页", s.getStatusFrom().getName());
		// The second at has no at_string, so the list keeps entries with only a uid.
		assertEquals(2, s.getTextAt().size());
		assertEquals("9", s.getTextAt().get(0).getUid());
		assertEquals("@小鹿", s.getTextAt().get(0).getAtString());
		assertEquals("10", s.getTextAt().get(1).getUid());
		assertEquals(1, s.getCommentsCount());
		assertEquals("http://images.example/p/7.jpg", s.getPhoto_origin_url());
		Comment c = s.getComments().getComments().get(0);
		assertEquals("1", c.getId());
		assertEquals("同意", c.getText());
		assertEquals("小鹿", c.getUserConcise().getScreen_name());
		assertEquals("7", c.getText_at().getAts().get(0).getUid());
		assertTrue(c.isPermit_del());
		// The bare status 8 shows that a second status is appended after a fully nested one.
		assertEquals("8", all.get(1).getId());
		// The whitespace text between indented tags must not replace the element values.
		Status indented = parse("<poispace>\n <statuses_tip>\n  <status>\n   <id>9</id>\n   <text>好</text>\n  </status>\n"
				+ " </statuses_tip>\n</poispace>").getTips().getStatuses().get(0);
		assertEquals("9", indented.getId());
		assertEquals("好", indented.getText());
		PoiShow error = parse("<hash><request>/api/poi/show.xml</request><error>没有找到</error></hash>");
		assertEquals("没有找到", error.getError().getErrorMessage());
		// A hash root yields only an error: getTips stays null.
		assertNull(error.getTips());
	}

	static PoiShow parse(String xml) throws Exception {
		PoiShow show = new PoiShow();
		// newInstance honours the javax.xml.parsers.SAXParserFactory system property, so when
		// AndroidSaxParserFactory is named there the reader is namespace aware and fills
		// localName, as Android's parser does.
		XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		reader.setContentHandler(show.getDefaultHandler());
		// The bytes are UTF-8, the XML default with no declaration, so the Chinese text parses
		// unchanged.
		reader.parse(new InputSource(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
		return show;
	}

	/** Network.httpGetUpdate's errors: a status not 200, no kai header, an answer not XML or not well-formed; error answers, to it and to httpGetUrlAsByte, give their connections back. */
	@Test
	public void networkErrors() throws Exception {
		// Port 0 lets the system choose a free port, which is read back below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			// Only /nokai lacks the kai header; /text gets text/plain, /bad gets XML with unclosed
			// elements, and /404 gets status 404 but still sends a body.
			if (!path.equals("/nokai")) {
				ex.getResponseHeaders().set("kai", "1");
			}
			ex.getResponseHeaders().set("Content-Type", path.equals("/text") ? "text/plain" : "text/xml");
			byte[] body = (path.equals("/bad") ? "<poispace><statuses_tip>" : "<poispace/>").getBytes();
			ex.sendResponseHeaders(path.equals("/404") ? 404 : 200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort();
			assertEquals("server error:404", error(url + "/404"));
			// Error answers are repeated twenty times through both methods on one server, to
			// exercise their connections being given back; httpGetUrlAsByte gives null for a 404.
			for (int i = 0; i < 20; i++) {
				assertEquals("server error:404", error(url + "/404"));
				assertNull(Network.getNetwork(app).httpGetUrlAsByte(url + "/404"));
			}
			assertEquals("http response header error", error(url + "/nokai"));
			// A 200 answer that is not XML is reported with its status code, as "server
			// error:200".
			assertEquals("server error:200", error(url + "/text"));
			assertEquals("SAX error", error(url + "/bad"));
			assertNull(error(url + "/ok"));
			assertNotNull(Network.getNetwork(app).httpGetUrlAsByte(url + "/ok"));
		} finally {
			// stop(0) closes at once, even when an assertion has failed.
			server.stop(0);
		}
	}

	String error(String url) {
		PoiShow show = new PoiShow();
		Network.getNetwork(app).httpGetUpdate(url, show);
		return show.getError() == null ? null : show.getError().getErrorMessage();
	}

	/** The service reads loc.php's position and geo.php's city; a far place keeps the list's city; a ticket without a fix locates nothing. */
	@Test
	public void lbsAnswers() {
		GsmCellLocation cell = new GsmCellLocation();
		// With a cell but no fix, the ticket reads as nofix, so no position is set and the nonet
		// toast appears.
		cell.setLacAndCid(20817, 41233);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(cell);
		Robolectric.buildService(ShopsService.class).create();
		waitFor(() -> ShadowToast.showedToast(app.getString(R.string.nonet)));
		assertNull(ShopsService.mylat);
		fix(LAT, LON);
		Robolectric.buildService(ShopsService.class).create();
		waitFor(() -> ShopsService.mylat != null);
		assertEquals(LAT, ShopsService.mylat, 1e-6);
		assertEquals(LON, ShopsService.mylon, 1e-6);
		// The expected 苏州 means the fix lies within StubServer's 100 km of the 苏州市 centre and
		// nearer to it than to any other listed centre.
		assertEquals("苏州", ShopsService.locatedCity);
		ShopsService.city = "北京";
		// Latitude 45, longitude 90 is far more than 100 km from every centre in StubServer's
		// list, so geo.php answers nocity and locatedCity takes the list's city, set to 北京 just
		// before.
		fix(45, 90);
		Robolectric.buildService(ShopsService.class).create();
		waitFor(() -> ShopsService.mylat == 45);
		assertEquals(90, ShopsService.mylon, 1e-6);
		assertEquals("北京", ShopsService.locatedCity);
	}

	/** Reminded shops within 0.5 km (after the cut to 0.01 km) are announced, once for the same count. */
	@Test
	public void nearHalfKilometre() {
		ShopsService service = Robolectric.buildService(ShopsService.class).create().get();
		// The service start finishes with the nonet toast, so the position set below is not
		// overwritten.
		waitFor(() -> ShadowToast.showedToast(app.getString(R.string.nonet)));
		ShopsService.mylon = 120.5868;
		// 510.5 m north is 0.5105 km, which cuts to 0.51, over 0.5, so no activity starts; 509.5 m
		// cuts to 0.50 and is announced as "0.5".
		ShopsService.mylat = 31.3001 + 510.5 / 6378137.0 * 180 / Math.PI;
		service.checkNearShops();
		assertNull(shadowOf(app).getNextStartedActivity());
		ShopsService.mylat = 31.3001 + 509.5 / 6378137.0 * 180 / Math.PI;
		service.checkNearShops();
		assertEquals("0.5", shadowOf(app).getNextStartedActivity().getStringExtra("meter0"));
		// A second check with the same count of near shops starts nothing.
		service.checkNearShops();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** LocationManagerProxy's ticket as loc.php reads it: none without fix and cell; a cell alone has no fix; the fix's position. */
	@Test
	public void lbsTicket() throws Exception {
		LocationManagerProxy proxy = LocationManagerProxy.getInstance(app);
		proxy.startLbs();
		assertNull(proxy.requestLbsCipherTicket());
		CdmaCellLocation cdma = new CdmaCellLocation();
		// A CDMA cell with no fix still yields a ticket, and the server reads it as nofix.
		cdma.setCellLocationData(12, 0, 0, 3, 4);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCellLocation(cdma);
		assertEquals("<location err='nofix'/>", loc(proxy.requestLbsCipherTicket()));
		fix(31.25, 120.5);
		GsmCellLocation gsm = new GsmCellLocation();
		gsm.setLacAndCid(20817, 41233);
		shadowOf(tm).setCellLocation(gsm);
		String ticket = proxy.requestLbsCipherTicket();
		// Each 32 hex digits is one 16-byte block of StubServer's AES/ECB/NoPadding decryption.
		assertTrue(ticket, ticket.matches("([0-9a-f]{32})+"));
		// lonE6 120500000 at scale 6 prints as 120.500000, and the accuracy is written as 20.
		assertEquals("<location lon='120.500000' lat='31.250000'><accuracy>20</accuracy></location>", loc(ticket));
	}

	static String loc(String ticket) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://lbs.example/api/lbs/loc.php").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			// The request carries the ticket in the hex attribute, which StubServer's attr reads
			// between the quotes.
			out.write(("<location ver='3'><locate hex='" + ticket + "'/></location>").getBytes());
		}
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** All cities by pinyin initial, each letter's header row before its cities. */
	@Test
	public void pinyinOrderAndHeaders() {
		fix(LAT, LON);
		click(launch().get(), R.id.logobarmiddleview);
		ShopsPlaceActivity place = next(ShopsPlaceActivity.class).get();
		// The last row of the place list opens the list of all cities.
		item(place, R.id.city_listview, ((ListView) place.findViewById(R.id.city_listview)).getCount() - 1);
		ShopsPlaceMoreActivity more = next(ShopsPlaceMoreActivity.class).get();
		ListView list = (ListView) more.findViewById(R.id.city_listview);
		// The city list fills asynchronously.
		waitFor(() -> list.getCount() > 0);
		String letter = "";
		int headers = 0;
		for (int i = 0; i < list.getCount(); i++) {
			String row = (String) list.getAdapter().getItem(i);
			View view = list.getAdapter().getView(i, null, list);
			// A one-character row is a letter header, and the letters must strictly increase; the
			// empty starting letter lets any first letter pass.
			if (row.length() == 1) {
				assertTrue(row + " after " + letter, row.compareTo(letter) > 0);
				assertNotNull(view.findViewById(R.id.city_index_item));
				letter = row;
				headers++;
			} else {
				// A city row's uppercased pinyin initial must equal the header above it.
				assertEquals(row, letter, PinYinHelper.changeCharBig(PinYinHelper.converterToIndex(row)));
				assertNotNull(view.findViewById(R.id.city_more_item));
			}
		}
		assertEquals(more.cities.length + headers, list.getCount());
		for (String[] city : new String[][] { { "北京", "B" }, { "苏州", "S" }, { "上海", "S" } }) {
			int i = more.citiesArr.indexOf(city[0]);
			// Walking back from a city to the nearest one-character row finds that city's header.
			while (more.citiesArr.get(i).length() > 1) {
				i--;
			}
			assertEquals(city[0], city[1], more.citiesArr.get(i));
		}
	}

	/** getTime: local date text to epoch seconds, month 0 rolls back to December, bad text gives null; readId joins Id.txt's lines. */
	@Test
	public void timeAndId() {
		TimeZone zone = TimeZone.getDefault();
		// In Asia/Shanghai (UTC+8), 2013-01-14 09:30:05 local time is 01:30:05 UTC, which is
		// 1358127005 seconds; the default zone is restored in finally.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		try {
			assertEquals("1358127005", BasePicActivity.getTime("2013年1月14日9时30分5秒"));
			// Month 0 of 2013 rolls back to December 2012, so both texts give the same seconds.
			assertEquals(BasePicActivity.getTime("2012年12月14日9时30分5秒"), BasePicActivity.getTime("2013年0月14日9时30分5秒"));
			assertEquals("1358127005", BaseMapActivity.getTime("2013年01月14日09时30分05秒"));
			assertNull(BasePicActivity.getTime("2013-01-14 09:30:05"));
		} finally {
			TimeZone.setDefault(zone);
		}
		// With no saved id, readId gives the empty string.
		assertEquals("", BasePicActivity.readId());
		cache("").mkdirs();
		LogoActivity.saveId("DJ1358127005\n042");
		// saveId's text has a line break, and readId joins the lines without a separator.
		assertEquals("DJ1358127005042", BasePicActivity.readId());
		assertEquals("DJ1358127005042", BaseMapActivity.readId());
	}
}
