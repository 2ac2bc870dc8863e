/*
 * Adds each home screen widget through AppDriver and checks what it shows. It checks that the
 * widget refreshes after simulated time and that a rebuilt widget keeps its content. It also
 * checks that a tap opens MainActivity and that the radar widget gets all of its image layers. The
 * helpers read text and images from widget views, rebuild a widget from the views its manager
 * kept, and count the main looper's queued messages, so a test can tell whether adding a widget
 * scheduled more work.
 */
package com.veldenor.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedMessageQueue;

public class WidgetTest extends AppDriver {
	static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	static boolean image(View widget, int id) {
		// True only when the ImageView has a drawable set, so an image view left empty by an
		// update fails.
		return ((ImageView) widget.findViewById(id)).getDrawable() != null;
	}

	/** The provider's first widget as the home screen builds it again, from the views kept for it. */
	static View rotated(Class<?> provider) {
		AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
		// Only the provider's first widget id is rebuilt; with no widget added for that provider,
		// the empty id array makes [0] throw.
		int id = manager.getAppWidgetIds(new ComponentName(RuntimeEnvironment.getApplication(), provider))[0];
		ShadowAppWidgetManager widgets = shadowOf(manager);
		widgets.reconstructWidgetViewAsIfPhoneWasRotated(id);
		return widgets.getViewFor(id);
	}

	static int queued() {
		// The cast holds only under Robolectric's paused looper mode; under another mode the
		// extracted shadow is a different class and the cast fails.
		return ((ShadowPausedMessageQueue) Shadow.extract(Looper.getMainLooper().getQueue())).internalGetSize();
	}

	@Test
	@Config(qualifiers = "de-rDE")
	public void weatherWidgetsShowPlaceZeroAndRepeat() {
		// The providers and layouts arrays are paired by index and sized for the loop bound of 4
		// and the widgets array, so all of these must change together.
		Class<?>[] providers = { WidgetLayoutMain.class, WidgetLayoutLarge.class, WidgetLayoutForecast.class, WidgetLayoutSimple.class };
		int[] layouts = { R.layout.widgetlayoutmain, R.layout.widgetlayoutlarge, R.layout.widgetlayoutforecast, R.layout.widgetlayoutsimple };
		View[] widgets = new View[4];
		for (int w = 0; w < 4; w++) {
			widgets[w] = widget(providers[w].asSubclass(AppWidgetProvider.class), layouts[w]);
			assertFalse(text(widgets[w], R.id.title).isEmpty());
			assertTrue(text(widgets[w], R.id.rain).endsWith("%"));
			assertTrue(image(widgets[w], R.id.weather_icon));
		}
		assertTrue(text(widgets[0], R.id.updated).startsWith("Updated "));
		assertFalse(text(widgets[1], R.id.hour).isEmpty());
		assertTrue(text(widgets[2], R.id.f6_rain).endsWith("%"));
		assertTrue(image(widgets[2], R.id.f6_weather_icon));
		// The simple layout has no hour view, so findViewById gives null there.
		assertNull(widgets[3].findViewById(R.id.hour));
		((TextView) widgets[0].findViewById(R.id.minute)).setText("");
		passTime(60);
		assertFalse(text(widgets[0], R.id.minute).isEmpty());
		// The title must also be present in the view rebuilt from the kept views, not only in the
		// live one.
		assertFalse(text(rotated(WidgetLayoutMain.class), R.id.title).isEmpty());
		((TextView) widgets[3].findViewById(R.id.title)).setText("");
		passTime(540);
		assertFalse(text(widgets[3], R.id.title).isEmpty());
		widgets[3].findViewById(R.id.full_widget).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		// Adding another main widget must leave the main queue at the same size, which shows no
		// additional message was queued for it.
		int queued = queued();
		widget(WidgetLayoutMain.class, R.layout.widgetlayoutmain);
		assertEquals(queued, queued());
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
		// A location fix arriving after the widgets were set up must find no listener still
		// registered.
		shadowOf(locations).simulateLocation(new Location(LocationManager.GPS_PROVIDER));
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void radarWidgetShowsTheTopFavouritesRadarAndOverlays() throws Exception {
		start();
		// The file top.location must hold the same value AppDriver's a2(0, 10) returns after
		// start.
		assertEquals(a2(0, 10), readFile("top.location"));
		widget(WidgetLayoutRadar.class, R.layout.widgetlayoutradar);
		// Every radar layer is checked on the rebuilt view, so each image must have reached the
		// views kept for the widget.
		View widget = rotated(WidgetLayoutRadar.class);
		for (int id : new int[] { R.id.radar_img, R.id.radar_bottom_img, R.id.radar_under_top_img, R.id.radar_top_img })
			assertTrue(image(widget, id));
	}
}
