package com.veldenor.android;

import static org.junit.Assert.*;

import android.appwidget.AppWidgetProvider;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

public class WidgetTest extends AppDriver {
	static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	static boolean image(View widget, int id) {
		return ((ImageView) widget.findViewById(id)).getDrawable() != null;
	}

	@Test
	public void weatherWidgetsShowPlaceZeroAndRepeat() {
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
		assertNull(widgets[3].findViewById(R.id.hour));
		((TextView) widgets[0].findViewById(R.id.minute)).setText("");
		passTime(60);
		assertFalse(text(widgets[0], R.id.minute).isEmpty());
		((TextView) widgets[3].findViewById(R.id.title)).setText("");
		passTime(540);
		assertFalse(text(widgets[3], R.id.title).isEmpty());
	}

	@Test
	public void radarWidgetShowsTheTopFavouritesRadarAndOverlays() throws Exception {
		start();
		assertEquals(a2(0, 10), readFile("top.location"));
		View widget = widget(WidgetLayoutRadar.class, R.layout.widgetlayoutradar);
		for (int id : new int[] { R.id.radar_img, R.id.radar_bottom_img, R.id.radar_under_top_img, R.id.radar_top_img })
			assertTrue(image(widget, id));
	}
}
