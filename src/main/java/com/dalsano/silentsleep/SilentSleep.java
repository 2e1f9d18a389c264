/*
 * Presents the settings screen for the quiet-hours schedule and keeps its summaries, the widget
 * and the ringer alarm in step with the stored preferences. onCreate loads the preference layout,
 * registers this activity as the change listener and builds a pending broadcast for
 * SilentSleep_Receiver. Every preference change then runs updateSummary, which rewrites the
 * visible summaries and schedules that receiver to run 750 ms later so the ringer mode is
 * re-evaluated with the new values. A change to the enable flag also broadcasts ACTION_UPDATE to
 * SilentSleep_Widget and shows a short toast.
 */
package com.dalsano.silentsleep;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.TimePickerPreference;
import android.widget.Toast;

public class SilentSleep extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private Intent mIntent;
	private PendingIntent mSender;

	public static final String PREF_TIME_START = "time_start";
	public static final String PREF_TIME_END   = "time_end";
	public static final String PREF_LIST_MODE  = "list_mode";
	public static final String PREF_24H        = "check_24h";
	public static final String PREF_ENABLE     = "check_enable";
	public static final String PREF_DAYOFWEEK  = "pscreen_dayofweek";
	public static final String PREF_DAY0 = "check_day_0";
	public static final String PREF_DAY1 = "check_day_1";
	public static final String PREF_DAY2 = "check_day_2";
	public static final String PREF_DAY3 = "check_day_3";
	public static final String PREF_DAY4 = "check_day_4";
	public static final String PREF_DAY5 = "check_day_5";
	public static final String PREF_DAY6 = "check_day_6";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		// The pending broadcast must exist before updateSummary runs below, because updateSummary
		// hands mSender to AlarmManager.
		if(mIntent==null) {
			mIntent = new Intent(this, SilentSleep_Receiver.class);
			mSender = PendingIntent.getBroadcast(this, 0, mIntent, 0);
		}
		updateSummary();
	}

	@Override
	public void onDestroy() {
		// Unregisters the listener so no change callbacks reach this activity after it is
		// destroyed.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if(key.contentEquals(PREF_ENABLE)==true) {
			Intent intent = new Intent(this, SilentSleep_Widget.class);
			intent.setAction(SilentSleep_Widget.ACTION_UPDATE);
			// The widget's onReceive answers ACTION_UPDATE by redrawing every widget instance, so
			// its on/off layout follows the new flag; a cancelled intent is ignored.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(SilentSleep.this, 0, intent, 0);

			try {
			    pendingIntent.send();
			} catch (PendingIntent.CanceledException e) {
			}
			
			// An unset flag counts as enabled here, the same default the widget uses.
			if(sharedPreferences.getBoolean(key, true)==true)
				Toast.makeText(this, R.string.gen_enabled, Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(this, R.string.gen_disabled, Toast.LENGTH_SHORT).show();
		}
		updateSummary();
		// Only day checkboxes trigger this; it lets the activity refresh its views so the
		// day-of-week screen's new summary is shown.
		if(key.contains("check_day_")==true)
			onContentChanged();
	}

	private void updateSummary() {
		TimePickerPreference timeStart = (TimePickerPreference)findPreference(PREF_TIME_START);
		TimePickerPreference timeEnd   = (TimePickerPreference)findPreference(PREF_TIME_END);
		ListPreference         listMode   = (ListPreference        )findPreference(PREF_LIST_MODE);
		CheckBoxPreference     check24h   = (CheckBoxPreference    )findPreference(PREF_24H);
		CheckBoxPreference     checkEnable= (CheckBoxPreference    )findPreference(PREF_ENABLE);
		PreferenceScreen       cat_dayofweek = (PreferenceScreen   )findPreference(PREF_DAYOFWEEK);
		Boolean    day0       = ((CheckBoxPreference    )findPreference(PREF_DAY0)).isChecked();
		Boolean    day1       = ((CheckBoxPreference    )findPreference(PREF_DAY1)).isChecked();
		Boolean    day2       = ((CheckBoxPreference    )findPreference(PREF_DAY2)).isChecked();
		Boolean    day3       = ((CheckBoxPreference    )findPreference(PREF_DAY3)).isChecked();
		Boolean    day4       = ((CheckBoxPreference    )findPreference(PREF_DAY4)).isChecked();
		Boolean    day5       = ((CheckBoxPreference    )findPreference(PREF_DAY5)).isChecked();
		Boolean    day6       = ((CheckBoxPreference    )findPreference(PREF_DAY6)).isChecked();
		// Must be set before the timeToString calls below, because timeToString reads this static
		// flag.
		TimePickerPreference.mode_24h = check24h.isChecked();

		// A negative hour leaves the existing summary in place.
		if(timeStart.getHour()>=0)
			timeStart.setSummary(timeToString(timeStart.getHour(), timeStart.getMinute()));
		if(timeEnd.getHour()>=0)
			timeEnd.setSummary(timeToString(timeEnd.getHour(), timeEnd.getMinute()));
		listMode.setSummary(listMode.getEntry());
		// Builds a comma-separated list of the checked days, adding ", " only after a first name;
		// with only day1 and day3 checked the result is the day1 short name, then ", ", then the
		// day3 short name.
		String temp = "";
		if(day0==true)
			temp = getString(R.string.day0_short);
		if(day1==true)
			temp = temp+((temp.length()>0)?", ":"")+getString(R.string.day1_short);
		if(day2==true)
			temp = temp+((temp.length()>0)?", ":"")+getString(R.string.day2_short);
		if(day3==true)
			temp = temp+((temp.length()>0)?", ":"")+getString(R.string.day3_short);
		if(day4==true)
			temp = temp+((temp.length()>0)?", ":"")+getString(R.string.day4_short);
		if(day5==true)
			temp = temp+((temp.length()>0)?", ":"")+getString(R.string.day5_short);
		if(day6==true)
			temp = temp+((temp.length()>0)?", ":"")+getString(R.string.day6_short);
		// With no day checked temp stays empty, so a fixed message is shown instead.
		if(day0==false&&day1==false&&day2==false&&day3==false&&day4==false&&day5==false&&day6==false)
			cat_dayofweek.setSummary(R.string.gen_nodayselected);
		else
			cat_dayofweek.setSummary(temp);

		// Reloads the checkbox from the stored value so it matches changes made outside this
		// screen, such as the widget toggle.
		checkEnable.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PREF_ENABLE, true));

		// Let the receiver re-evaluate the ringer mode shortly with the new settings
		AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
    	// The receiver builds a matching pending intent, so this alarm and the one the receiver
    	// schedules replace each other rather than piling up.
    	am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+750, mSender);
	}

	/**
	 * Formats minutes-of-day for display: in 24-hour mode (7, 5) gives "07:05"; otherwise (0, 30)
	 * gives "12:30 am", (12, 0) gives "12:00 pm" and (13, 5) gives "1:05 pm".
	 */
	public static String timeToString(int hour, int minute) {
		if(TimePickerPreference.mode_24h==true)
			return String.format("%02d:%02d", hour, minute);
		else
			return String.format("%d:%02d %s", (hour%12==0)?12:hour%12, minute, (hour>=12)?"pm":"am");
	}
}
