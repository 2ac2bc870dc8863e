/*
 * Cycles the settings page's theme, degrees, orientation and reset actions and checks each effect
 * at once. It then starts the app again to see that the theme, orientation and units were kept.
 */
package com.veldenor.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;

import org.junit.Test;

public class SettingsTest extends AppDriver {
	@Test
	public void settingsCycleApplyAndAreKeptForTheNextStart() throws Exception {
		start();
		shadowOf(app).clickMenuItem(2);
		settle();
		assertEquals(11, shownPage());
		assertTrue(called(page(R.id.wvSettings), "doInnerHTML('setting_theme', 'Default')"));
		String[] themes = { "National", "Clear", "Visible", "Default" };
		// National has no asset to compare, so the loop checks it by a background 240 pixels wide;
		// Default uses the weather background for field 61.
		String[] backgrounds = { null, "clear.jpg", "back_gray.jpg", new StandardFunctions().getWeatherBack(Integer.parseInt(a2(0, 61))) };
		for (int t = 0; t < themes.length; t++) {
			js("setting_theme", "");
			assertTrue(called(page(R.id.wvSettings), "doInnerHTML('setting_theme', '" + themes[t] + "')"));
			assertTrue(themes[t], t == 0 ? background().getWidth() == 240 : background(backgrounds[t]));
		}
		// One more press brings the theme back to National for the next start, and the wait lets
		// the units change fetch a2.php anew, which km/h then shows.
		js("setting_theme", "");
		passTime(31);
		js("setting_degrees", "");
		assertTrue(called(page(R.id.wvSettings), "doInnerHTML('setting_degrees', 'Celcius')"));
		assertTrue(a2(0, 7).endsWith("km/h"));
		// Each press moves the orientation one step, from landscape to sensor to portrait and back
		// to landscape, which the next start must keep.
		int[] orientations = { ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_SENSOR,
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE };
		for (int o : orientations) {
			js("setting_portrait", "");
			assertEquals(o, app.getRequestedOrientation());
		}
		// A one-entry list is saved first so that the reset has something to turn back into the
		// defaults.
		new StandardFunctions().saveFile("1742", "locations.txt", app);
		js("setting_reset", "");
		assertEquals(FavouritesTest.DEFAULTS, readFile("locations.txt"));
		start();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.getRequestedOrientation());
		assertEquals(240, background().getWidth());
		assertTrue(a2(0, 7).endsWith("km/h"));
	}
}
