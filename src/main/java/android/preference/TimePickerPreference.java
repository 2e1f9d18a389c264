package android.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

/**
 * Preference whose dialog holds a TimePicker. OK stores the picked time as "H:M" under its key;
 * getHour() and getMinute() give -1 while no time is stored.
 */
public class TimePickerPreference extends DialogPreference {
	/** Shows the picker in 24h view; SilentSleep sets it from its "check_24h" preference. */
	public static boolean mode_24h;
	private TimePicker mPicker;

	public TimePickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateDialogView() {
		mPicker = new TimePicker(getContext());
		mPicker.setIs24HourView(mode_24h);
		if(getHour()>=0) {
			mPicker.setCurrentHour(getHour());
			mPicker.setCurrentMinute(getMinute());
		}
		return mPicker;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if(positiveResult==true) {
			String value = mPicker.getCurrentHour()+":"+mPicker.getCurrentMinute();
			if(callChangeListener(value)==true)
				persistString(value);
		}
	}

	public int getHour() {
		return getPart(0);
	}

	public int getMinute() {
		return getPart(1);
	}

	private int getPart(int index) {
		String value = getPersistedString(null);
		return (value==null)?-1:Integer.valueOf(value.split(":")[index]);
	}
}
