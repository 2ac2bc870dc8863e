/*
 * Checks that the app still opens on the observation page for the first saved place while the
 * primary hosts fail. It also fills that page's g2 text and graph image, and a main widget then
 * shows the same place's name as its title.
 */
package com.veldenor.android;

import static org.junit.Assert.*;

import android.widget.TextView;

import org.junit.Test;

/** Run with stubs/hosts-primary-down, where forecast-host.example and weather-api.example answer 503. */
public class FallbackTest extends AppDriver {
	@Test
	public void appAndWidgetsTurnToTheMirrorAndBackupHosts() throws Exception {
		start();
		assertEquals(1, shownPage());
		assertTrue(html(page(R.id.wvObservation)).contains("<h2>" + a2(0, 0) + "</h2>"));
		js("g2", "");
		assertTrue(called(page(R.id.wvObservation), "doInnerHTML('g2', 'Dew point"));
		js("b64", "5,g2,graph,-,0,g2_1");
		assertTrue(called(page(R.id.wvObservation), "showBase64Img('g2_1', 'data:image/png;base64,"));
		TextView title = (TextView) widget(WidgetLayoutMain.class, R.layout.widgetlayoutmain).findViewById(R.id.title);
		assertEquals(a2(0, 0), title.getText().toString());
	}
}
