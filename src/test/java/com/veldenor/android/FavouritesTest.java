/*
 * Drives the favourites edit page and the add page through jb.callMe actions. After each action it
 * checks the saved locations.txt, and it checks the a2.php the app fetches in the list's new
 * order.
 */
package com.veldenor.android;

import static org.junit.Assert.*;

import org.junit.Test;

public class FavouritesTest extends AppDriver {
	/**
	 * The ten place ids the list holds after a start or a settings reset, in saved order;
	 * SettingsTest compares against it too.
	 */
	static final String DEFAULTS = "0,1742,11437,14691,32257,10696,30231,20255,13182,15706";

	@Test
	public void editReordersAndDeletesSavingTheListAndFetchingA2InItsOrder() throws Exception {
		start();
		js("mnu", "8");
		assertEquals(8, shownPage());
		assertTrue(html(page(R.id.wvEdit)).contains("<div class=\"erow\"><b>" + a2(9, 0) + "</b>"));
		// dwn 1 swaps entries 1 and 2 (1742 and 11437) while entry 0 stays first; up 4 then swaps
		// entries 3 and 4.
		js("dwn", "1");
		assertEquals("0,11437,1742,14691,32257,10696,30231,20255,13182,15706", readFile("locations.txt"));
		assertTrue(called(page(R.id.wvEdit), "swapElements('1', '2')"));
		js("up", "4");
		assertEquals("0,11437,1742,32257,14691,10696,30231,20255,13182,15706", readFile("locations.txt"));
		// An empty del value leaves the list as it was; del 2 then removes the entry at index 2,
		// which is 1742 by now.
		js("del", "");
		js("del", "2");
		assertEquals("0,11437,32257,14691,10696,30231,20255,13182,15706", readFile("locations.txt"));
		assertEquals("Los Angeles", a2(1, 0));
		assertEquals("Houston", a2(2, 0));
	}

	@Test
	public void addSearchesListsARegionAndAddsANewPlaceOnTop() throws Exception {
		start();
		js("mnu", "14");
		assertEquals(14, shownPage());
		js("ps", "a");
		// A one-letter query fetches nothing, so ps.php stays empty; readFile gives an empty
		// string for a file that is missing.
		assertEquals("", readFile("ps.php"));
		js("ps", "an");
		assertTrue(called(page(R.id.wvAdd), "doInnerHTML('ps', '<div class=\"row\" onclick=\"jb.callMe(&#39;add&#39;,&#39;11437&#39;)\">Los Angeles CA</div>"));
		js("p2", "TX");
		assertTrue(called(page(R.id.wvAdd), "doInnerHTML('p2', '<div class=\"row\" onclick=\"jb.callMe(&#39;add&#39;,&#39;32257&#39;)\">Houston TX"));
		// An empty add value leaves the list unchanged, while a new id goes on top and an id
		// already in the list is refused.
		js("add", "");
		assertEquals(DEFAULTS, readFile("locations.txt"));
		js("add", "21870");
		assertEquals("21870," + DEFAULTS, readFile("locations.txt"));
		assertTrue(called(page(R.id.wvAdd), "doInnerHTML('pop_title', 'New Location Added')"));
		js("add", "1742");
		assertTrue(called(page(R.id.wvAdd), "doInnerHTML('pop_title', 'Location Already Exists')"));
		assertEquals("21870," + DEFAULTS, readFile("locations.txt"));
		// Waits past the 30-second refresh limit, so the reload fetches a2.php again with the
		// added place, which then shows as Austin.
		passTime(31);
		click(R.id.bTab_1);
		click(R.id.reloadButton);
		assertTrue(html(page(R.id.wvFavorite)).contains("<b>Austin</b>"));
	}
}
