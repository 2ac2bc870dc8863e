/*
 * Drives MainActivity through repeated starts and checks what each start leaves behind: the saved
 * pages and their sync marker, the page shown first, the kept location and nearest place, the
 * stored interstitial settings, and back finishing the app. Each test begins with start() from
 * AppDriver. Several tests start again to check how a later start treats the files and preferences
 * an earlier one saved.
 */
package com.veldenor.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class StartTest extends AppDriver {
	/**
	 * Each name must come back as a saved .htm file ending in </html> after the first start; a
	 * page left out of this list goes unchecked.
	 */
	static final String[] PAGES = { "Menu", "Favorite", "Observation", "Forecast", "Radar", "More", "Interactive", "Warnings", "Moon",
			"Marine", "District", "Settings", "Add", "Edit", "Info", "Transparent" };

	@Test
	public void firstStartSyncsThePagesAndShowsTheTopFavouritesObservation() throws Exception {
		start();
		assertEquals("100%", ((TextView) app.findViewById(R.id.textInit)).getText().toString());
		for (String page : PAGES)
			assertTrue(page, readFile(page + ".htm").endsWith("</html>"));
		assertTrue(readFile("sync.txt").startsWith("pages-"));
		assertEquals(1, shownPage());
		String html = html(page(R.id.wvObservation));
		assertTrue(html, html.contains("<h2>" + a2(0, 0) + "</h2>"));
		assertTrue(html, html.contains(">" + a2(0, 2) + "&deg;<"));
	}

	@Test
	public void laterStartFetchesPagesOnlyWhenTheServersSyncChanged() throws Exception {
		start();
		// The edited page must survive the next start while sync.txt is unchanged, which shows
		// that start keeps local pages instead of fetching them again.
		new StandardFunctions().saveFile("edited", "Favorite.htm", app);
		start();
		assertEquals(1, shownPage());
		assertEquals("edited", readFile("Favorite.htm"));
		// A sync.txt value that no server answer starts with forces the next start to fetch every
		// page again, replacing the edited Favorite.htm.
		new StandardFunctions().saveFile("older", "sync.txt", app);
		start();
		assertTrue(readFile("Favorite.htm").endsWith("</html>"));
		assertTrue(readFile("sync.txt").startsWith("pages-"));
	}

	@Test
	@Config(qualifiers = "de-rDE")
	public void locationFixIsKeptAndMakesPlaceZeroTheNearest() throws Exception {
		start();
		locationFix(47.6, -122.3);
		assertEquals("47.6", app.getPreferences(0).getString("latitude", ""));
		passTime(31);
		shadowOf(app).clickMenuItem(1);
		settle();
		assertEquals("Seattle", a2(0, 0));
		locationFix(25.8, -80.2);
		start();
		assertEquals("Miami", a2(0, 0));
		// Tearing the activity down must leave no location update listener registered.
		controller.pause().stop().destroy();
		assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void interstitialSettingIsStoredAndRequestedAfterItsDelayOnTheNextStart() throws Exception {
		start();
		// The settings are checked only after the second start, and the third start reads them
		// back.
		start();
		assertEquals("1", app.getPreferences(0).getString("interstitaAdsEnable", ""));
		assertEquals("6", app.getPreferences(0).getString("interstitaAdsStart", ""));
		start();
		// The field is read by reflection and stays null right after this start until passTime(6)
		// covers the stored delay of 6.
		java.lang.reflect.Field ad = MainActivity.class.getDeclaredField("interstitial");
		ad.setAccessible(true);
		assertNull(ad.get(app));
		passTime(6);
		InterstitialAd requested = (InterstitialAd) ad.get(app);
		// The InterstitialAd in use sets loading on loadAd and never reports loaded, so a
		// requested ad shows as loading but not loaded.
		assertTrue(requested.isLoading());
		assertFalse(requested.isLoaded());
	}

	@Test
	public void backFinishesTheApp() {
		start();
		pressBack();
		assertTrue(app.isFinishing());
	}
}
