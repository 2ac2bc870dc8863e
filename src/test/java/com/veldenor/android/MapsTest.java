/*
 * Checks the radar, interactive-map and map pages. The radar and interactive pages build frame
 * loops from r2.php and i.php and answer the radar control buttons with state calls. The map page
 * must place 15 markers with differing icons.
 */
package com.veldenor.android;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

public class MapsTest extends AppDriver {
	/**
	 * The radar and interactive pages both write their frame text into tvRadarText, so one helper
	 * serves both tests.
	 */
	private String radarText() {
		return ((TextView) app.findViewById(R.id.tvRadarText)).getText().toString();
	}

	@Test
	public void radarShowsFramesAndItsControlsStepPlayAndRefresh() throws Exception {
		start();
		click(R.id.bTab_4);
		assertEquals(3, shownPage());
		assertEquals(View.VISIBLE, app.findViewById(R.id.llRadarMenu).getVisibility());
		js("r2", "");
		JSONArray images = new JSONObject(readFile("r2.php")).getJSONArray("images");
		assertTrue(called(page(R.id.wvRadar), "doInnerHTML('r2', '<h3>" + images.getJSONArray(0).getString(3) + "</h3>"));
		assertTrue(called(page(R.id.wvRadar), "doRadarLoop(6, 0)"));
		// Button 3 pressed twice gives state 0 and then 1, so each expected state depends on the
		// presses before it, and the two arrays must stay in step and in this order.
		int[] buttons = { R.id.bRadarTab_3, R.id.bRadarTab_3, R.id.bRadarTab_2, R.id.bRadarTab_4 };
		String[] states = { "0", "1", "3", "2" };
		for (int b = 0; b < buttons.length; b++) {
			click(buttons[b]);
			assertTrue(called(page(R.id.wvRadar), "setRadState(" + states[b] + ")"));
		}
		js("rad", "rad_2");
		assertEquals("35 minutes ago", radarText());
		assertEquals(40, ((ProgressBar) app.findViewById(R.id.pbRadarProgress)).getProgress());
		// rmn LOT picks another radar station, which shows only once r2 is asked for again.
		js("rmn", "LOT");
		js("r2", "");
		assertTrue(called(page(R.id.wvRadar), "doInnerHTML('r2', '<h3>Chicago (LOT) Radar</h3>"));
		calls(page(R.id.wvRadar)).clear();
		// Radar button 5 reloads the radar page, which shows Loading... and an empty r2 container.
		click(R.id.bRadarTab_5);
		assertEquals("Loading...", radarText());
		assertTrue(html(page(R.id.wvRadar)).contains("<div id=\"r2\">"));
	}

	@Test
	public void interactiveMapsShowFramesWithTheirDates() throws Exception {
		start();
		js("mnu", "5");
		assertEquals(5, shownPage());
		js("i", "");
		assertTrue(called(page(R.id.wvInteractive), "doInnerHTML('i', '<h3>Temperature Map</h3>"));
		assertTrue(called(page(R.id.wvInteractive), "doInteractiveLoop(4, 0)"));
		js("ina", "ina_1");
		// Frame ina_1 puts field 1 of image 1 from i.php into the shared radar text.
		assertEquals(new JSONObject(readFile("i.php")).getJSONArray("images").getJSONArray(1).getString(1), radarText());
		click(R.id.bRadarTab_4);
		assertTrue(called(page(R.id.wvInteractive), "setInaState(2)"));
		js("imn", "rain");
		js("i", "");
		assertTrue(called(page(R.id.wvInteractive), "doInnerHTML('i', '<h3>Rain Map</h3>"));
	}

	/**
	 * Native graphics make the marker icons hold drawn pixels, so sameAs can tell two icons apart.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void mapShowsAMarkerPerPlaceWithItsTemperatures() throws Exception {
		start();
		js("mnu", "7");
		assertEquals(7, shownPage());
		List<MarkerOptions> markers = ((SupportMapFragment) app.getSupportFragmentManager().findFragmentById(R.id.map)).getMap().getMarkers();
		assertEquals(15, markers.size());
		// The first and last markers are checked by position to within 0.001, and their icons must
		// differ.
		assertEquals(40.71, markers.get(0).getPosition().latitude, 0.001);
		assertEquals(-74.01, markers.get(0).getPosition().longitude, 0.001);
		assertEquals(-149.90, markers.get(14).getPosition().longitude, 0.001);
		assertFalse(markers.get(0).getIcon().getBitmap().sameAs(markers.get(14).getIcon().getBitmap()));
	}
}
