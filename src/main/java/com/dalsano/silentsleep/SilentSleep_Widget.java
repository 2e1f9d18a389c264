/*
 * Shows a home-screen switch for the enable flag and redraws it when that flag changes. onUpdate
 * picks the on or off layout from the stored flag, defaulting to on, and wires the button to
 * broadcast ACTION_TOGGLE. onReceive flips the flag on ACTION_TOGGLE, then, for that action or
 * ACTION_UPDATE sent by the settings activity, redraws every instance of this widget.
 */
package com.dalsano.silentsleep;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

public class SilentSleep_Widget extends AppWidgetProvider {
	public static final String ACTION_TOGGLE="Toggle_SilentSleep";
	public static final String ACTION_UPDATE="Update_SilentSleep";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {     
		final int N = appWidgetIds.length;
		for (int i=0; i<N; i++) {
			int appWidgetId = appWidgetIds[i];
			Intent intent = new Intent(context, SilentSleep_Widget.class);
			intent.setAction(ACTION_TOGGLE);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

			RemoteViews updateViews;
			if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SilentSleep.PREF_ENABLE,true)==true)
				updateViews = new RemoteViews(context.getPackageName(), R.layout.silentsleep_widget_on);
			else
				updateViews = new RemoteViews(context.getPackageName(), R.layout.silentsleep_widget_off);
			updateViews.setOnClickPendingIntent(R.id.WidgetSwitchButton, pendingIntent);
			appWidgetManager.updateAppWidget(appWidgetId, updateViews);
		}
	}
	@Override
	public void onReceive(Context context, Intent intent) {     
		// The base class still routes the standard widget broadcasts, such as periodic updates, to
		// onUpdate.
		super.onReceive(context, intent);
		if(intent.getAction()!=null&&intent.getAction().contentEquals(ACTION_TOGGLE)==true) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			Boolean val =sp.getBoolean(SilentSleep.PREF_ENABLE,true);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean(SilentSleep.PREF_ENABLE, !val);
			// The flag is committed before the redraw below, so onUpdate reads the new value.
			editor.commit();
		}
		if(intent.getAction()!=null &&(	intent.getAction().contentEquals(ACTION_TOGGLE)==true || intent.getAction().contentEquals(ACTION_UPDATE)==true)) {
			AppWidgetManager man = AppWidgetManager.getInstance(context);
			// Redraws all instances, not only the one tapped, since they share a single flag.
			onUpdate(context, man, man.getAppWidgetIds(new ComponentName(context, SilentSleep_Widget.class)));
		}
	}
}
