package com.veldenor.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ViewFlipper;

import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;

import weatherserver.WeatherServer;

/**
 * Does the host's part for the app under Robolectric, as the tests and the Launcher use it: the
 * install (the manifest's permissions), starts from the launcher and widget providers, the main
 * looper run while the downloads come back, and a user's taps, key presses and location fixes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RecordingWebView.class, WidgetHost.class })
public abstract class AppDriver {
	protected ActivityController<MainActivity> controller;
	protected MainActivity app;

	@Before
	public void install() throws Exception {
		WeatherServer.ensureRunning();
		shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.INTERNET);
	}

	/** Starts MainActivity from the launcher and waits for its downloads. */
	protected MainActivity start() {
		if (controller != null)
			controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		app = controller.get();
		settle();
		return app;
	}

	/** Runs the main looper until no download is under way and nothing has arrived for a while. */
	protected static void settle() {
		for (int quiet = 0; quiet < 10; quiet++) {
			if (!shadowOf(Looper.getMainLooper()).isIdle() || downloading()) {
				shadowOf(Looper.getMainLooper()).idle();
				quiet = 0;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private static boolean downloading() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement frame : stack)
				if (frame.getClassName().equals("com.loopj.android.http.AsyncHttpRequest"))
					return true;
		return false;
	}

	protected static void passTime(long seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		settle();
	}

	protected void click(int id) {
		app.findViewById(id).performClick();
		settle();
	}

	protected void pressBack() {
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle();
	}

	protected int shownPage() {
		return ((ViewFlipper) app.findViewById(R.id.viewFlipper)).getDisplayedChild();
	}

	protected WebView page(int id) {
		return (WebView) app.findViewById(id);
	}

	/** The shown page's JavaScript calling jb.callMe(action, value). */
	protected void js(String action, String value) {
		View shown = ((ViewFlipper) app.findViewById(R.id.viewFlipper)).getCurrentView();
		WebView view = shown instanceof WebView ? (WebView) shown : page(R.id.wvMenu);
		((MainActivity.JavascriptBridge) shadowOf(view).getJavascriptInterface("jb")).callMe(action, value);
		settle();
	}

	protected static String html(WebView view) {
		return shadowOf(view).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(view).getLastLoadDataWithBaseURL().data;
	}

	protected static java.util.List<String> calls(WebView view) {
		return ((RecordingWebView) Shadow.extract(view)).calls;
	}

	protected void locationFix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(location);
		settle();
	}

	/** A widget added to a home screen: its provider's onUpdate, then the started service run. */
	protected static View widget(Class<? extends AppWidgetProvider> provider, int layout) {
		Application context = RuntimeEnvironment.getApplication();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
		int id = widgets.createWidget(provider, layout);
		Intent service = shadowOf(context).getNextStartedService();
		Robolectric.buildService(UpdateWidgetService.class, service).create().startCommand(0, 1);
		settle();
		return widgets.getViewFor(id);
	}

	protected static String readFile(String name) {
		return new StandardFunctions().readFile(name, RuntimeEnvironment.getApplication());
	}

	/** Field index of place n in the a2.php that the app saved. */
	protected static String a2(int n, int index) throws org.json.JSONException {
		return new org.json.JSONObject(readFile("a2.php")).getJSONArray("places").getJSONArray(n).getString(index);
	}

	/** The background image shown; with an asset's name, whether it is that asset (by its solid colour). */
	protected android.graphics.Bitmap background() {
		return ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) app.findViewById(R.id.imageView)).getDrawable()).getBitmap();
	}

	protected boolean background(String asset) throws java.io.IOException {
		return android.graphics.BitmapFactory.decodeStream(app.getAssets().open("images/backgrounds/" + asset)).getPixel(5, 5) == background().getPixel(5, 5);
	}

	protected static boolean called(WebView view, String prefix) {
		for (String call : calls(view))
			if (call.startsWith("javascript:" + prefix))
				return true;
		return false;
	}
}
