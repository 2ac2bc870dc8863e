package com.veldenor.android;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The home screen's part that Robolectric lacks: an update for a provider reaches each of its widgets, and a partial
 * update is merged into the views the widget service keeps (what a rotated widget shows again) and applied.
 */
@Implements(AppWidgetManager.class)
public class WidgetHost extends ShadowAppWidgetManager {
	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		updateAppWidget(getAppWidgetIds(provider), views);
	}

	@Implementation
	protected void partiallyUpdateAppWidget(int id, RemoteViews views) {
		partiallyUpdateAppWidget(new int[] { id }, views);
	}

	@Implementation
	protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
		Map<Integer, Object> widgets = ReflectionHelpers.getField(this, "widgetInfos");
		for (int id : ids) {
			RemoteViews kept = ReflectionHelpers.getField(widgets.get(id), "lastRemoteViews");
			if (kept == null)
				ReflectionHelpers.setField(widgets.get(id), "lastRemoteViews", views);
			else
				kept.mergeRemoteViews(views);
			views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
		}
	}
}
