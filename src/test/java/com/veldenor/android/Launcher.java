/*
 * Runs the app as an interactive session in which each line read from standard input is one
 * command of at most three words. After every command, print reports only what changed on screen
 * since the last report, and the shown map keeps the last value reported under each name. Restart
 * clears that map, so the fresh activity is reported in full. Tab, radar and widget commands look
 * up resource ids and provider classes by name through reflection, so an unknown name throws
 * instead of printing the usage line.
 */
package com.veldenor.android;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetProvider;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: MainActivity from the launcher under Robolectric, then one command a line from
 * standard input (see README), the screen printed after each.
 */
public class Launcher extends AppDriver {
	private final Map<String, String> shown = new HashMap<String, String>();

	@Test
	public void run() throws Exception {
		start();
		print();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			// The limit of three keeps the rest of a js line, spaces included, as its value; a
			// blank line gives one empty word and falls through to the usage text.
			String[] w = line.trim().split("\\s+", 3);
			System.out.println("> " + line.trim());
			if (w[0].equals("tab"))
				click(R.id.class.getField("bTab_" + w[1]).getInt(null));
			else if (w[0].equals("radar"))
				click(R.id.class.getField("bRadarTab_" + w[1]).getInt(null));
			else if (w[0].equals("reload"))
				click(R.id.reloadButton);
			else if (w[0].equals("menu")) {
				// Menu items 1, 2 and 3 open Refresh, Settings and Information, and any other word
				// picks item 3.
				shadowOf(app).clickMenuItem(w[1].equals("Refresh") ? 1 : w[1].equals("Settings") ? 2 : 3);
				settle();
			} else if (w[0].equals("js"))
				js(w[1], w.length > 2 ? w[2] : "");
			else if (w[0].equals("back")) {
				pressBack();
				System.out.println("finishing: " + app.isFinishing());
			} else if (w[0].equals("gps"))
				locationFix(Double.parseDouble(w[1]), Double.parseDouble(w[2]));
			else if (w[0].equals("wait"))
				passTime(Long.parseLong(w[1]));
			else if (w[0].equals("restart")) {
				shown.clear();
				start();
			} else if (w[0].equals("widget")) {
				// Capitalises the first letter to form the provider class name, so widget simple
				// uses WidgetLayoutSimple together with R.layout.widgetlayoutsimple.
				String kind = w[1].substring(0, 1).toUpperCase() + w[1].substring(1);
				printWidget(widget(Class.forName("com.veldenor.android.WidgetLayout" + kind).asSubclass(AppWidgetProvider.class),
						R.layout.class.getField("widgetlayout" + w[1]).getInt(null)));
			} else
				System.out.println("commands: tab N, radar N, reload, menu Refresh|Settings|Information, js ACTION [VALUE], back, gps LAT LON, wait SECONDS, restart, widget main|large|forecast|simple|radar");
			print();
		}
	}

	/**
	 * Reports the shown page every time, then each WebView's loaded HTML when it changed and every
	 * javascript call recorded since the last print. After that come the state of the listed
	 * views, the map markers and any showing dialog.
	 */
	private void print() throws Exception {
		System.out.println("page " + shownPage());
		for (int id : new int[] { R.id.wvTop, R.id.wvMenu, R.id.wvFavorite, R.id.wvObservation, R.id.wvForecast, R.id.wvRadar, R.id.wvMore,
				R.id.wvInteractive, R.id.wvMarine, R.id.wvEdit, R.id.wvWarnings, R.id.wvDistrict, R.id.wvSettings, R.id.wvMoon, R.id.wvInfo,
				R.id.wvAdd }) {
			String name = app.getResources().getResourceEntryName(id);
			changed(name, html(page(id)));
			for (String call : calls(page(id)))
				System.out.println(name + " js: " + call);
			// Clearing the recorded calls right after printing them means each call is printed
			// once only.
			calls(page(id)).clear();
		}
		for (int id : new int[] { R.id.blackScreen, R.id.frameInit, R.id.textInit, R.id.reloadScreen, R.id.llMenu, R.id.wvMenu,
				R.id.llRadarMenu, R.id.tvRadarText, R.id.pbRadarProgress, R.id.imageView }) {
			View v = app.findViewById(id);
			// GONE and INVISIBLE both count as hidden here.
			String state = v.getVisibility() == View.VISIBLE ? "visible" : "hidden";
			if (v instanceof TextView)
				state += " " + ((TextView) v).getText();
			else if (v instanceof ProgressBar)
				state += " " + ((ProgressBar) v).getProgress() + "%";
			else if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) {
				Bitmap b = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
				// Describes a bitmap by its size and the colour of its centre pixel with alpha
				// masked off, so an opaque red centre pixel 0xFFFF0000 prints #FF0000.
				state += String.format(" %dx%d #%06X", b.getWidth(), b.getHeight(), b.getPixel(b.getWidth() / 2, b.getHeight() / 2) & 0xFFFFFF);
			}
			changed("view " + app.getResources().getResourceEntryName(id), state);
		}
		SupportMapFragment map = (SupportMapFragment) app.getSupportFragmentManager().findFragmentById(R.id.map);
		StringBuilder markers = new StringBuilder();
		for (MarkerOptions m : map.getMap().getMarkers())
			markers.append(String.format(" (%.2f, %.2f)", m.getPosition().latitude, m.getPosition().longitude));
		changed("map markers", map.getMap().getMarkers().size() + markers.toString());
		// A dialog is reported only while it shows, but its message stays in shown after it
		// closes, so the same message showing again is not printed.
		if (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing())
			changed("dialog", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	private void changed(String name, String value) {
		// Map.put returns the previous value, or null for a new name, so a value prints only when
		// it is new or differs from the last one reported under that name.
		if (!value.equals(shown.put(name, value)))
			System.out.println(name + ": " + value);
	}

	/**
	 * Walks every id in R.id and prints each one found in the widget's view tree, TextViews with
	 * their text and ImageViews by whether they hold a drawable. Ids that are not in the widget
	 * give null and are skipped.
	 */
	private static void printWidget(View view) throws Exception {
		for (java.lang.reflect.Field f : R.id.class.getFields()) {
			View v = view.findViewById(f.getInt(null));
			if (v instanceof TextView)
				System.out.println("widget " + f.getName() + ": " + ((TextView) v).getText());
			else if (v instanceof ImageView)
				System.out.println("widget " + f.getName() + ": " + (((ImageView) v).getDrawable() == null ? "no image" : "image"));
		}
	}
}
