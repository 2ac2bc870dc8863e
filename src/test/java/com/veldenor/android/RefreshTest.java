/*
 * Checks the 30-second limit on fetching a2.php again by deleting the saved file and seeing
 * whether a refresh writes it back. Refreshes by menu, by the reload button and by 300 seconds
 * passing all bring the file back once 30 seconds are over, and none does after the activity is
 * destroyed.
 */
package com.veldenor.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;

public class RefreshTest extends AppDriver {
	@Test
	public void a2IsFetchedAgainAtMostOnceIn30Seconds() {
		start();
		app.deleteFile("a2.php");
		shadowOf(app).clickMenuItem(1);
		settle();
		js("showRefresh", "1");
		assertEquals(View.INVISIBLE, app.findViewById(R.id.reloadScreen).getVisibility());
		assertEquals("", readFile("a2.php"));
		passTime(30);
		shadowOf(app).clickMenuItem(1);
		settle();
		assertTrue(readFile("a2.php").startsWith("{\"places\""));
		app.deleteFile("a2.php");
		passTime(30);
		js("showRefresh", "1");
		assertEquals(View.VISIBLE, app.findViewById(R.id.reloadScreen).getVisibility());
		click(R.id.reloadButton);
		assertEquals(View.INVISIBLE, app.findViewById(R.id.reloadScreen).getVisibility());
		assertTrue(readFile("a2.php").startsWith("{\"places\""));
		app.deleteFile("a2.php");
		passTime(300);
		assertTrue(readFile("a2.php").startsWith("{\"places\""));
		controller.pause().stop().destroy();
		app.deleteFile("a2.php");
		passTime(300);
		assertEquals("", readFile("a2.php"));
	}
}
