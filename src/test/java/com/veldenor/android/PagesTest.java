/*
 * Opens each of the app's pages from the tab buttons, the options menu or jb.callMe mnu actions.
 * It then checks the HTML each page loads or the JavaScript calls it makes against the values
 * saved in a2.php, read back with a2(place, field).
 */
package com.veldenor.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;

public class PagesTest extends AppDriver {
	@Test
	public void favouritesListEveryPlaceInSavedOrderAndOpenTheirObservation() throws Exception {
		start();
		click(R.id.bTab_1);
		assertEquals(0, shownPage());
		String html = html(page(R.id.wvFavorite));
		int at = 0;
		for (int n = 0; n < 10; n++) {
			// Each search starts where the last match was found, so the ten places must appear in
			// saved order; a missing place gives -1 and fails the at > 0 check.
			at = html.indexOf("<b>" + a2(n, 0) + "</b> " + a2(n, 2) + "&deg;", at);
			assertTrue(a2(n, 0), at > 0);
		}
		// obs 2 and obs 4 each switch to page 1 with that place's name as heading.
		for (int n : new int[] { 2, 4 }) {
			js("obs", String.valueOf(n));
			assertEquals(1, shownPage());
			assertTrue(html(page(R.id.wvObservation)).contains("<h2>" + a2(n, 0) + "</h2>"));
		}
	}

	@Test
	public void observationShowsWeatherRowsG2GraphAndTheWeatherBackground() throws Exception {
		start();
		click(R.id.bTab_2);
		String html = html(page(R.id.wvObservation));
		// Field 140 + 29 * 7, that is 343, of the first place must appear as a table cell.
		assertTrue(html, html.contains(a2(0, 24)) && html.contains("<td>" + a2(0, 140 + 29 * 7) + "</td>"));
		js("g2", "");
		assertTrue(called(page(R.id.wvObservation), "doInnerHTML('g2', 'Dew point"));
		js("b64", "5,g2,graph,-,0,g2_1");
		assertTrue(called(page(R.id.wvObservation), "showBase64Img('g2_1', 'data:image/png;base64,iVBOR"));
		// The background must be the asset that getWeatherBack picks for field 61, compared by the
		// colour of one pixel.
		assertTrue(background(new StandardFunctions().getWeatherBack(Integer.parseInt(a2(0, 61)))));
	}

	@Test
	public void forecastShowsSixDaysGw2AndItsGraph() throws Exception {
		start();
		click(R.id.bTab_3);
		assertEquals(2, shownPage());
		String html = html(page(R.id.wvForecast));
		// Day d takes fields 69 + d for its name, 26 + 4d and 27 + 4d for its two temperatures, 24
		// + 4d for the text after them and 77 + d for rain; day 1 uses fields 70, 30, 31, 28 and
		// 78.
		for (int d = 1; d <= 6; d++) {
			assertTrue(html.contains("<b>" + a2(0, 69 + d) + "</b>"));
			assertTrue(html.contains(a2(0, 26 + 4 * d) + "&deg; - " + a2(0, 27 + 4 * d) + "&deg;</td><td>" + a2(0, 24 + 4 * d)));
			assertTrue(html.contains("rain " + a2(0, 77 + d)));
		}
		js("gw2", "");
		assertTrue(called(page(R.id.wvForecast), "doInnerHTML('gw2', 'Warmest: "));
		js("b64", "5,gw2,graphs,-,0,gw2_temp");
		assertTrue(called(page(R.id.wvForecast), "showBase64Img('gw2_temp', 'data:image/png;base64,"));
	}

	@Test
	public void moreOpensTheChosenPage() {
		start();
		click(R.id.bTab_5);
		assertEquals(4, shownPage());
		// The More page's HTML holds the mnu 13 call it offers, which the test then makes itself.
		assertTrue(html(page(R.id.wvMore)).contains("jb.callMe('mnu','13')"));
		js("mnu", "13");
		assertEquals(13, shownPage());
		assertTrue(html(page(R.id.wvInfo)).contains("<h2>Information</h2>"));
	}

	@Test
	public void marineShowsGw2AndTheMarineForecast() throws Exception {
		start();
		js("mnu", "6");
		assertEquals(6, shownPage());
		js("gw2", "");
		assertTrue(called(page(R.id.wvMarine), "doInnerHTML('gw2', 'Warmest: "));
		js("m", "");
		assertTrue(called(page(R.id.wvMarine), "doInnerHTML('m', 'Coastal waters near " + a2(0, 0) + ": "));
	}

	@Test
	public void warningsOfThePlaceShowUnderItsArea() throws Exception {
		start();
		// Place 5 is picked before the warnings page opens, so the title and warning asked for
		// belong to that place.
		js("obs", "5");
		js("mnu", "9");
		js("w", "");
		assertTrue(called(page(R.id.wvWarnings), "doInnerHTML('w_title', 'Phoenix, AZ Warnings')"));
		assertTrue(called(page(R.id.wvWarnings), "doInnerHTML('w', '<div class=\"row\"><b>Excessive Heat Warning</b>"));
	}

	@Test
	public void districtForecastShowsItsText() throws Exception {
		start();
		js("mnu", "10");
		js("fd", "");
		assertTrue(called(page(R.id.wvDistrict), "doInnerHTML('fd', '<b>" + a2(0, 8) + " district around " + a2(0, 0)));
	}

	@Test
	public void moonShowsEachDaysPhaseNameAndImage() throws Exception {
		start();
		js("mnu", "12");
		String html = html(page(R.id.wvMoon));
		org.json.JSONArray days = new org.json.JSONObject(readFile("a2.php")).getJSONArray("moon").getJSONArray(0);
		for (int d = 0; d < days.length(); d++) {
			String phase = days.getJSONArray(d).getString(0);
			// The image name is the phase lower-cased with spaces turned into underscores, so Full
			// Moon gives images/moon/full_moon.png.
			assertTrue(html.contains("<td>" + phase + "</td>\n<td><img src=\"images/moon/" + phase.replace(" ", "_").toLowerCase() + ".png\""));
		}
	}

	@Test
	public void informationOpensFromTheOptionsMenu() {
		start();
		// Menu item 3 leads to page 13, the same page that More's mnu 13 opens.
		shadowOf(app).clickMenuItem(3);
		settle();
		assertEquals(13, shownPage());
		assertTrue(html(page(R.id.wvInfo)).contains("<h2>Information</h2>"));
	}

	@Test
	public void menuPageSwitchesBetweenWebAndNativeMenus() {
		start();
		// webmenu 1 shows the web menu and hides the native llMenu; webmenu 0 shows llMenu again.
		js("webmenu", "1");
		assertEquals(View.VISIBLE, page(R.id.wvMenu).getVisibility());
		assertEquals(View.INVISIBLE, app.findViewById(R.id.llMenu).getVisibility());
		js("webmenu", "0");
		assertEquals(View.VISIBLE, app.findViewById(R.id.llMenu).getVisibility());
		// toggle_menu radar shows the radar controls and also passes the toggle on to the menu
		// page's script.
		js("toggle_menu", "radar");
		assertEquals(View.VISIBLE, app.findViewById(R.id.llRadarMenu).getVisibility());
		assertTrue(called(page(R.id.wvMenu), "toggleMenu('radar')"));
		js("toggle_menu", "menu");
		assertEquals(View.INVISIBLE, app.findViewById(R.id.llRadarMenu).getVisibility());
		js("title", "Radar");
		assertEquals(1, shownPage());
	}
}
