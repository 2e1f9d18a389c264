/*
 * Robolectric tests for the SilentSleep settings screen, each run over the default shared
 * preferences. Each test commits its preferences before building the activity, so the screen reads
 * them at startup. The tests then check the preference summaries, the alarm scheduled for
 * SilentSleep_Receiver, the time that the TimePicker dialog writes back, and the enable switch's
 * toast and widget redraw. Idling the main looper lets posted work finish before the assertions
 * run.
 */
package com.dalsano.silentsleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SilentSleepTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * This is the store the screen and TimePickerPreference read, so values committed here are
	 * what the activity shows.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/**
	 * Throws a NullPointerException if the key has no preference or the preference has no summary.
	 */
	private String summary(SilentSleep screen, String key) {
		return screen.findPreference(key).getSummary().toString();
	}

	@Test
	public void showsStoredSettingsAndSchedulesReceiver() {
		// Days 1, 3, 4, 5 and 6 are unchecked, which leaves 0 and 2 for the day summary to render;
		// "7:5" is the unpadded form TimePickerPreference writes.
		prefs.edit().putString("time_start", "7:5").putString("time_end", "22:30")
				.putString("list_mode", "list_mode_vibrate").putBoolean("check_24h", true)
				.putBoolean("check_day_1", false).putBoolean("check_day_3", false).putBoolean("check_day_4", false)
				.putBoolean("check_day_5", false).putBoolean("check_day_6", false).commit();
		// The clock can't be frozen here, so readings taken around setup bound when the alarm was
		// set.
		long before = System.currentTimeMillis();
		SilentSleep screen = Robolectric.buildActivity(SilentSleep.class).setup().get();
		long after = System.currentTimeMillis();

		assertEquals("07:05", summary(screen, "time_start"));
		assertEquals("22:30", summary(screen, "time_end"));
		assertEquals("Vibrate", summary(screen, "list_mode"));
		assertEquals("Mon, Wed", summary(screen, "pscreen_dayofweek"));

		ShadowAlarmManager alarms = shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE));
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// The trigger must be 750 ms after setup: with before=1000 and after=1040 it must lie in
		// 1750..1790.
		assertTrue(alarm.getTriggerAtMs()>=before+750 && alarm.getTriggerAtMs()<=after+750);
		assertEquals(SilentSleep_Receiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		((CheckBoxPreference)screen.findPreference("check_24h")).setChecked(false);
		// Unchecking 24h must reformat the existing summaries at once, so 7:05 reads as 7:05 am
		// and 22:30 as 10:30 pm.
		assertEquals("7:05 am", summary(screen, "time_start"));
		assertEquals("10:30 pm", summary(screen, "time_end"));
	}

	@Test
	public void leavesUnsetTimesAloneAndSaysNoDaySelected() {
		// All seven days are unchecked and no times are stored, so the summaries must keep their
		// resource defaults.
		SharedPreferences.Editor editor = prefs.edit();
		for(int i=0; i<7; i++)
			editor.putBoolean("check_day_"+i, false);
		editor.commit();
		SilentSleep screen = Robolectric.buildActivity(SilentSleep.class).setup().get();

		assertEquals(screen.getString(R.string.time_start_summary), summary(screen, "time_start"));
		assertEquals(screen.getString(R.string.time_end_summary), summary(screen, "time_end"));
		assertEquals(screen.getString(R.string.gen_nodayselected), summary(screen, "pscreen_dayofweek"));
	}

	/**
	 * Depth-first search that returns the first TimePicker found, or null; the loop condition also
	 * guards the cast, so a plain view ends the loop at once.
	 */
	private static TimePicker findPicker(View view) {
		if(view instanceof TimePicker)
			return (TimePicker)view;
		for(int i=0; view instanceof ViewGroup && i<((ViewGroup)view).getChildCount(); i++) {
			TimePicker picker = findPicker(((ViewGroup)view).getChildAt(i));
			if(picker!=null)
				return picker;
		}
		return null;
	}

	@Test
	public void timePickerStoresTheTimeAndShowsIt() {
		prefs.edit().putString("time_start", "6:45").putBoolean("check_24h", true).commit();
		SilentSleep screen = Robolectric.buildActivity(SilentSleep.class).setup().get();

		screen.getListView().performItemClick(null, 1, 0); // time_start, after its category
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		TimePicker picker = findPicker(dialog.getWindow().getDecorView());
		// The picker must open preloaded with the stored 6:45.
		assertEquals(45, (int)picker.getCurrentMinute());
		picker.setCurrentHour(8);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs any close handling posted to the main looper before the store is read.
		shadowOf(Looper.getMainLooper()).idle();

		// The hour is stored unpadded as "8:45", while the 24h summary pads it to 08:45.
		assertEquals("8:45", prefs.getString("time_start", null));
		assertEquals("08:45", summary(screen, "time_start"));
	}

	@Test
	public void enableSwitchToastsAndRedrawsTheWidget() {
		// The widget is created first, so that disabling has an instance to redraw.
		int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(SilentSleep_Widget.class, R.layout.silentsleep_widget_on);
		SilentSleep screen = Robolectric.buildActivity(SilentSleep.class).setup().get();
		CheckBoxPreference enable = (CheckBoxPreference)screen.findPreference("check_enable");

		enable.setChecked(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(screen.getString(R.string.gen_disabled), ShadowToast.getTextOfLatestToast());
		assertEquals("Off", ((TextView)shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(R.id.text)).getText());

		enable.setChecked(true);
		assertEquals(screen.getString(R.string.gen_enabled), ShadowToast.getTextOfLatestToast());
	}
}
