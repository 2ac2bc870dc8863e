/*
 * Resolves display values for weather widgets from cached JSON files, addressed by a list of
 * string tokens, and supplies helpers for dates, icons, web views, image download and preferences.
 * getWeatherValue asks getJSON for the file named by the second token plus ".php". getJSON fills a
 * per-file JSONObject field on first use through readFile, which returns the cached text or reads
 * app-private storage and passes it to saveStringJSON. saveFile goes through the same
 * saveStringJSON cache before writing to disk. getWeatherJSON then walks the JSON by the remaining
 * tokens, with the first token choosing the kind of value.
 */
package com.veldenor.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.util.Base64;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class StandardFunctions extends Activity {
	/**
	 * X position of the last ACTION_DOWN on a web view set up by createWebView; later move, cancel
	 * and up events are pinned to it.
	 */
	private float downX;
	/**
	 * Raw text last loaded or saved for each known file name; an empty string means not cached
	 * yet, so readFile falls back to disk.
	 */
	private String a2 = "";
	private String g2 = "";
	private String gw2 = "";
	private String p2 = "";
	private String ps = "";
	private String w = "";
	private String fd = "";
	private String m = "";
	private String r2 = "";
	private String i = "";

	/**
	 * Parsed form of the matching text field; null until saveStringJSON parses that file's text,
	 * and left unchanged when parsing fails.
	 */
	private JSONObject a2_json = null;
	private JSONObject g2_json = null;
	private JSONObject gw2_json = null;
	private JSONObject p2_json = null;
	private JSONObject ps_json = null;
	private JSONObject w_json = null;
	private JSONObject fd_json = null;
	private JSONObject m_json = null;
	private JSONObject r2_json = null;
	private JSONObject i_json = null;

	GestureDetector gs = null;

	/**
	 * Returns an empty string when the file named by items.get(1) is unknown or is not a JSON
	 * object; otherwise the tokens are resolved against it.
	 */
	public String getWeatherValue(List<String> items, Context context)
			throws JSONException {
		JSONObject returnedJSON = getJSON(items.get(1) + ".php", context);

		if (returnedJSON == null)
			return "";

		return getWeatherJSON(items, returnedJSON);
	}

	/**
	 * Token layout: items[0] is the value kind, items[2] the top-level array key, and later tokens
	 * are integer indexes into nested arrays, e.g. ["1","a2","places","0","3"] reads places[0][3].
	 * An unknown kind yields an empty string; a bad key or index throws JSONException, and a
	 * non-numeric index token throws NumberFormatException.
	 */
	public String getWeatherJSON(List<String> items, JSONObject response)
			throws JSONException {
		JSONArray location;
		String returnValue = "";

		if (items.get(0).equals("1")) { // Place, get jsonarray, get array from
										// them, then get place

			JSONArray places = response.getJSONArray(items.get(2));
			if (items.get(3).equals("-")) { // Place is on top level of json
				returnValue = places.getString(Integer.parseInt(items.get(4)));
			} else {
				if (items.size() == 6) { // Nested array inside the location array
					location = places.getJSONArray(Integer.parseInt(items
							.get(3)));
					JSONArray sublocation = location.getJSONArray(Integer
							.parseInt(items.get(4)));
					returnValue = sublocation.getString(Integer.parseInt(items
							.get(5)));
				} else { // Value directly inside the location array
					location = places.getJSONArray(Integer.parseInt(items
							.get(3)));
					returnValue = location.getString(Integer.parseInt(items
							.get(4)));
				}
			}
		} else if (items.get(0).equals("2")) { // Time, get the observation date
												// in GMT and the current GMT
												// time, then calculate the
												// difference
			JSONArray places = response.getJSONArray(items.get(2));
			location = places.getJSONArray(Integer.parseInt(items.get(3)));
			// The observation text gets a " GMT" suffix so the zzz field reads it as GMT, matching
			// the zone gmtTime writes, and the gap becomes a phrase such as "5 minutes ago".
			Date currentGMTDate = convertToDate(gmtTime(),
					"yyyy-MM-dd HH:mm:ss zzz"); // Current gmt time
			Date weatherGMTDate = convertToDate(
					location.getString(Integer.parseInt(items.get(4))) + " GMT",
					"yyyy-MM-dd HH:mm:ss zzz"); // Observation gmt time
			returnValue = getDateDiff(currentGMTDate, weatherGMTDate);
		} else if (items.get(0).equals("3") || items.get(0).equals("4")) { // Weather
																			// icon,
																			// get
																			// date
																			// (get
																			// observation
																			// value),
																			// set
																			// gmt,
																			// get
																			// date
																			// (current
																			// sun
																			// value),
																			// gmt,
																			// then
																			// get
																			// weather
																			// icon
																			// (passing
																			// in
																			// if
																			// day
																			// or
																			// night)
			if (items.size() < 11) {
				// Fewer than eleven tokens cannot address the weather code, observation date,
				// sunrise, sunset and offset, so nothing is returned.
				returnValue = "";
			} else {
				JSONArray places = response.getJSONArray(items.get(2));
				location = places.getJSONArray(Integer.parseInt(items.get(3)));
				// The weather code is stored as text and must parse as an int, or
				// NumberFormatException is thrown.
				int lastWeather = Integer.parseInt(location.getString(Integer
						.parseInt(items.get(4))));
				String lastDate = location.getString(Integer.parseInt(items
						.get(5))) + " GMT";
				JSONArray sunPlaces = response.getJSONArray(items.get(6));
				JSONArray smallArray = sunPlaces.getJSONArray(Integer
						.parseInt(items.get(7)));
				String sunriseText = smallArray.getString(Integer
						.parseInt(items.get(8)));
				String sunsetText = smallArray.getString(Integer.parseInt(items
						.get(9)));
				// Hours east of GMT for the place, possibly fractional, e.g. 5.5.
				float offsetTimezone = Float.parseFloat(smallArray
						.getString(Integer.parseInt(items.get(10))));

				String[] returnInfo = getWeatherIcon(lastWeather, lastDate,
						sunriseText, sunsetText, offsetTimezone);
				// An optional twelfth token "lrg" picks the large image, e.g.
				// images/weather_icons/sunny_n.png becomes images/weather_icons/sunny_n_lrg.png.
				if (items.size() > 11 && items.get(11).equals("lrg"))
					returnInfo[0] = returnInfo[0].replace(".png", "_lrg.png");

				// Kind 3 returns the image path, kind 4 the title.
				if (items.get(0).equals("3"))
					returnValue = returnInfo[0];
				else
					returnValue = returnInfo[1];
			}
		} else if (items.get(0).equals("5")) { // Image path, get url and get
												// link for path, then combine
												// them to make the link
			JSONArray places = response.getJSONArray(items.get(2));
			// Joins two adjacent entries, places[n] and places[n+1], with "?"; items[3] is not
			// read for this kind.
			String found_url = places.getString(Integer.parseInt(items.get(4)));
			String found_url2 = places.getString(Integer.parseInt(items.get(4)) + 1);

			returnValue = found_url + "?" + found_url2;
		} else if (items.get(0).equals("6")) { // Moon image, get the image name
												// and turn it into a file name
			JSONArray places = response.getJSONArray(items.get(2));
			JSONArray days = places.getJSONArray(Integer.parseInt(items.get(3)));
			JSONArray weatherDetails = days.getJSONArray(Integer.parseInt(items
					.get(4)));
			String details = weatherDetails.getString(Integer.parseInt(items
					.get(5)));

			// e.g. "Full Moon" becomes "full_moon".
			returnValue = details.replace(" ", "_").toLowerCase();
		}

		return returnValue;
	}

	// returns an array with the image path and title
	public String[] getWeatherIcon(int weatherIcon, String dateExtra,
			String sunriseDate, String sunsetDate, float offsetTimezone) {
		// Empty for day and "_n" for night; it is inserted into the image file names below.
		String timeOfDay;

		// Parsing the observation date and putting it in the yyyy-MM-dd format
		Date gmtNow = convertToDate(dateExtra, "yyyy-MM-dd HH:mm:ss zzz");
			
		// The observation's calendar day is taken in the place's zone, offsetTimezone hours from
		// GMT. That day and zone are then prefixed to the sunrise and sunset clock times.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd Z");		
		// The offset in hours becomes milliseconds, e.g. -3.5 hours gives -12,600,000 ms.
		sdf.setTimeZone(new SimpleTimeZone((int) (offsetTimezone * DateUtils.HOUR_IN_MILLIS), "GMT"));
		String date = sdf.format(gmtNow);
		
		// Sunrise and sunset must be 12-hour times with an am/pm marker, as the hh:mmaa pattern
		// needs; a failed parse yields the current time through convertToDate.
		Date sunrise = convertToDate(date + " " + sunriseDate,
				"yyyy-MM-dd Z hh:mmaa");
		Date sunset = convertToDate(date + " " + sunsetDate,
				"yyyy-MM-dd Z hh:mmaa");

		// If sunset parses earlier than sunrise, the time is treated as day.
		if (sunset.before(sunrise)) {
			timeOfDay = "";
		} else {
			// Day holds only strictly between sunrise and sunset; at either instant or outside
			// them the night suffix is used.
			if (sunrise.before(gmtNow) && sunset.after(gmtNow)) {
				timeOfDay = "";
			} else {
				timeOfDay = "_n";
			}
		}

		// Codes not matched by the switch, such as 0, 5 and 7, keep this partly-cloudy default.
		String image = String.format("partly-cloudy%s.png", timeOfDay);
		String titleBar = "Partly Cloudy";
		switch (weatherIcon) {
		case 3: // mostly cloudy
			image = String.format("partly-cloudy%s.png", timeOfDay);
			titleBar = "Partly Cloudy";
			break;
		case 1:
		case 2:
		case 6:
		case 10: // sunny
			image = String.format("sunny%s.png", timeOfDay);
			if (timeOfDay.equals(""))
				titleBar = "Sunny";
			else
				titleBar = "Clear";
			break;
		case 4: // cloudy
			image = String.format("cloudy%s.png", timeOfDay);
			titleBar = "Cloudy";
			break;
		case 8: // changeable
			image = String.format("light-rain%s.png", timeOfDay);
			break;
		case 9: // windy
			// Windy, dusty, snow and storm images have no night variant.
			image = "windy.png";
			titleBar = "Windy";
			break;
		case 11: // shower
		case 17:
			image = String.format("light-rain%s.png", timeOfDay);
			titleBar = "Shower";
			break;
		case 12: // rain
			image = String.format("rain%s.png", timeOfDay);
			titleBar = "Rain";
			break;
		case 13: // dusty
			image = "dusty.png";
			titleBar = "Dusty";
			break;
		case 14: // icy
		case 15: // snow
			image = "snow.png";
			titleBar = "Snow";
			break;
		case 16: // thunderstorm
			image = "storm.png";
			titleBar = "Storm";
			break;
		}

		image = "images/weather_icons/" + image;

		return new String[] { image, titleBar };
	}

	@SuppressLint("DefaultLocale")
	public String getDateDiff(Date date1, Date date2) {
		// Positive when date1 is later than date2; the integer division below drops the sub-second
		// part, truncating toward zero.
		long diff = date1.getTime() - date2.getTime();
		diff = diff / 1000; // Get the number of seconds difference
		String timeDiff = "";

		// Past gaps: up to 60 s reads "a minute ago"; 90 s is 1.5 minutes and %.0f rounds it to "2
		// minutes ago"; beyond 2,629,743 s (about 30.44 days) the result stays empty.
		if (diff >= 0) { // in the past
			if (diff <= 60) // Under one minute
				timeDiff = "a minute ago";
			else if (diff <= 60 * 60) // Under one hour
				timeDiff = String.format("%.0f minutes ago",
						diff / 60.0);
			else if (diff <= 60 * 60 * 24) // Under one day
				timeDiff = String.format("%.0f hours ago",
						diff / 60.0 / 60.0);
			else if (diff <= 2629743) { // Under one month
				// The day count is wrapped in HTML font markup, so the text is meant for an
				// HTML-aware view.
				timeDiff = String.format("<font color=red>%.0f  days ago</font>",
						diff / 60.0 / 60.0 / 24.0);
			}
		} else { // in the future
			// Future gaps: -1800 s gives "+30 minutes"; exactly -3600 s falls to the hours branch
			// as "+1 hours"; beyond about a month the result stays empty.
			if (diff > -60 * 60) // under one hour
				timeDiff = String.format("+%.0f minutes", diff / 60.0
						* -1);
			else if (diff > -60 * 60 * 24) // under one day
				timeDiff = String.format("+%.0f hours", diff / 60.0
						/ 60.0
						* -1);
			else if (diff > -2629743) { // under one month
				// e.g. -129,600 s is 1.5 days, so the floor is 1 day and 0.5 × 24 gives "+1 days
				// 12 hours".
				float orig = (float) (-diff / 60.0 / 60.0 / 24.0);
				float diffInDays = (float) Math.floor(orig);
				timeDiff = String.format("+%.0f days %.0f hours",
						diffInDays, (orig - diffInDays) * 24.0);
			}
		}

		return timeDiff;
	}

	/**
	 * Uses the device's default locale and zone unless the pattern carries a zone; on
	 * ParseException it logs and returns the current time instead of failing.
	 */
	public Date convertToDate(String date, String dateFormat) {
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		Date convertedGMTDate = new Date();
		try {
			convertedGMTDate = sdf.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return convertedGMTDate;
	}

	/**
	 * Formats the present instant in GMT with the same pattern getWeatherJSON parses back, so kind
	 * 2 compares two GMT instants.
	 */
	public String gmtTime() {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz");
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		return df.format(new Date());
	}

	/**
	 * Returns the text between the first starString and the next endString after it, e.g.
	 * ("<b>hi</b>", "<b>", "</b>") gives "hi"; returns "" if either marker is missing.
	 */
	public String getSubString(String HTML, String starString, String endString) {
		int beginIndex = HTML.indexOf(starString, 0);
		if (beginIndex == -1) {
			return "";
		}

		beginIndex += starString.length();
		int endIndex = HTML.indexOf(endString, beginIndex);
		if (beginIndex != -1 && endIndex != -1) {
			return HTML.substring(beginIndex, endIndex);
		} else {
			return "";
		}
	}

	/**
	 * Shifts a date by offsetTimezone hours at minute precision; 5.75 becomes 345 minutes, and any
	 * fraction of a minute is dropped.
	 */
	public Date offsetDate(Date sunrise, float offsetTimezone) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(sunrise);
		int convertedHours = (int) (offsetTimezone * 60);
		cal.add(Calendar.MINUTE, convertedHours);

		return cal.getTime();
	}

	/**
	 * Turns on JavaScript, DOM storage, file access and overview-width layout, and sets zoom
	 * controls and zoom support on or off together.
	 */
	public void createWebView(final WebView webView, boolean zoomable) {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setDomStorageEnabled(true);

		if (zoomable == true) {
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setSupportZoom(true);
		} else {
			webView.getSettings().setBuiltInZoomControls(false);
			webView.getSettings().setSupportZoom(false);
		}

		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setBackgroundColor(Color.TRANSPARENT);

		// Disables horizontal scrolling on webview
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downX = event.getX();
					break;
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					// Every later event is moved back to the down X, so the view sees no
					// horizontal travel while the vertical position is kept.
					event.setLocation(downX, event.getY());
					break;
				}

				// Returning false leaves the event to the view's own handling, now with the
				// altered location.
				return false;
			}

			public boolean onDoubleTapEvent(MotionEvent event) {
				return true;
			}
		});
	}

	/**
	 * Maps a known file name to its cached object, loading it once through readFile while the
	 * field is null; readFile fills the field as a side effect via saveStringJSON. Unknown names,
	 * and text that is not a JSON object, give null.
	 */
	public JSONObject getJSON(String fileName, Context context) {
		JSONObject weatherFile = null;

		if (fileName.equals("a2.php")) {
			if (a2_json == null)
				readFile(fileName, context);

			weatherFile = a2_json;
		} else if (fileName.equals("g2.php")) {
			if (g2_json == null)
				readFile(fileName, context);

			weatherFile = g2_json;
		} else if (fileName.equals("gw2.php")) {
			if (gw2_json == null)
				readFile(fileName, context);

			weatherFile = gw2_json;
		} else if (fileName.equals("p2.php")) {
			if (p2_json == null)
				readFile(fileName, context);

			weatherFile = p2_json;
		} else if (fileName.equals("ps.php")) {
			if (ps_json == null)
				readFile(fileName, context);

			weatherFile = ps_json;
		} else if (fileName.equals("w.php")) {
			if (w_json == null)
				readFile(fileName, context);

			weatherFile = w_json;
		} else if (fileName.equals("fd.php")) {
			if (fd_json == null)
				readFile(fileName, context);

			weatherFile = fd_json;
		} else if (fileName.equals("w.php")) {
			if (w_json == null)
				readFile(fileName, context);

			weatherFile = w_json;
		} else if (fileName.equals("r2.php")) {
			if (r2_json == null)
				readFile(fileName, context);

			weatherFile = r2_json;
		} else if (fileName.equals("i.php")) {
			if (i_json == null)
				readFile(fileName, context);

			weatherFile = i_json;
		} else if (fileName.equals("m.php")) {
			if (m_json == null)
				readFile(fileName, context);

			weatherFile = m_json;
		}

		return weatherFile;
	}

	/**
	 * Stores the raw text for every known name; the object field is replaced only when the text
	 * parses, so an unparsable payload leaves the earlier object in place. Unknown names change
	 * nothing.
	 */
	public void saveStringJSON(String valueString, String fileName) {
		if (fileName.equals("a2.php")) {
			a2 = valueString;
			try {
				a2_json = new JSONObject(valueString);
			} catch (JSONException e) {
			}
		} else if (fileName.equals("g2.php")) {
			g2 = valueString;
			try {
				g2_json = new JSONObject(valueString);
			} catch (JSONException e) {
			}
		} else if (fileName.equals("gw2.php")) {
			gw2 = valueString;
			try {
				gw2_json = new JSONObject(valueString);
			} catch (JSONException e) {
			}
		} else if (fileName.equals("p2.php")) {
			p2 = valueString;
			try {
				p2_json = new JSONObject(valueString);
			} catch (JSONException e) {
			}
		} else if (fileName.equals("ps.php")) {
			ps = valueString;
			try {
				ps_json = new JSONObject(valueString);
			} catch (JSONException e) {
			}
		} else if (fileName.equals("w.php")) {
			w = valueString;
			try {
				w_json = new JSONObject(valueString);
			} catch (JSONException e) {
			}
		} else if (fileName.equals("fd.php")) {
			fd = valueString;
			try {
				fd_json = new JSONObject(valueString);
			} catch (JSONException e) {
			}
		} else if (fileName.equals("w.php")) {
			w = valueString;
			try {
				w_json = new JSONObject(valueString);
			} catch (JSONException e) {
			}
		} else if (fileName.equals("r2.php")) {
			r2 = valueString;
			try {
				r2_json = new JSONObject(valueString);
			} catch (JSONException e) {
			}
		} else if (fileName.equals("i.php")) {
			i = valueString;
			try {
				i_json = new JSONObject(valueString);
			} catch (JSONException e) {
			}
		} else if (fileName.equals("m.php")) {
			m = valueString;
			try {
				m_json = new JSONObject(valueString);
			} catch (JSONException e) {
			}
		}
	}

	// Saves the string to the file
	public void saveFile(String body, String fileName, Context context) {
		// The cache is updated before the write, so later reads in this instance see the new
		// content even if writing to storage fails.
		saveStringJSON(body, fileName);

		try {
			// MODE_PRIVATE replaces any existing file of that name in the app's private storage.
			FileOutputStream fOut = context.openFileOutput(fileName,
					Context.MODE_PRIVATE);

			OutputStreamWriter osw = new OutputStreamWriter(fOut);
			osw.write(body);
			osw.flush();
			osw.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	// Read the contents of a file and returns the value
	public String readFile(String fileName, Context context) {
		// A non-empty cached string is returned without touching disk or parsing again. Otherwise
		// the file is read line by line and rejoined with "\n", so a trailing newline and "\r"
		// characters are not kept, and the text goes to saveStringJSON. A missing or unreadable
		// file gives "" and leaves the cache unchanged.
		String returnString;

		if (!a2.equals("") && fileName.equals("a2.php")) {
			returnString = a2;
		} else if (!g2.equals("") && fileName.equals("g2.php")) {
			returnString = g2;
		} else if (!gw2.equals("") && fileName.equals("gw2.php")) {
			returnString = gw2;
		} else if (!p2.equals("") && fileName.equals("p2.php")) {
			returnString = p2;
		} else if (!ps.equals("") && fileName.equals("ps.php")) {
			returnString = ps;
		} else if (!w.equals("") && fileName.equals("w.php")) {
			returnString = w;
		} else if (!fd.equals("") && fileName.equals("fd.php")) {
			returnString = fd;
		} else if (!w.equals("") && fileName.equals("w.php")) {
			returnString = w;
		} else if (!r2.equals("") && fileName.equals("r2.php")) {
			returnString = r2;
		} else if (!i.equals("") && fileName.equals("i.php")) {
			returnString = i;
		} else if (!m.equals("") && fileName.equals("m.php")) {
			returnString = m;
		} else {
			try {
				System.out.println("Read File");
				FileInputStream fIn = context.openFileInput(fileName);
				InputStreamReader isr = new InputStreamReader(fIn);

				StringBuffer outStringBuf = new StringBuffer();
				BufferedReader inBuff = new BufferedReader(isr);

				String line = null;
				// The separator goes only before the second and later lines, e.g. lines "a" and
				// "b" give "a\nb".
				Boolean flag = false;
				while ((line = inBuff.readLine()) != null) {
					if (flag)
						outStringBuf.append("\n");
					outStringBuf.append(line);
					flag = true;
				}
				inBuff.close();

				saveStringJSON(outStringBuf.toString(), fileName);

				return outStringBuf.toString();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}

			returnString = "";
		}

		return returnString;
	}

	/**
	 * Reads the response body one byte at a time through a buffered stream and returns it as a
	 * data URI labelled image/png; Base64.DEFAULT inserts line breaks into the encoded text. A
	 * failed download returns "".
	 */
	public String getBase64Image(String url) {
		byte[] raw = null;
		try {
			URL imageURL = new URL(url);
			HttpURLConnection ucon = (HttpURLConnection) imageURL
					.openConnection();
			InputStream is = new BufferedInputStream(ucon.getInputStream());

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			int current = 0;
			while ((current = is.read()) != -1) {
				baos.write(current);
			}

			baos.flush();
			raw = baos.toByteArray();

			ucon.disconnect();
			is.close();
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// If the download failed, raw is still null and there is no image.
		if (raw == null)
			return "";
		String base64Image = Base64.encodeToString(raw, Base64.DEFAULT);

		return "data:image/png;base64," + base64Image;
	}

	/**
	 * Chooses a background file for a weather code: 0 and 3 give partly cloudy, and 8, 11, 12 and
	 * 17 all give light rain. timeOfDay stays empty, so no night variant is produced, and a code
	 * outside the cases gives an empty string.
	 */
	public String getWeatherBack(int weatherIcon) {
		String timeOfDay = "";
		String image = "";
		switch (weatherIcon) {
		case 0: // mostly cloudy
		case 3:
			image = String.format("partly-cloudyBack%s.jpg", timeOfDay);
			break;
		case 1:
		case 2:
		case 6:
		case 10: // sunny
			image = String.format("sunnyBack%s.jpg", timeOfDay);
			break;
		case 4: // cloudy
			image = String.format("cloudyBack%s.jpg", timeOfDay);
			break;
		case 8: // changeable
			image = String.format("light-rainBack%s.jpg", timeOfDay);
			break;
		case 9: // windy
			image = String.format("windyBack%s.jpg", timeOfDay);
			break;
		case 11: // shower
		case 17:
			image = String.format("light-rainBack%s.jpg", timeOfDay);
			break;
		case 12: // rain
			image = String.format("light-rainBack%s.jpg", timeOfDay);
			break;
		case 13: // dusty
			image = String.format("dustyBack%s.jpg", timeOfDay);
			break;
		case 14: // icy
		case 15: // snow
			image = String.format("snowBack%s.jpg", timeOfDay);
			break;
		case 16: // thunderstorm
			image = String.format("stormBack%s.jpg", timeOfDay);
			break;
		}

		return image;
	}
	
	public void putSetting(String name, String value) {
		// getPreferences is private to this Activity, so these values are not shared with other
		// Activities.
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(name, value);
		// commit writes synchronously and blocks until the value is stored.
		editor.commit();
	}
	
	/**
	 * Falls back to defaultValue when the key is absent or the lookup throws NullPointerException.
	 */
	public String getSetting(String name, String defaultValue) {
		String value = defaultValue;
		
		try {
			value = getPreferences(MODE_PRIVATE).getString(name, defaultValue).toString();
		} catch(NullPointerException ex) {
		}
		
		return value;
	}
}
