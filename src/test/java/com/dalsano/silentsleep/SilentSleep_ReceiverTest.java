/*
 * Robolectric tests that broadcast to SilentSleep_Receiver and check the ringer mode it sets and
 * the trigger time of the next alarm it schedules. The receiver reads the real clock, so each test
 * first installs a default time zone that makes local time a chosen hour. Expected times are then
 * computed in that same zone. The original zone is restored after every test, and settings are
 * committed before each broadcast.
 */
package com.dalsano.silentsleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SilentSleep_ReceiverTest {
	/**
	 * The default zone is JVM-wide, so it is saved here and put back after each test to keep it
	 * from leaking into other tests.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final AudioManager audio = (AudioManager)app.getSystemService(Context.AUDIO_SERVICE);
	private final AlarmManager alarms = (AlarmManager)app.getSystemService(Context.ALARM_SERVICE);

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/** The receiver reads the real clock: a time zone makes the local time now hour:minute. */
	private static void clockAt(int hour, int minute) {
		// Epoch millis count from UTC midnight, so this is the current UTC minute of the day.
		long minuteOfDay = System.currentTimeMillis()/60000%1440;
		// The +1440 makes the remainder non-negative and ±720 centres it into -720..719; for a
		// target of 12:00 (720) with UTC at 1000: -280 → 1880 → 440 → -280, so local is
		// 1000-280=720.
		long offset = ((hour*60+minute-minuteOfDay)%1440+1440+720)%1440-720;
		TimeZone.setDefault(new SimpleTimeZone((int)(offset*60000), "Test"));
	}

	/** Index of the day daysAgo before today, Monday 0 .. Sunday 6. */
	private static int day(int daysAgo) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, -daysAgo);
		// Maps DAY_OF_WEEK 1..7 (Sunday..Saturday) to Sunday 6, Monday 0; a negative daysAgo gives
		// a future day.
		int[] index = {6, 0, 1, 2, 3, 4, 5}; // Calendar.SUNDAY is 1
		return index[calendar.get(Calendar.DAY_OF_WEEK)-1];
	}

	/** Local time today plus days, at hour:minute and the receiver's 2 s margin. */
	private static long at(int days, int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, days);
		// Calendar has already rolled the date over month or year ends in add(), and set() keeps
		// that date.
		calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), hour, minute, 2);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	private void settings(String start, String end, int... uncheckedDays) {
		SharedPreferences.Editor editor = prefs.edit().putBoolean("check_enable", true)
				.putString("time_start", start).putString("time_end", end);
		for(int day : uncheckedDays)
			editor.putBoolean("check_day_"+day, false);
		editor.commit();
	}

	private long fire() {
		app.sendBroadcast(new Intent(app, SilentSleep_Receiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		// Throws a NullPointerException if the broadcast scheduled no alarm.
		return shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs();
	}

	@Test
	public void mutesInsideTheRangeAndWakesAtItsEnd() {
		clockAt(12, 0);
		settings("11:0", "13:0");
		prefs.edit().putString("list_mode", "list_mode_vibrate").commit();
		// At 12:00 inside 11:00–13:00 the ringer must mute and the next alarm fall at today's end.
		assertEquals(at(0, 13, 0), fire());
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());

		prefs.edit().putString("list_mode", "list_mode_silent").commit();
		fire();
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
	}

	@Test
	public void outsideTheRangeOrOnAnUncheckedDayRingsAgain() {
		clockAt(12, 0);
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		settings("13:0", "14:0");
		// Before the range the ringer must return to normal and the alarm fall at today's start.
		assertEquals(at(0, 13, 0), fire());
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		// With today and tomorrow unchecked, the next start is two days ahead.
		settings("11:0", "13:0", day(0), day(-1));
		assertEquals(at(2, 11, 0), fire());
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
	}

	@Test
	public void overnightMorningCountsAgainstTheDayBefore() {
		clockAt(3, 0);
		// Today is unchecked, yet 3:00 must stay silent until 7:00 because it belongs to the range
		// that began yesterday at 22:00.
		settings("22:0", "7:0", day(0));
		assertEquals(at(0, 7, 0), fire());
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

		prefs.edit().putBoolean("check_day_"+day(0), true).putBoolean("check_day_"+day(1), false).commit();
		// With yesterday unchecked, 3:00 must ring and the next alarm fall at tonight's start.
		assertEquals(at(0, 22, 0), fire());
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
	}

	@Test
	public void disabledLeavesTheRingerAndSetsNoAlarm() {
		clockAt(12, 0);
		settings("11:0", "13:0");
		prefs.edit().putBoolean("check_enable", false).commit();
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		app.sendBroadcast(new Intent(app, SilentSleep_Receiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		// Disabled means that no alarm is scheduled at all.
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
	}
}
