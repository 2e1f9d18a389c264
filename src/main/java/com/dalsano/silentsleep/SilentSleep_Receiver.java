/*
 * Applies the quiet-hours schedule to the ringer each time its alarm fires and then re-arms
 * itself. When the enable flag is true it reads the start and end times as "HH:MM", the mode and
 * seven day flags indexed Monday=0, sets the ringer to silent, vibrate or normal, and schedules
 * the next broadcast at the next start or end boundary. Because each run schedules the following
 * one, the chain continues only while the flag stays enabled; the settings activity can restart
 * it.
 */
package com.dalsano.silentsleep;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class SilentSleep_Receiver extends BroadcastReceiver {
	/**
	 * Static so later broadcasts reuse the pending intent built on the first one.
	 */
	private static Intent mIntent;
	private static PendingIntent mSender;

	@Override
	public void onReceive(Context context, Intent intent) {
		if(mIntent==null) {
			mIntent = new Intent(context, SilentSleep_Receiver.class);
			mSender = PendingIntent.getBroadcast(context, 0, mIntent, 0);
		}

		// When disabled, neither the ringer is changed nor a new alarm set, so the chain stops
		// here.
		Boolean enabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SilentSleep.PREF_ENABLE,false);
		if(enabled==true)
			doMute(context);
	}
	
	/**
	 * Works in minutes since midnight with a half-open range; for 22:00 to 06:30 (1320 to 390) the
	 * wrapped branch mutes at 23:00 when today is selected and at 02:00 when yesterday was. Equal
	 * start and end never mute.
	 */
	private boolean checkForMute(String tStart, String tEnd, Boolean[] days) {
		Calendar calendar = Calendar.getInstance();
		int curTime   = (calendar.get(Calendar.HOUR_OF_DAY)*60+calendar.get(Calendar.MINUTE));
		int curDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		int startTime = Integer.valueOf(tStart.split(":")[0]) * 60 + Integer.valueOf(tStart.split(":")[1]);
		int endTime   = Integer.valueOf(tEnd.split(":")[0]) * 60 + Integer.valueOf(tEnd.split(":")[1]);
		curDayOfWeek = (curDayOfWeek+7-Calendar.MONDAY)%7; //we change from sunday=1 saturday=7 to monday=0 sunday=6

		if(startTime<=endTime) {
			if(startTime<=curTime && curTime<endTime && days[curDayOfWeek]==true)
				return true;
		} else {
			// The early-morning part of a wrapped range belongs to the previous day, index
			// (today+6)%7.
			if((startTime<=curTime && days[curDayOfWeek]==true) || (curTime<endTime && days[(curDayOfWeek+6)%7]==true))
				return true;
		}
		return false;
	}
	
	/**
	 * Returns the epoch time of the next start or end boundary; for 22:00 to 06:00 at 23:00 on a
	 * selected Monday it yields 1440+360-1380 = 420 minutes.
	 */
	private long calcNextEvent(String tStart, String tEnd, Boolean[] days) {
		Calendar calendar = Calendar.getInstance();
		int curTime   = (calendar.get(Calendar.HOUR_OF_DAY)*60+calendar.get(Calendar.MINUTE));
		int curDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		int startTime = Integer.valueOf(tStart.split(":")[0]) * 60 + Integer.valueOf(tStart.split(":")[1]);
		int endTime   = Integer.valueOf(tEnd.split(":")[0]) * 60 + Integer.valueOf(tEnd.split(":")[1]);
		curDayOfWeek = (curDayOfWeek+7-Calendar.MONDAY)%7; //we change from sunday=1 saturday=7 to monday=0 sunday=6
		
		int waitMinutes = (startTime + 7*24*60) - curTime; //Default: the start time one week ahead
		if(startTime<=endTime) {
			if(days[curDayOfWeek]==true) {
				if(		 curTime<startTime)
					waitMinutes = startTime-curTime; //Before today's range: wait for the start
				else if (curTime<endTime)
					waitMinutes = endTime-curTime; //Inside today's range: wait for the end
			}
		} else { //we're over midnight
			if(curTime<endTime && days[(curDayOfWeek+6)%7]==true) //Case: inside the range started yesterday, wait for its end
				waitMinutes = endTime-curTime;
			else if (curTime<startTime && days[curDayOfWeek]==true) //Case: before today's start and this day is selected
				waitMinutes = startTime-curTime;
			else if (days[curDayOfWeek]==true)
				waitMinutes = (endTime+(24*60))-curTime; //Case: inside today's range, wait for its end tomorrow
		}
		// No branch matched, so this searches the next six days for a selected one: for 08:00 to
		// 17:00 at 18:00 Monday with Wednesday next selected, 480+2880-1080 = 2280 minutes. With
		// no other day it keeps the week-ahead start.
		if (waitMinutes==(startTime + 7*24*60) - curTime) {
			for(int i=1;i<7;i++) {
				if(days[(curDayOfWeek+i)%7]==true) {
					waitMinutes = (startTime)+(i*24*60) - curTime;
					break;
				}
			}
		}

		// Align to the start of the minute and add a 2 second margin
		long millisIntoMinute = System.currentTimeMillis() % (60*1000);
		// Firing just after the minute boundary means the next run reads the target minute itself;
		// 60L keeps the product in long arithmetic.
		return System.currentTimeMillis()+waitMinutes*60L*1000-millisIntoMinute+2000;
	}
	
	private void doMute(Context context) {
		AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// With both defaults at "00:00" start equals end, so nothing is muted; any mode other than
		// "list_mode_vibrate" selects silent.
		String timeStart = sp.getString(SilentSleep.PREF_TIME_START, "00:00");
		String timeEnd   = sp.getString(SilentSleep.PREF_TIME_END  , "00:00");
		String silentMode= sp.getString(SilentSleep.PREF_LIST_MODE , "mode_silent");
		Boolean [] days  = {sp.getBoolean(SilentSleep.PREF_DAY0, true)
				,                    sp.getBoolean(SilentSleep.PREF_DAY1, true)
				,                    sp.getBoolean(SilentSleep.PREF_DAY2, true)
				,                    sp.getBoolean(SilentSleep.PREF_DAY3, true)
				,                    sp.getBoolean(SilentSleep.PREF_DAY4, true)
				,                    sp.getBoolean(SilentSleep.PREF_DAY5, true)
				,                    sp.getBoolean(SilentSleep.PREF_DAY6, true)};
		if(checkForMute(timeStart, timeEnd, days)==true) {
			if(silentMode.contentEquals("list_mode_vibrate")==true)
				am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
			else
				am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		} else
			am.setRingerMode(AudioManager.RINGER_MODE_NORMAL); //Always unmute
		// Re-arms after every enabled run, whatever the ringer decision was.
		setAlarm(context, calcNextEvent(timeStart, timeEnd, days));
	}
	
	private void setAlarm(Context context, long nextFireTime) {
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    	am.set(AlarmManager.RTC_WAKEUP, nextFireTime, mSender);
	}
}
