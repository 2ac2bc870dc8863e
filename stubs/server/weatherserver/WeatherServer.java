// Replacement for the app's weather server, which cannot be had: forecast-host.example and its
// mirror mirror-host.example/noaa/, weather-api.example and its backup backup-weather.example/noaa/,
// and radar.weather.gov's overlays. It answers only the requests of ../shared/server-contract.md,
// computing each answer from the request, the time and its data file places.tsv; its images (radar
// frames, overlays, graphs, the national background) are plain generated images, a renderer's
// stand-in. Hosts named in -Dstub.down answer 503, as a primary host that has failed.
package weatherserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

public class WeatherServer implements HttpHandler {
	static final File DIR = new File(System.getProperty("stub.dir", "stubs/server"));
	static final String[] PAGES = { "menu", "favorite", "observation", "forecast", "radar", "more", "interactive", "warnings",
			"moon", "marine", "district", "settings", "add", "edit", "info", "transparent" };
	static final String[] MOON = { "New Moon", "Waxing Crescent", "First Quarter", "Waxing Gibbous", "Full Moon",
			"Waning Gibbous", "Last Quarter", "Waning Crescent" };
	static final String[][] MAPS = { { "temp", "Temperature" }, { "rain", "Rain" }, { "wind", "Wind" }, { "cloud", "Cloud" } };
	static final DateTimeFormatter GMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private final List<Place> places = new ArrayList<Place>();
	private final List<String> down;

