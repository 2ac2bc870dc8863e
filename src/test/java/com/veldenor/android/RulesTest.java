/*
 * Tests StandardFunctions' rules on fixed input. It reads weather JSON values by a comma list of
 * mode, file, key and indices, picks day and night icons, names time differences, cuts substrings
 * and caches saved files. It also checks MainActivity's placeholder replacement of X by a place
 * index.
 */
package com.veldenor.android;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RulesTest extends AppDriver {
	private final StandardFunctions sFun = new StandardFunctions();
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		// The icon test sets the default time zone to UTC, so it is put back after every test.
		TimeZone.setDefault(zone);
	}

	private static List<String> items(String value) {
		return Arrays.asList(value.split(","));
	}

	/**
	 * Formats a moment millisAgo before now in GMT, so the 600000 ms used below reads as 10
	 * minutes ago.
	 */
	private static String gmt(long millisAgo) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date(System.currentTimeMillis() - millisAgo));
	}

	@Test
	public void getWeatherJSONReadsEachMode() throws Exception {
		JSONObject json = new JSONObject("{\"places\": [[\"A\", \"" + gmt(600000) + "\", \"8\", \"6:00AM\", \"6:00PM\", \"0\"], [\"B\", \"x\"]],"
				+ " \"radar\": [\"r0\", \"r1\", \"http://h/g.php\", \"a=1&b=2\"], \"moon\": [[[\"Full Moon\"], [\"New Moon\"]]]}");
		// Mode 1 returns the field at the given indices, and in the radar list the dash takes an
		// index's place, so 2 picks element 2.
		assertEquals("B", sFun.getWeatherJSON(items("1,a2,places,1,0"), json));
		assertEquals("http://h/g.php", sFun.getWeatherJSON(items("1,g2,radar,-,2"), json));
		assertEquals("New Moon", sFun.getWeatherJSON(items("1,a2,moon,0,1,0"), json));
		// Mode 2 reads field 1 as a time and names its age, here 10 minutes ago.
		assertEquals("10 minutes ago", sFun.getWeatherJSON(items("2,a2,places,0,1"), json));
		// Mode 3 builds an icon path from the code and time fields, where code 8 gives light-rain.
		// A trailing lrg picks the large image, and one field short gives an empty string.
		assertTrue(sFun.getWeatherJSON(items("3,a2,places,0,2,1,places,0,3,4,5"), json).startsWith("images/weather_icons/light-rain"));
		assertTrue(sFun.getWeatherJSON(items("3,a2,places,0,2,1,places,0,3,4,5,lrg"), json).endsWith("_lrg.png"));
		assertEquals("Partly Cloudy", sFun.getWeatherJSON(items("4,a2,places,0,2,1,places,0,3,4,5"), json));
		assertEquals("", sFun.getWeatherJSON(items("3,a2,places,0,2,1,places,0,3,4"), json));
		// Mode 5 joins the radar address and its query with a question mark.
		assertEquals("http://h/g.php?a=1&b=2", sFun.getWeatherJSON(items("5,g2,radar,-,2"), json));
		// Mode 6 lower-cases the moon phase with underscores for spaces; mode 7 gives an empty
		// string.
		assertEquals("full_moon", sFun.getWeatherJSON(items("6,a2,moon,0,0,0"), json));
		assertEquals("", sFun.getWeatherJSON(items("7,a2,places,0,0"), json));
	}

	@Test
	public void getWeatherIconGivesDayAndNightImages() {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		String day = "2026-06-01 12:00:00 GMT", night = "2026-06-01 22:00:00 GMT";
		String[][] cases = { { "1", day, "sunny.png", "Sunny" }, { "1", night, "sunny_n.png", "Clear" }, { "8", day, "light-rain.png", "Partly Cloudy" },
				{ "8", night, "light-rain_n.png", "Partly Cloudy" }, { "9", night, "windy.png", "Windy" }, { "12", night, "rain_n.png", "Rain" },
				{ "15", day, "snow.png", "Snow" }, { "16", day, "storm.png", "Storm" }, { "5", night, "partly-cloudy_n.png", "Partly Cloudy" } };
		for (String[] c : cases) {
			// With sunrise 6:00AM, sunset 6:00PM and a last argument of 0, noon GMT gets day
			// images and 22:00 gets night images ending in _n, except code 9, which keeps
			// windy.png.
			String[] icon = sFun.getWeatherIcon(Integer.parseInt(c[0]), c[1], "6:00AM", "6:00PM", 0);
			assertArrayEquals(c[0], new String[] { "images/weather_icons/" + c[2], c[3] }, icon);
		}
		// Swapping sunrise and sunset changes which hours count as night, and here 22:00 gives
		// cloudy.png.
		assertEquals("images/weather_icons/cloudy.png", sFun.getWeatherIcon(4, night, "6:00PM", "6:00AM", 0)[0]);
		// A last argument of 10 turns the 22:00 case into the day image sunny.png.
		assertEquals("images/weather_icons/sunny.png", sFun.getWeatherIcon(1, night, "6:00AM", "6:00PM", 10)[0]);
	}

	@Test
	public void getDateDiffNamesPastAndFutureRanges() {
		Date now = new Date();
		// Positive seconds lie in the past and negative ones in the future; 3 days ago is shown in
		// red, and 40 days either way gives an empty string.
		long[] seconds = { 30, 600, 5 * 3600, 3 * 86400, 40 * 86400, -600, -5 * 3600, -(2 * 86400 + 12 * 3600), -40 * 86400 };
		String[] texts = { "a minute ago", "10 minutes ago", "5 hours ago", "<font color=red>3  days ago</font>", "", "+10 minutes",
				"+5 hours", "+2 days 12 hours", "" };
		for (int i = 0; i < seconds.length; i++)
			assertEquals(texts[i], sFun.getDateDiff(now, new Date(now.getTime() - seconds[i] * 1000)));
	}

	@Test
	public void getSubStringCutsBetweenTheFirstMarkers() {
		assertEquals("b", sFun.getSubString("a[b]c[d]", "[", "]"));
		// A missing start or end marker gives an empty string rather than the rest of the text.
		assertEquals("", sFun.getSubString("a[b", "[", "]"));
		assertEquals("", sFun.getSubString("ab]", "[", "]"));
	}

	@Test
	public void savedFilesAreCachedAndParsed() throws Exception {
		android.content.Context context = RuntimeEnvironment.getApplication();
		assertEquals("", sFun.readFile("a2.php", context));
		sFun.saveFile("{\"places\": [[\"A\"]]}", "a2.php", context);
		// The file is deleted right after saving, yet readFile still returns its content, so this
		// instance answers from what it saved.
		context.deleteFile("a2.php");
		assertEquals("{\"places\": [[\"A\"]]}", sFun.readFile("a2.php", context));
		sFun.saveFile("not json", "a2.php", context);
		// After non-JSON text is saved this instance still reads A, while a new instance gives an
		// empty string.
		assertEquals("A", sFun.getWeatherValue(items("1,a2,places,0,0"), context));
		assertEquals("", new StandardFunctions().getWeatherValue(items("1,a2,places,0,0"), context));
		sFun.saveFile("1\n2", "other.txt", context);
		assertEquals("1\n2", new StandardFunctions().readFile("other.txt", context));
		// File fd, where nothing is saved, gives an empty string.
		assertEquals("", sFun.getWeatherValue(items("1,fd,places,0,0"), context));
	}

	@Test
	public void getBase64ImageGivesNothingForAFailedDownload() {
		// A failed download gives an empty string rather than throwing.
		assertEquals("", sFun.getBase64Image("http://forecast-host.example/v2/missing.png"));
	}

	@Test
	public void doWeatherReplaceFillsXAndOffsetsTheIndex() throws Exception {
		start();
		// X in each |[...]| placeholder becomes the index 3, and a bare |[X]| becomes 3 itself.
		assertEquals(a2(3, 0) + " " + a2(3, 2) + " 3", app.doWeatherReplace("|[1,a2,places,X,0]| |[1,a2,places,X,2]| |[X]|", 3, 0));
		// With offset 8, field 24 of place 0 reads as field 32, and offset 400 runs past the end
		// and gives an empty string.
		assertEquals(a2(0, 32), app.doWeatherReplace("|[1,a2,places,X,24]|", 0, 8));
		assertEquals("", app.doWeatherReplace("|[1,a2,places,X,24]|", 0, 400));
		String moon = new JSONObject(readFile("a2.php")).getJSONArray("moon").getJSONArray(0).getJSONArray(2).getString(0);
		// Here the result is day 2's phase in its mode 6 form, even with offset 5.
		assertEquals(moon.replace(" ", "_").toLowerCase(), app.doWeatherReplace("|[6,a2,moon,0,X,0]|", 2, 5));
		assertTrue(app.locationExists("1742"));
		assertTrue(app.locationExists("0"));
		// Ids match whole, so 174 is not found although 1742 is.
		assertFalse(app.locationExists("174"));
	}
}
