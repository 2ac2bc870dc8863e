/*
 * Keeps the app's home-screen weather widgets refreshed. Each start reads the widget ids and
 * layout id from the intent, then schedules and runs a ten-minute weather or radar fetch, plus a
 * per-minute clock redraw for layouts that show a clock. A fetch first copies the device position
 * into the latitude and longitude fields, then formats a query URL from them and hands it to
 * downloadURL. downloadURL's asynchronous callback routes the body by a type tag to a method that
 * fills a RemoteViews and pushes it to the widget manager. A failed request to the primary host is
 * retried on a backup host.
 */
package com.veldenor.android;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateWidgetService extends Service {

	/**
	 * Both coordinates start at 0 and change only when a location fix is read, so a request made
	 * before any fix carries 0,0. The location listener also writes these fields asynchronously.
	 */
	private double latitude = 0;
	private double longitude = 0;
	/**
	 * Reassigned at the start of each fetch, before downloadURL runs. The response handlers read
	 * it, so it must already be set when they run.
	 */
	private StandardFunctions sFun;
	// The repeats of every start run on these, one each per widget layout (the message's what).
	private static final Handler handler = new Handler(), clockHandler = new Handler();

	// Posts run after delay on the handler, in place of the layout's repeat already waiting there.
	private static void repeat(Handler handler, int widgetlayout, Runnable run, long delay) {
		// Drops any pending message whose what equals this layout id, so repeated starts leave one
		// waiting repeat per layout on each handler. The clock uses its own handler, so a weather
		// repeat for the same layout never cancels the clock repeat.
		handler.removeMessages(widgetlayout);
		// Message.obtain(handler, run) stores run as the message callback, so the handler executes
		// it directly instead of dispatching to handleMessage.
		Message message = Message.obtain(handler, run);
		message.what = widgetlayout;
		handler.sendMessageDelayed(message, delay);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service works only through started intents.
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this.getApplicationContext());
		// The caller must supply this extra, because updateWidgetTime loops over the array
		// directly.
		int[] allWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
		// Without the extra, the main layout and its provider class are assumed.
		int widgetlayout = intent.getIntExtra("widgetlayout", R.layout.widgetlayoutmain);

		ComponentName thisWidget;

		// Maps each layout id to its provider class; the same mapping is repeated in
		// updateWidgetContent.
		if (widgetlayout==R.layout.widgetlayoutlarge) {
			thisWidget = new ComponentName(this.getApplicationContext(), WidgetLayoutLarge.class);
		} else if (widgetlayout==R.layout.widgetlayoutsimple) {
			thisWidget = new ComponentName(this.getApplicationContext(), WidgetLayoutSimple.class);
		} else if (widgetlayout==R.layout.widgetlayoutforecast) {
			thisWidget = new ComponentName(this.getApplicationContext(), WidgetLayoutForecast.class);
		} else if (widgetlayout==R.layout.widgetlayoutradar) {
			thisWidget = new ComponentName(this.getApplicationContext(), WidgetLayoutRadar.class);
		} else {
			thisWidget = new ComponentName(this.getApplicationContext(), WidgetLayoutMain.class);
		}

		// The manager's own id list is fetched but never passed on; the ids from the intent are
		// what the update methods receive.
		@SuppressWarnings("unused")
		int[] allWidgetIds2 = appWidgetManager.getAppWidgetIds(thisWidget);

				// The radar layout takes the radar endpoint, and every other layout takes the
				// weather endpoint.
				if (widgetlayout==R.layout.widgetlayoutradar) {
					System.out.println("WIDGET Radar");
					doUpdateRadar(getApplicationContext(),appWidgetManager,allWidgetIds,widgetlayout);
				} else {
					doUpdate(getApplicationContext(),appWidgetManager,allWidgetIds,widgetlayout);
					System.out.println("WIDGET Weather");
				}
				// Only these three layouts get the clock cycle; the simple and radar layouts are
				// left out.
				if ((widgetlayout==R.layout.widgetlayoutmain) || (widgetlayout==R.layout.widgetlayoutlarge) || (widgetlayout==R.layout.widgetlayoutforecast)) {
					updateWidgetTime(getApplicationContext(), appWidgetManager, allWidgetIds, widgetlayout);
					System.out.println("WIDGET HAS TIME");
				}
		// The repeats queued above stay on the static handlers after this call.
		stopSelf();

		super.onStart(intent, startId);
	}
	
	/**
	 * Queues its own next run before fetching, so an exception in the fetch below still leaves the
	 * ten-minute cycle running.
	 */
	public void doUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds, final int widgetlayout) {

		repeat(handler, widgetlayout, new Runnable() {
			public void run() {
				doUpdate(context, appWidgetManager, appWidgetIds, widgetlayout);
			}
		}, (600*1000));		//	10 minutes
		// Code to repeat every 600 * 1000 miliseconds (10 minutes)

		
		try {
            System.out.println("DO UPDATE");
	        
	    	// Must run before the URL is formatted so the fields hold the latest last-known fix. A
	    	// fix delivered later through the listener is used only on the next cycle.
	    	doLocation(context);
	    	
	    	sFun = new StandardFunctions();
	        // Both query values are fixed at "0" here, while the radar path reads its location
	        // from storage.
	        String degree = "0";
			String location = "0";
	    	
			// Locale.US forces '.' as the decimal mark, and %1.7f prints seven decimals. For
			// example, a latitude of 40.5 becomes "40.5000000"; a comma locale would otherwise
			// split the value.
			String newURL = String.format(Locale.US, "http://weather-api.example/v2/a2.php?v=2.13.52&p=%s&c=%s&lat=%1.7f&lon=%1.7f",location,degree,latitude,longitude);
			// Only spaces are escaped; every other character is inserted into the query unencoded.
			newURL = newURL.replace(" ","%20");
			// The "a2" tag routes the body to updateWidgetContent; the resource id 0 plays no part
			// on that path.
			downloadURL(newURL,"a2",0,context,appWidgetManager,widgetlayout);
		} catch (Exception e) {
			// Any exception ends this cycle without output; the next run is already queued.
			return;
		}

	}

	/**
	 * Follows the same schedule-then-fetch order as doUpdate, but calls the radar endpoint and
	 * tags the response "g2".
	 */
	public void doUpdateRadar(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds, final int widgetlayout) {

		repeat(handler, widgetlayout, new Runnable() {
			public void run() {
				doUpdateRadar(context, appWidgetManager, appWidgetIds, widgetlayout);
			}
		}, (600*1000));		//	10 minutes
		// Code to repeat every 600 * 1000 miliseconds (10 minutes)

		
		try {
            System.out.println("DO UPDATE RADAR");
	        
	    	doLocation(context);
	    	
	    	sFun = new StandardFunctions();
	    	String degree = "0";
	    	// Reads the stored "top.location" value through sFun and inserts it as-is into the s
	    	// parameter.
	    	String location = sFun.readFile("top.location",context);

			String newURL = String.format(Locale.US, "http://weather-api.example/v2/g2.php?v=2.13.52&s=%s&c=%s&lat=%1.7f&lon=%1.7f",location,degree,latitude,longitude);
			newURL = newURL.replace(" ","%20");
			// The "g2" tag routes the body to updateWidgetContentRadar, which starts the image
			// downloads.
			downloadURL(newURL,"g2",0,context,appWidgetManager,widgetlayout);
		} catch (Exception e) {
			return;
		}

	}

	/**
	 * Updates the clock views of the widgets and reschedules itself
	 * for the start of the next minute.
	 */

	public void updateWidgetTime(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds, final int widgetlayout) {

	    Date d = new Date();
	    // "s" yields the unpadded seconds, 0 to 59, used to aim the next run at the minute
	    // boundary.
	    SimpleDateFormat sdf = new SimpleDateFormat("s");
	    String t = sdf.format(d);
	    System.out.println("DO TIME:"+t);
	    
	    // The delay is (60 - seconds) * 1000 ms. At hh:04:45 this is 15000 ms, so the next run
	    // lands at hh:05:00; at zero seconds it is a full 60000 ms.
	    repeat(clockHandler, widgetlayout, new Runnable() {
			public void run() {
				updateWidgetTime(context, appWidgetManager, appWidgetIds, widgetlayout);
			}
		}, ((60-Integer.parseInt(t))*1000));
		// Repeat at the start of the next minute
		

		for (int widgetId : appWidgetIds) {
			// Uses request code 0 with FLAG_UPDATE_CURRENT, so every widget and every call shares
			// one PendingIntent that opens MainActivity.
			PendingIntent launchAppPendingIntent;
			Intent launchAppIntent = new Intent(context, MainActivity.class);
			launchAppPendingIntent = PendingIntent.getActivity(context,0,
					launchAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Only the clock fields and the click target are set on this view, which suits the
			// partial update below.
			RemoteViews remoteView = new RemoteViews(context.getPackageName(),widgetlayout);

		    // Create a date object
		    Date d1 = new Date();
		    // Get the hour
		    SimpleDateFormat sdf1 = new SimpleDateFormat("h");
		    // "h" gives the 12-hour hour without padding (1 to 12), while the minute below uses
		    // "mm" so five past shows as "05".
		    t = sdf1.format(d1);
		    // Update the view with the hour
		    remoteView.setTextViewText(R.id.hour, t);
		    // get the minute
		    SimpleDateFormat sdf2 = new SimpleDateFormat("mm");
		    t = sdf2.format(d1);
		    // Update the view with the minute
		    remoteView.setTextViewText(R.id.minute, t);
		    // Get the am/pm
		    SimpleDateFormat sdf3 = new SimpleDateFormat("a");
		    // The AM/PM marker text comes from the device's default locale.
		    t = sdf3.format(d1);
		    // update the view with the am/pm
		    remoteView.setTextViewText(R.id.ampm, t);
		    // get the day
		    SimpleDateFormat sdf4 = new SimpleDateFormat("EEE");
	        // update the view with the day
	        remoteView.setTextViewText(R.id.day, sdf4.format(d1).toUpperCase());
		    // get the date
	        SimpleDateFormat sdf5 = new SimpleDateFormat("d MMM");
		    // update the view with the date
		    remoteView.setTextViewText(R.id.date, sdf5.format(d1).toUpperCase());

		    remoteView.setOnClickPendingIntent(R.id.full_widget,launchAppPendingIntent);
		    // A partial update merges only these fields into the widget, so the weather fields
		    // already shown stay in place.
		    appWidgetManager.partiallyUpdateAppWidget(widgetId, remoteView);

		}

	}

	/**
	 * Opens the asset named t and decodes it. ARGB_4444 uses two bytes per pixel instead of four
	 * to reduce widget bitmap memory. If the asset can't be opened, the exception is swallowed and
	 * istr is still null when it reaches the decoder.
	 */
	public Bitmap getWeatherImage(Context context, String t) {
		AssetManager assetManager = context.getAssets();
	    InputStream istr = null;
		try {
			istr = assetManager.open(t);
		} catch (IOException ignored) {}

		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inPreferredConfig = Bitmap.Config.ARGB_4444;
		return BitmapFactory.decodeStream(istr,null,op);
	}

	/**
	 * Parses a weather response and reads each field through sFun.getWeatherJSON, which takes a
	 * comma-separated parameter list. All fields are written to one RemoteViews, which is pushed
	 * once at the end.
	 */
	public void updateWidgetContent(String response, Context context, AppWidgetManager appWidgetManager, int widgetlayout) throws JSONException {

		JSONObject json = new JSONObject(response);

		PendingIntent launchAppPendingIntent;
		Intent launchAppIntent = new Intent(context, MainActivity.class);
		launchAppPendingIntent = PendingIntent.getActivity(context,0,
				launchAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		RemoteViews remoteView = new RemoteViews(context.getPackageName(),widgetlayout);

		// Weather Image
		
		String t;
		// The regex splits on commas and trims surrounding whitespace, so "a , b" yields [a, b].
		// The string returned is used as an asset file name for the icon.
		List<String> iParameter = Arrays.asList("3,a2,places,0,61,1,places,0,121,128,135,lrg".split("\\s*,\\s*"));
		t = sFun.getWeatherJSON(iParameter,json);
		remoteView.setImageViewBitmap(R.id.weather_icon, getWeatherImage(context,t));

		iParameter = Arrays.asList("1,a2,places,0,0".split("\\s*,\\s*"));
		t = sFun.getWeatherJSON(iParameter,json);
		remoteView.setTextViewText(R.id.title, t);

		iParameter = Arrays.asList("1,a2,places,0,24".split("\\s*,\\s*"));
		t = sFun.getWeatherJSON(iParameter,json);
		remoteView.setTextViewText(R.id.description, t);

		iParameter = Arrays.asList("1,a2,places,0,2".split("\\s*,\\s*"));
		t = sFun.getWeatherJSON(iParameter,json);
		remoteView.setTextViewText(R.id.current, t);

		iParameter = Arrays.asList("1,a2,places,0,3".split("\\s*,\\s*"));
		t = sFun.getWeatherJSON(iParameter,json);
		remoteView.setTextViewText(R.id.feels, t);

		iParameter = Arrays.asList("1,a2,places,0,27".split("\\s*,\\s*"));
		t = sFun.getWeatherJSON(iParameter,json);
		remoteView.setTextViewText(R.id.max, t);
	
		iParameter = Arrays.asList("1,a2,places,0,26".split("\\s*,\\s*"));
		t = sFun.getWeatherJSON(iParameter,json);
		remoteView.setTextViewText(R.id.min, t);
	
		iParameter = Arrays.asList("1,a2,places,0,77".split("\\s*,\\s*"));
		t = sFun.getWeatherJSON(iParameter,json);
		remoteView.setTextViewText(R.id.rain, t);

		// These extra fields are filled only for the three layouts that also get the clock cycle
		// in onStart.
		if ((widgetlayout == R.layout.widgetlayoutmain) || (widgetlayout == R.layout.widgetlayoutlarge) || (widgetlayout == R.layout.widgetlayoutforecast)) {
			iParameter = Arrays.asList("1,a2,places,0,121".split("\\s*,\\s*"));
			t = sFun.getWeatherJSON(iParameter, json);
			remoteView.setTextViewText(R.id.sunrise, t);

			iParameter = Arrays.asList("1,a2,places,0,128".split("\\s*,\\s*"));
			t = sFun.getWeatherJSON(iParameter, json);
			remoteView.setTextViewText(R.id.sunset, t);

			iParameter = Arrays.asList("1,a2,places,0,7".split("\\s*,\\s*"));
			t = sFun.getWeatherJSON(iParameter, json);
			remoteView.setTextViewText(R.id.wind, t);

			iParameter = Arrays.asList("1,a2,places,0,57".split("\\s*,\\s*"));
			// Replaces every occurrence of "Moderate" with "Mod" in the returned text.
			t = sFun.getWeatherJSON(iParameter, json).replace("Moderate", "Mod");
			remoteView.setTextViewText(R.id.uv, t);

			iParameter = Arrays.asList("1,a2,places,0,1".split("\\s*,\\s*"));
			t = sFun.getWeatherJSON(iParameter, json);
			// Appending " GMT" makes the "zzz" pattern read the stamp as UTC, and the output is in
			// the device zone. A stamp at 14:30:00 shows as "Updated 9:30 AM" on a device five
			// hours behind UTC.
			t = "Updated " + newFormatDate(t + " GMT", "yyyy-MM-dd HH:mm:ss zzz", "h:mm a");
			remoteView.setTextViewText(R.id.updated, t);

			// The forecast slots are written into this same view so they go out in the single push
			// below.
			if (widgetlayout == R.layout.widgetlayoutforecast) {
				updateWidgetContentForecast(context, json, remoteView);
			}
		}
		
		// Add the pending intent to the remote view  
		remoteView.setOnClickPendingIntent(R.id.full_widget,launchAppPendingIntent);
		
		// Update the widget
		ComponentName thisWidget;

		// Selects the provider class whose widgets will receive the push.
		if (widgetlayout==R.layout.widgetlayoutlarge) {
			thisWidget = new ComponentName(this.getApplicationContext(), WidgetLayoutLarge.class);
		} else if (widgetlayout==R.layout.widgetlayoutsimple ) {
			thisWidget = new ComponentName(this.getApplicationContext(), WidgetLayoutSimple.class);
		} else if (widgetlayout==R.layout.widgetlayoutforecast ) {
			thisWidget = new ComponentName(this.getApplicationContext(), WidgetLayoutForecast.class);
		} else if (widgetlayout==R.layout.widgetlayoutradar ) {
			thisWidget = new ComponentName(this.getApplicationContext(), WidgetLayoutRadar.class);
		} else {
			thisWidget = new ComponentName(this.getApplicationContext(), WidgetLayoutMain.class);
		}

		// Updating by ComponentName replaces the views of every widget of that provider, not just
		// the ids from the intent, so all instances of a layout show the same data.
		appWidgetManager.updateAppWidget(thisWidget, remoteView);
		
	}
	
	/**
	 * Fills six forecast slots into the caller's view without pushing anything itself. Day and
	 * rain items step by one per slot (70 to 75, 78 to 83), while description, max and min step by
	 * four (28 to 48, 31 to 51, 30 to 50). A new slot follows the same steps.
	 */
	public void updateWidgetContentForecast(Context context, JSONObject json, RemoteViews remoteView) throws JSONException {
		String t;
		List<String> iParameter;

		// ******* FORECAST ***********
		
		iParameter = Arrays.asList("1,a2,places,0,70".split("\\s*,\\s*"));
		t = sFun.getWeatherJSON(iParameter, json);
		remoteView.setTextViewText(R.id.f1_day, t);
		iParameter = Arrays.asList("1,a2,places,0,71".split("\\s*,\\s*"));
		t = sFun.getWeatherJSON(iParameter, json);
		remoteView.setTextViewText(R.id.f2_day, t);
		iParameter = Arrays.asList("1,a2,places,0,72".split("\\s*,\\s*"));
		t = sFun.getWeatherJSON(iParameter, json);
		remoteView.setTextViewText(R.id.f3_day, t);
		iParameter = Arrays.asList("1,a2,places,0,73".split("\\s*,\\s*"));
		t = sFun.getWeatherJSON(iParameter, json);
		remoteView.setTextViewText(R.id.f4_day, t);
		iParameter = Arrays.asList("1,a2,places,0,74".split("\\s*,\\s*"));
		t = sFun.getWeatherJSON(iParameter, json);
		remoteView.setTextViewText(R.id.f5_day, t);
		iParameter = Arrays.asList("1,a2,places,0,75".split("\\s*,\\s*"));
		t = sFun.getWeatherJSON(iParameter, json);
		remoteView.setTextViewText(R.id.f6_day, t);

		iParameter = Arrays.asList("1,a2,places,0,78".split("\\s*,\\s*"));
		t = sFun.getWeatherJSON(iParameter, json);
		remoteView.setTextViewText(R.id.f1_rain, t);
		iParameter = Arrays.asList("1,a2,places,0,79".split("\\s*,\\s*"));
		t = sFun.getWeatherJSON(iParameter, json);
		remoteView.setTextViewText(R.id.f2_rain, t);
		iParameter = Arrays.asList("1,a2,places,0,80".split("\\s*,\\s*"));
		t = sFun.getWeatherJSON(iParameter, json);
		remoteView.setTextViewText(R.id.f3_rain, t);
		iParameter = Arrays.asList("1,a2,places,0,81".split("\\s*,\\s*"));
		t = sFun.getWeatherJSON(iParameter, json);
		remoteView.setTextViewText(R.id.f4_rain, t);
		iParameter = Arrays.asList("1,a2,places,0,82".split("\\s*,\\s*"));
		t = sFun.getWeatherJSON(iParameter, json);
		remoteView.setTextViewText(R.id.f5_rain, t);
		iParameter = Arrays.asList("1,a2,places,0,83".split("\\s*,\\s*"));
		t = sFun.getWeatherJSON(iParameter, json);
		remoteView.setTextViewText(R.id.f6_rain, t);

		iParameter = Arrays.asList("1,a2,places,0,28".split("\\s*,\\s*"));
		t = sFun.getWeatherJSON(iParameter, json);
		remoteView.setTextViewText(R.id.f1_description, t);
		iParameter = Arrays.asList("1,a2,places,0,32".split("\\s*,\\s*"));
		t = sFun.getWeatherJSON(iParameter, json);
		remoteView.setTextViewText(R.id.f2_description, t);
		iParameter = Arrays.asList("1,a2,places,0,36".split("\\s*,\\s*"));
		t = sFun.getWeatherJSON(iParameter, json);
		remoteView.setTextViewText(R.id.f3_description, t);
		iParameter = Arrays.asList("1,a2,places,0,40".split("\\s*,\\s*"));
		t = sFun.getWeatherJSON(iParameter, json);
		remoteView.setTextViewText(R.id.f4_description, t);
		iParameter = Arrays.asList("1,a2,places,0,44".split("\\s*,\\s*"));
		t = sFun.getWeatherJSON(iParameter, json);
		remoteView.setTextViewText(R.id.f5_description, t);
		iParameter = Arrays.asList("1,a2,places,0,48".split("\\s*,\\s*"));
		t = sFun.getWeatherJSON(iParameter, json);
		remoteView.setTextViewText(R.id.f6_description, t);

		iParameter = Arrays.asList("1,a2,places,0,31".split("\\s*,\\s*"));
		t = sFun.getWeatherJSON(iParameter, json);
		remoteView.setTextViewText(R.id.f1_max, t);
		iParameter = Arrays.asList("1,a2,places,0,35".split("\\s*,\\s*"));
		t = sFun.getWeatherJSON(iParameter, json);
		remoteView.setTextViewText(R.id.f2_max, t);
		iParameter = Arrays.asList("1,a2,places,0,39".split("\\s*,\\s*"));
		t = sFun.getWeatherJSON(iParameter, json);
		remoteView.setTextViewText(R.id.f3_max, t);
		iParameter = Arrays.asList("1,a2,places,0,43".split("\\s*,\\s*"));
		t = sFun.getWeatherJSON(iParameter, json);
		remoteView.setTextViewText(R.id.f4_max, t);
		iParameter = Arrays.asList("1,a2,places,0,47".split("\\s*,\\s*"));
		t = sFun.getWeatherJSON(iParameter, json);
		remoteView.setTextViewText(R.id.f5_max, t);
		iParameter = Arrays.asList("1,a2,places,0,51".split("\\s*,\\s*"));
		t = sFun.getWeatherJSON(iParameter, json);
		remoteView.setTextViewText(R.id.f6_max, t);

		iParameter = Arrays.asList("1,a2,places,0,30".split("\\s*,\\s*"));
		t = sFun.getWeatherJSON(iParameter, json);
		remoteView.setTextViewText(R.id.f1_min, t);
		iParameter = Arrays.asList("1,a2,places,0,34".split("\\s*,\\s*"));
		t = sFun.getWeatherJSON(iParameter, json);
		remoteView.setTextViewText(R.id.f2_min, t);
		iParameter = Arrays.asList("1,a2,places,0,38".split("\\s*,\\s*"));
		t = sFun.getWeatherJSON(iParameter, json);
		remoteView.setTextViewText(R.id.f3_min, t);
		iParameter = Arrays.asList("1,a2,places,0,42".split("\\s*,\\s*"));
		t = sFun.getWeatherJSON(iParameter, json);
		remoteView.setTextViewText(R.id.f4_min, t);
		iParameter = Arrays.asList("1,a2,places,0,46".split("\\s*,\\s*"));
		t = sFun.getWeatherJSON(iParameter, json);
		remoteView.setTextViewText(R.id.f5_min, t);
		iParameter = Arrays.asList("1,a2,places,0,50".split("\\s*,\\s*"));
		t = sFun.getWeatherJSON(iParameter, json);
		remoteView.setTextViewText(R.id.f6_min, t);

		// The icon lists match the current-weather icon list except for the fifth item, which runs
		// from 62 to 67 across the six slots.
		iParameter = Arrays.asList("3,a2,places,0,62,1,places,0,121,128,135,lrg".split("\\s*,\\s*"));
		t = sFun.getWeatherJSON(iParameter, json);
		remoteView.setImageViewBitmap(R.id.f1_weather_icon, getWeatherImage(context,t));
		iParameter = Arrays.asList("3,a2,places,0,63,1,places,0,121,128,135,lrg".split("\\s*,\\s*"));
		t = sFun.getWeatherJSON(iParameter, json);
		remoteView.setImageViewBitmap(R.id.f2_weather_icon, getWeatherImage(context,t));
		iParameter = Arrays.asList("3,a2,places,0,64,1,places,0,121,128,135,lrg".split("\\s*,\\s*"));
		t = sFun.getWeatherJSON(iParameter, json);
		remoteView.setImageViewBitmap(R.id.f3_weather_icon, getWeatherImage(context,t));
		iParameter = Arrays.asList("3,a2,places,0,65,1,places,0,121,128,135,lrg".split("\\s*,\\s*"));
		t = sFun.getWeatherJSON(iParameter, json);
		remoteView.setImageViewBitmap(R.id.f4_weather_icon, getWeatherImage(context,t));
		iParameter = Arrays.asList("3,a2,places,0,66,1,places,0,121,128,135,lrg".split("\\s*,\\s*"));
		t = sFun.getWeatherJSON(iParameter, json);
		remoteView.setImageViewBitmap(R.id.f5_weather_icon, getWeatherImage(context,t));
		iParameter = Arrays.asList("3,a2,places,0,67,1,places,0,121,128,135,lrg".split("\\s*,\\s*"));
		t = sFun.getWeatherJSON(iParameter, json);
		remoteView.setImageViewBitmap(R.id.f6_weather_icon, getWeatherImage(context,t));

	}

	/**
	 * Parses a radar response and starts four image downloads, each tagged with the view id it
	 * fills. Those downloads finish later and in any order, and each one partially updates the
	 * widget. The full update here sets only the click target.
	 */
	public void updateWidgetContentRadar(String response, Context context, AppWidgetManager appWidgetManager, int widgetlayout) throws JSONException {

		JSONObject json = new JSONObject(response);

		PendingIntent launchAppPendingIntent;
		Intent launchAppIntent = new Intent(context, MainActivity.class);
		launchAppPendingIntent = PendingIntent.getActivity(context,0,
				launchAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		RemoteViews remoteView = new RemoteViews(context.getPackageName(),widgetlayout);

		// Image

		List<String> rParameter = Arrays.asList("1,g2,radar,-,2".split("\\s*,\\s*"));
		// The image URL read from the response is fetched exactly as returned.
		String t = sFun.getWeatherJSON(rParameter, json);
		System.out.println("Radar Img:"+t);
		downloadURL(t,"radar_img",R.id.radar_img, context,appWidgetManager,widgetlayout);

		rParameter = Arrays.asList("1,g2,radar,-,4".split("\\s*,\\s*"));
		// The first three characters, upper-cased, build the overlay paths below; for example
		// "abcd" gives "ABC". A shorter value makes substring throw, which ends this method inside
		// downloadURL's callback and prints "Error 2".
		t = sFun.getWeatherJSON(rParameter, json).substring(0, 3).toUpperCase();

		// The three overlays load into separate image views, so each layer arrives on its own. All
		// four image tags are handled the same way on arrival.
		downloadURL("http://radar.weather.gov/Overlays/Topo/Short/"+t+"_Topo_Short.jpg","radar_img_bottom",R.id.radar_bottom_img, context,appWidgetManager,widgetlayout);
		downloadURL("http://radar.weather.gov/Overlays/Highways/Short/"+t+"_Highways_Short.gif","radar_img_under_top",R.id.radar_under_top_img, context,appWidgetManager,widgetlayout);
		downloadURL("http://radar.weather.gov/Overlays/Cities/Short/"+t+"_City_Short.gif","radar_img_top",R.id.radar_top_img, context,appWidgetManager,widgetlayout);

		// Add the pending intent to the remote view
		remoteView.setOnClickPendingIntent(R.id.full_widget,launchAppPendingIntent);

		// Update the widget
		ComponentName thisWidget;

		// Only the radar and main providers are chosen here.
		if (widgetlayout==R.layout.widgetlayoutradar) {
			thisWidget = new ComponentName(this.getApplicationContext(), WidgetLayoutRadar.class);
		} else {
			thisWidget = new ComponentName(this.getApplicationContext(), WidgetLayoutMain.class);
		}

		appWidgetManager.updateAppWidget(thisWidget, remoteView);

	}

	/**
	 * Compresses src with the given format and quality and decodes the result, returning a new
	 * bitmap that carries the compression loss, for example JPEG at quality 50.
	 */
	private Bitmap bitmapCompress(Bitmap src, Bitmap.CompressFormat format, int quality) {
	    ByteArrayOutputStream os = new ByteArrayOutputStream();
	    src.compress(format, quality, os);
	 
	    byte[] array = os.toByteArray();
	    return BitmapFactory.decodeByteArray(array, 0, array.length);
	}

	/**
	 * Decodes one downloaded image into the given view id and partially updates every widget of
	 * the provider, so layers already shown stay in place.
	 */
	public void updateWidgetContentRadarImg(int resource, byte[] data, Context context, AppWidgetManager appWidgetManager, int widgetlayout) throws JSONException {

		PendingIntent launchAppPendingIntent;
		Intent launchAppIntent = new Intent(context, MainActivity.class);
		launchAppPendingIntent = PendingIntent.getActivity(context,0,
				launchAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		RemoteViews remoteView = new RemoteViews(context.getPackageName(),widgetlayout);

		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inPreferredConfig = Bitmap.Config.ARGB_4444;

		// decodeByteArray returns null when the bytes don't form an image, and that null is handed
		// to the view.
		Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length, op);
		remoteView.setImageViewBitmap(resource, b);

		// Add the pending intent to the remote view
		remoteView.setOnClickPendingIntent(R.id.full_widget,launchAppPendingIntent);

		// Update the widget
		ComponentName thisWidget;

		if (widgetlayout==R.layout.widgetlayoutradar) {
			thisWidget = new ComponentName(this.getApplicationContext(), WidgetLayoutRadar.class);
		} else {
			thisWidget = new ComponentName(this.getApplicationContext(), WidgetLayoutMain.class);
		}

		// A partial update is used here because a full update would clear the other radar layers.
		appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), remoteView);

	}

    /**
     * Parses dateString with fromFormat and reformats it with toFormat in the device time zone. If
     * parsing fails, the stack trace is printed and the current time is formatted instead.
     */
    public String newFormatDate(String dateString, String fromFormat, String toFormat) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(fromFormat);
        Date convertedDate = new Date();
        try {
            convertedDate = dateFormat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat sdf = new SimpleDateFormat(toFormat);
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(convertedDate);
    }

    /**
     * Builds a new async client per request, with a 60-second timeout and a gzip request header.
     * The handler's callbacks decide what happens with the body and whether to retry.
     */
    public void downloadURL(final String url, final String type, final int resource, final Context context, final AppWidgetManager appWidgetManager, final int widgetlayout) {

		try {
        AsyncHttpClient client = new AsyncHttpClient() ;
        client.setTimeout(60*1000);
        client.addHeader("Accept-Encoding", "gzip");

			// The binary handler accepts only these content types; a response of any other type is
			// sent to onFailure.
			final String[] allowedContentTypes = new String[] { "text/html", "text/plain","image/png", "image/jpeg","image/gif"};

			client.get(url, new BinaryHttpResponseHandler(allowedContentTypes) {

				@Override
				public void onSuccess(byte[] fileData) {

					try {
						System.out.println(type);
						if (fileData != null) {
							// ISO-8859-1 maps each byte to exactly one character, so any body
							// converts, including image bytes. The conversion here serves only the
							// emptiness check for images.
							String response = new String(fileData, "iso-8859-1");
							if (response != null) {
								// An empty body is ignored, and the widget keeps its previous
								// content.
								if (!response.equals("")) {
									// Dispatches on the tag given to downloadURL; any tag not
									// listed is dropped.
									if (type.equals("a2")) {
										updateWidgetContent(response, context, appWidgetManager, widgetlayout);
									} else if (type.equals("g2")) {
										System.out.println("G2:" + response);
										updateWidgetContentRadar(response, context, appWidgetManager, widgetlayout);
									} else if (type.equals("radar_img")) {
										updateWidgetContentRadarImg(resource, fileData, context, appWidgetManager, widgetlayout);
									} else if (type.equals("radar_img_bottom")) {
										updateWidgetContentRadarImg(resource, fileData, context, appWidgetManager, widgetlayout);
									} else if (type.equals("radar_img_under_top")) {
										updateWidgetContentRadarImg(resource, fileData, context, appWidgetManager, widgetlayout);
									} else if (type.equals("radar_img_top")) {
										updateWidgetContentRadarImg(resource, fileData, context, appWidgetManager, widgetlayout);
									}
								}
							}
						}
					} catch (NullPointerException e) {
						// Exceptions from the update methods are printed and swallowed, so one bad
						// response never reaches the async client.
						System.out.println("Error 1:" + e.getMessage());
					} catch (Exception e) {
						System.out.println("Error 2:" + e.getMessage());
					}

				}

				@Override
				public void onFailure(Throwable t, byte[] err) {
					System.out.println("Unlock server call failed");
					// A retry happens only when the URL maps to a backup address.
					String url2 = tryDifferentServer(url);
					// The backup URL no longer contains the primary host marker, so if the retry
					// fails, tryDifferentServer returns "" and the chain stops after a single
					// retry.
					if (!url2.equals("")) {
						downloadURL(url2, type, resource, context, appWidgetManager, widgetlayout);
					}
				}

			});
		} catch (ClassCastException e) {
			System.out.println("Error 3:");
		} catch (Exception e) {
			System.out.println("Error 4:");
		}

	}

	/**
	 * Swaps the primary host prefix for the backup host plus an extra path segment. Any URL
	 * without the primary host, including the overlay and backup URLs, yields "".
	 */
	public String tryDifferentServer(String clientUrl) {
		String url = "";
		if (clientUrl.contains("//weather-api.example/")) {
			System.out.println("Try Different Server");
			url = clientUrl.replace("http://weather-api.example/","http://backup-weather.example/noaa/");
		}
		return url;
	}

	/**
	 * Prefers the network provider. It asks for one fresh fix, delivered later to
	 * locationListener, and immediately reads the last known fix into the fields. If neither
	 * provider is enabled, or an exception is thrown, the fields keep their earlier values.
	 */
	public void doLocation(Context context) {
		// Get the location manager
        LocationManager locationManager;
        Location location;
        boolean isGPSEnabled;
        boolean isNetworkEnabled;

        try {
            locationManager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
			 location = null;

            // getting GPS status
            isGPSEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            isNetworkEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (!isGPSEnabled && !isNetworkEnabled) {

                // No network provider is enabled

            } else {

                if (isNetworkEnabled) {

                    // A null Looper delivers the single update on the calling thread's looper.
                    locationManager.requestSingleUpdate(
                            LocationManager.NETWORK_PROVIDER, locationListener, null);
					Log.d("Network", "Network Enabled");
					// Adds the network provider's last known fix when one exists; otherwise the
					// fields keep their earlier values and GPS is tried next.
					if (locationManager != null) {
						location = locationManager
								.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
						if (location != null) {
							latitude = location.getLatitude();
							longitude = location.getLongitude();
						}
					}
				}

				// If GPS enabled, get latitude/longitude using GPS Services
				if (isGPSEnabled && location == null) {
					locationManager.requestSingleUpdate(
							LocationManager.GPS_PROVIDER, locationListener, null);
					Log.d("GPS", "GPS Enabled");
					if (locationManager != null) {
						location = locationManager
								.getLastKnownLocation(LocationManager.GPS_PROVIDER);
						if (location != null) {
							latitude = location.getLatitude();
							longitude = location.getLongitude();
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
			// Prints whatever the fields hold, which may still be the earlier values.
			System.out.println("Lat 1:" + latitude + "\nLong:" + longitude);
	}

	/**
	 * Receives the fixes requested in doLocation and writes them to the coordinate fields.
	 */
	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			updateWithNewLocation(location);
		}

		@Override
		public void onProviderDisabled(String provider) {
			// A disabled provider passes null, which updateWithNewLocation ignores, so the last
			// coordinates are kept.
			updateWithNewLocation(null);
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	private void updateWithNewLocation(Location location) {

		// Only a real fix overwrites the coordinates, and the next fetch picks them up.
		if (location != null) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			System.out.println("Lat 2:" + latitude + "\nLong:" + longitude);
		}

	}
	
}