	static final class Place {
		String id, name, region, radar, windDir;
		double lat, lon, baseTemp;
		int tz, code, humidity, wind;
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? args[0] : "127.0.0.1");
	}

	/** Starts the server where the hosts file puts the app's host, unless one answers there. */
	public static void ensureRunning() throws IOException {
		InetAddress address = InetAddress.getByName("forecast-host.example");
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(address, 80), 1000);
		} catch (IOException e) {
			start(address.getHostAddress());
		}
	}

	static void start(String address) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(address, 80), 64);
		server.createContext("/", new WeatherServer());
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("Weather server on " + address + ":80");
	}

	WeatherServer() throws IOException {
		down = Arrays.asList(System.getProperty("stub.down", "").split(","));
		for (String line : Files.readAllLines(new File(DIR, "places.tsv").toPath())) {
			if (line.startsWith("#"))
				continue;
			String[] f = line.split("\t");
			Place p = new Place();
			p.id = f[0];
			p.name = f[1];
			p.region = f[2];
			p.lat = Double.parseDouble(f[3]);
			p.lon = Double.parseDouble(f[4]);
			p.radar = f[5];
			p.tz = Integer.parseInt(f[6]);
			p.baseTemp = Double.parseDouble(f[7]);
			p.code = Integer.parseInt(f[8]);
			p.humidity = Integer.parseInt(f[9]);
			p.windDir = f[10];
			p.wind = Integer.parseInt(f[11]);
			places.add(p);
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":.*", "");
			String path = ex.getRequestURI().getPath();
			String base = "http://" + host;
			if (path.startsWith("/noaa/")) {
				base += "/noaa";
				path = path.substring(5);
			}
			String query = ex.getRequestURI().getRawQuery();
			if (ex.getRequestMethod().equals("POST"))
				query = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			Map<String, String> q = new HashMap<String, String>();
			for (String pair : (query == null ? "" : query).split("&"))
				if (pair.contains("="))
					q.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
			if (down.contains(host))
				send(ex, 503, "text/html", "Service Unavailable".getBytes());
			else
				answer(ex, host, base, path, q);
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/html", String.valueOf(e).getBytes());
		}
	}

	void answer(HttpExchange ex, String host, String base, String path, Map<String, String> q) throws IOException {
		ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
		boolean celsius = "1".equals(q.get("c"));
		if (host.equals("radar.weather.gov") && path.startsWith("/Overlays/")) {
			boolean topo = path.endsWith(".jpg");
			send(ex, 200, topo ? "image/jpeg" : "image/gif", image(topo ? "jpeg" : "gif", 200, 200, topo ? new Color(0x6B8E4E) : null,
					path.contains("Highways") ? new Color(0xC0392B) : Color.WHITE, path.contains("Topo") ? 0 : 5, path.hashCode()));
		} else if (path.equals("/w2/sync.txt")) {
			CRC32 crc = new CRC32();
			for (String page : PAGES)
				crc.update(Files.readAllBytes(new File(DIR, "pages/" + page + ".htm").toPath()));
			text(ex, "pages-" + Long.toHexString(crc.getValue()));
		} else if (path.startsWith("/w2/") && Arrays.asList(PAGES).contains(path.substring(4).replace(".htm", ""))) {
			send(ex, 200, "text/html", Files.readAllBytes(new File(DIR, "pages/" + path.substring(4)).toPath()));
		} else if (path.equals("/v2/a2.php")) {
			List<Object> rows = new ArrayList<Object>();
			List<Object> moons = new ArrayList<Object>();
			List<Object> days = new ArrayList<Object>();
			for (int d = 0; d < 7; d++)
				days.add(Arrays.asList(MOON[moonPhase(now.plusDays(d))], now.plusDays(d).format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.US))));
			for (String id : q.getOrDefault("p", "").split(",")) {
				Place p = id.equals("0") ? nearest(q) : byId(id);
				if (p == null)
					continue;
				rows.add(a2(p, celsius, now));
				moons.add(days);
			}
			text(ex, "{\"places\": " + json(rows) + ", \"moon\": " + json(moons)
					+ ", \"adsInterstitial\": [\"1\", \"6\", \"36000\", \"10\"]}");
		} else if (path.equals("/v2/g2.php")) {
			Place p = place(q);
			text(ex, "{\"radar\": " + json(Arrays.asList(p.name + " Radar", p.region, base + "/v2/frame.php?r=" + p.radar + "&f=5",
					obsTime(now), p.radar)) + ", \"graph\": " + json(Arrays.asList(base + "/v2/graph.php", "s=" + p.id + "&t=temp"))
					+ ", \"g2\": " + json(Arrays.asList(p.humidity + "%", temp(dewPoint(p), celsius), (1006 + p.wind) + " hPa",
							rain(p.code) > 50 ? "4 mi" : "10 mi")) + "}");
		} else if (path.equals("/v2/gw2.php")) {
			Place p = place(q);
			int warmest = 1, wettest = 1;
			for (int d = 2; d <= 6; d++) {
				if (dayMax(p, d) > dayMax(p, warmest))
					warmest = d;
				if (rain(dayCode(p, d)) > rain(dayCode(p, wettest)))
					wettest = d;
			}
			text(ex, "{\"graphs\": " + json(Arrays.asList(base + "/v2/graph.php", "s=" + p.id + "&t=temp", base + "/v2/graph.php",
					"s=" + p.id + "&t=rain")) + ", \"gw2\": " + json(Arrays.asList(dayName(p, now, warmest), temp(dayMax(p, warmest), celsius),
					dayName(p, now, wettest), rain(dayCode(p, wettest)) + "%")) + "}");
		} else if (path.equals("/v2/fd.php")) {
			Place p = place(q);
			StringBuilder s = new StringBuilder("<b>" + p.region + " district around " + p.name + "</b><br>");
			for (int d = 1; d <= 3; d++)
				s.append(dayName(p, now, d) + ": " + text(dayCode(p, d)) + ". High " + temp(dayMax(p, d), celsius) + "&deg;, low "
						+ temp(dayMin(p, d), celsius) + "&deg;.<br>");
			text(ex, "<html><body style=\"background-color:transparent\">" + s + "</body></html>");
		} else if (path.equals("/v2/m.php")) {
			Place p = place(q);
			text(ex, "<html><body style=\"background-color:transparent\">Coastal waters near " + p.name + ": " + p.windDir + " winds "
					+ Math.round(p.wind * 0.87) + " knots. Seas " + (1 + p.wind / 6) + " feet. " + text(p.code) + ".</body></html>");
		} else if (path.equals("/v2/w.php")) {
			Place p = place(q);
			List<Object> rows = new ArrayList<Object>();
			rows.add(Arrays.asList(p.name + ", " + p.region));
			String issued = now.plusHours(p.tz).format(DateTimeFormatter.ofPattern("EEE h:mm a", Locale.US));
			String until = now.plusHours(p.tz + 12).format(DateTimeFormatter.ofPattern("EEE h:mm a", Locale.US));
			if (p.code == 16)
				rows.add(Arrays.asList("Severe Thunderstorm Warning", "Severe", issued, until, "Thunderstorms with damaging winds near " + p.name + "."));
			if (p.code == 14 || p.code == 15)
				rows.add(Arrays.asList("Winter Storm Warning", "Severe", issued, until, "Snow and ice make travel dangerous around " + p.name + "."));
			if (p.baseTemp >= 95)
				rows.add(Arrays.asList("Excessive Heat Warning", "Extreme", issued, until, "Highs near " + temp(dayMax(p, 0), celsius) + " degrees."));
			if (p.wind >= 25)
				rows.add(Arrays.asList("Wind Advisory", "Moderate", issued, until, p.windDir + " winds of " + p.wind + " mph with higher gusts."));
			text(ex, "{\"warnings\": " + json(rows) + "}");
		} else if (path.equals("/v2/r3.php")) {
			Place p = byRadar(q.get("t"), place(q.get("p"), q));
			List<Object> frames = new ArrayList<Object>();
			for (int f = 0; f < 6; f++)
				frames.add(Arrays.asList(base + "/v2/frame.php?r=" + p.radar + "&f=" + f, now.minusMinutes(5 + 10 * (5 - f)).format(GMT),
						String.valueOf(f), p.name + " (" + p.radar + ") Radar"));
			text(ex, "{\"images\": " + json(frames) + "}");
		} else if (path.equals("/v2/i.php")) {
			Place p = place(q.get("p"), q);
			String[] map = MAPS[0];
			for (String[] m : MAPS)
				if (m[0].equals(q.get("t")))
					map = m;
			List<Object> frames = new ArrayList<Object>();
			for (int f = 0; f < 4; f++)
				frames.add(Arrays.asList(base + "/v2/frame.php?m=" + map[0] + "&f=" + f, now.plusHours(p.tz + 6 * f)
						.format(DateTimeFormatter.ofPattern("EEE h a", Locale.US)), String.valueOf(f), map[1] + " Map"));
			text(ex, "{\"images\": " + json(frames) + "}");
		} else if (path.equals("/v2/ps.php") || path.equals("/v2/p.php")) {
			String s = path.equals("/v2/ps.php") ? q.getOrDefault("p", "").toLowerCase(Locale.US) : q.getOrDefault("s", "0");
			List<Object> rows = new ArrayList<Object>();
			for (Place p : places)
				if (path.equals("/v2/ps.php") ? p.name.toLowerCase(Locale.US).contains(s) : s.equals("0") || p.region.equals(s))
					rows.add(Arrays.asList(p.name, p.region, p.radar, text(p.code), p.id, String.valueOf(p.lat), String.valueOf(p.lon),
							temp(tempAt(p, now), false), temp(dayMin(p, 0), false), temp(dayMax(p, 0), false)));
			text(ex, "{\"places\": " + json(rows) + "}");
		} else if (path.equals("/v2/s.php")) {
			send(ex, 200, "image/jpeg", image("jpeg", 240, 140, new Color(0x1D4D2B), new Color(0xF5B041), places.size(), 7));
		} else if (path.equals("/v2/frame.php")) {
			String f = q.getOrDefault("f", "0");
			send(ex, 200, "image/png", image("png", 200, 200, new Color(0x101820), new Color(0x2ECC71), 3, (q.get("r") + q.get("m") + f).hashCode()));
		} else if (path.equals("/v2/graph.php") && ex.getRequestMethod().equals("POST")) {
			Place p = place(q);
			BufferedImage img = new BufferedImage(300, 120, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(new Color(0x1B2631));
			g.fillRect(0, 0, 300, 120);
			g.setColor("rain".equals(q.get("t")) ? new Color(0x5DADE2) : new Color(0xF39C12));
			for (int d = 1; d <= 6; d++) {
				int h = Math.min(110, (int) ("rain".equals(q.get("t")) ? rain(dayCode(p, d)) : dayMax(p, d)) + 5);
				g.fillRect(10 + (d - 1) * 48, 120 - h, 36, h);
			}
			send(ex, 200, "image/png", encode(img, "png"));
		} else {
			send(ex, 404, "text/html", "Not Found".getBytes());
		}
	}

	List<String> a2(Place p, boolean c, ZonedDateTime now) {
		String[] a = new String[140 + 29 * 8];
		Arrays.fill(a, "");
		ZonedDateTime local = now.plusHours(p.tz);
		double t = tempAt(p, now);
		a[0] = p.name;
		a[1] = obsTime(now);
		a[2] = temp(t, c);
		a[3] = temp(feels(p, t), c);
		a[4] = p.humidity + "%";
		a[5] = temp(dewPoint(p), c);
		a[7] = p.windDir + " " + (c ? Math.round(p.wind * 1.609) + " km/h" : p.wind + " mph");
		a[8] = p.region;
		a[9] = p.radar;
		a[10] = p.id;
		a[24] = text(p.code);
		a[26] = temp(dayMin(p, 0), c);
		a[27] = temp(dayMax(p, 0), c);
		a[57] = sunny(p.code) && local.getHour() >= 10 && local.getHour() <= 16 ? "High" : local.getHour() >= 7 && local.getHour() <= 18 ? "Moderate" : "Low";
		a[61] = String.valueOf(p.code);
		a[77] = rain(p.code) + "%";
		for (int d = 1; d <= 6; d++) {
			a[24 + 4 * d] = text(dayCode(p, d));
			a[25 + 4 * d] = local.plusDays(d).format(DateTimeFormatter.ofPattern("d MMM", Locale.US));
			a[26 + 4 * d] = temp(dayMin(p, d), c);
			a[27 + 4 * d] = temp(dayMax(p, d), c);
			a[61 + d] = String.valueOf(dayCode(p, d));
			a[69 + d] = dayName(p, now, d);
			a[77 + d] = rain(dayCode(p, d)) + "%";
		}
		double decline = -23.44 * Math.cos(2 * Math.PI * (local.getDayOfYear() + 10) / 365.0);
		double hourAngle = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, -Math.tan(Math.toRadians(p.lat)) * Math.tan(Math.toRadians(decline))))));
		double noon = 12 + (p.tz * 15 - p.lon) / 15.0;
		a[121] = clock(noon - hourAngle / 15);
		a[128] = clock(noon + hourAngle / 15);
		a[135] = String.valueOf(p.tz);
		for (int i = 0; i < 8; i++) {
			ZonedDateTime then = now.minusMinutes(10).minusHours(i);
			double ti = tempAt(p, then);
			int r = 140 + 29 * i;
			a[r] = then.plusHours(p.tz).format(DateTimeFormatter.ofPattern("h:mm a", Locale.US));
			a[r + 1] = temp(ti, c);
			a[r + 2] = temp(feels(p, ti), c);
			a[r + 3] = a[7];
			a[r + 4] = a[4];
			a[r + 5] = rain(p.code) > 50 ? "0.1" : "0.0";
		}
		return Arrays.asList(a);
	}

	Place place(Map<String, String> q) {
		return place(q.get("s"), q);
	}

	Place place(String id, Map<String, String> q) {
		Place p = byId(id);
		return p != null ? p : nearest(q);
	}

	Place byId(String id) {
		for (Place p : places)
			if (p.id.equals(id))
				return p;
		return null;
	}

	Place byRadar(String radar, Place fallback) {
		for (Place p : places)
			if (p.radar.equalsIgnoreCase(radar))
				return p;
		return fallback;
	}

	Place nearest(Map<String, String> q) {
		double lat = Double.parseDouble(q.getOrDefault("lat", "0")), lon = Double.parseDouble(q.getOrDefault("lon", "0"));
		Place best = places.get(0);
		for (Place p : places)
			if (distance(p, lat, lon) < distance(best, lat, lon))
				best = p;
		return best;
	}

	static double distance(Place p, double lat, double lon) {
		double dx = (p.lon - lon) * Math.cos(Math.toRadians(lat));
		return dx * dx + (p.lat - lat) * (p.lat - lat);
	}

	static double tempAt(Place p, ZonedDateTime when) {
		ZonedDateTime local = when.plusHours(p.tz);
		return p.baseTemp + 5 * Math.sin(2 * Math.PI * (local.getHour() + local.getMinute() / 60.0 - 9) / 24);
	}

	static double feels(Place p, double t) {
		return t - p.wind / 4.0 + (p.humidity - 50) / 10.0;
	}

	static double dewPoint(Place p) {
		return p.baseTemp - (100 - p.humidity) * 9 / 25.0;
	}

	static double dayMax(Place p, int d) {
		return p.baseTemp + 5 + (Integer.parseInt(p.id) / 7 + d * 3) % 7 - 3;
	}

	static double dayMin(Place p, int d) {
		return dayMax(p, d) - 11 - d % 3;
	}

	static int dayCode(Place p, int d) {
		int[] codes = { p.code, 3, 1, 4, 11, 2 };
		return codes[(d + Integer.parseInt(p.id) % 5) % codes.length];
	}

	static String dayName(Place p, ZonedDateTime now, int d) {
		return now.plusHours(p.tz).plusDays(d).format(DateTimeFormatter.ofPattern("EEEE", Locale.US));
	}

	static boolean sunny(int code) {
		return code == 1 || code == 2 || code == 6 || code == 10;
	}

	static int rain(int code) {
		return code == 12 ? 80 : code == 16 ? 70 : code == 11 || code == 15 ? 60 : code == 17 ? 50 : code == 14 ? 40 : code == 8 ? 30 : 10;
	}

	static String text(int code) {
		String[] texts = { "Partly cloudy", "Sunny", "Mostly sunny", "Partly cloudy", "Cloudy", "Partly cloudy", "Fine", "Partly cloudy",
				"Changeable", "Windy", "Clear", "Showers", "Rain", "Dusty", "Icy", "Snow", "Thunderstorms", "Showers" };
		return texts[code];
	}

	static String temp(double fahrenheit, boolean celsius) {
		return String.valueOf(Math.round(celsius ? (fahrenheit - 32) * 5 / 9 : fahrenheit));
	}

	static String obsTime(ZonedDateTime now) {
		return now.minusMinutes(10).format(GMT);
	}

	static String clock(double hours) {
		return LocalTime.ofSecondOfDay((long) (((hours % 24) + 24) % 24 * 3600)).format(DateTimeFormatter.ofPattern("h:mma", Locale.US));
	}

	static int moonPhase(ZonedDateTime day) {
		double age = (day.toEpochSecond() - 947182440L) / 86400.0 % 29.530588853;
		return (int) Math.floor(age / 29.530588853 * 8 + 0.5) % 8;
	}

	static String json(Object o) {
		if (o instanceof List) {
			StringBuilder s = new StringBuilder("[");
			for (Object item : (List<?>) o)
				s.append(s.length() > 1 ? ", " : "").append(json(item));
			return s.append("]").toString();
		}
		return "\"" + String.valueOf(o).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/** A plain generated image: a background and some solid discs placed from the seed. */
	static byte[] image(String format, int w, int h, Color background, Color disc, int discs, int seed) throws IOException {
		BufferedImage img = new BufferedImage(w, h, background == null ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		if (background != null) {
			g.setColor(background);
			g.fillRect(0, 0, w, h);
		}
		g.setColor(disc);
		for (int i = 0; i < discs; i++) {
			int x = Math.floorMod(seed * (i + 3), w - 30), y = Math.floorMod(seed / 7 * (i + 5), h - 30);
			g.fillOval(x, y, 30, 30);
		}
		return encode(img, format);
	}

	static byte[] encode(BufferedImage img, String format) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format, out);
		return out.toByteArray();
	}

	static void text(HttpExchange ex, String body) throws IOException {
		send(ex, 200, "text/html", body.getBytes(StandardCharsets.ISO_8859_1));
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
