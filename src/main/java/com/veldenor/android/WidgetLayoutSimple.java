package com.veldenor.android;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

@SuppressWarnings("deprecation")
public class WidgetLayoutSimple extends AppWidgetProvider {
	/**
	 * A log tag naming this widget provider.
	 */
	public static final String DEBUG_TAG = "widgetlayoutsimple";
	private StandardFunctions sFun;
	private double latitude = 0;
	private double longitude = 0;

	/**
	 * Every instance is refreshed through the shared service, with the simple layout id passed
	 * along, instead of only the ids given to this call.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		// Get all ids
		ComponentName thisWidget = new ComponentName(context,
				WidgetLayoutSimple.class);
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

		Intent intent = new Intent(context.getApplicationContext(),
				UpdateWidgetService.class);
		intent.putExtra("appWidgetIds", allWidgetIds);
		intent.putExtra("widgetlayout", R.layout.widgetlayoutsimple);
		context.startService(intent);
	}
}
