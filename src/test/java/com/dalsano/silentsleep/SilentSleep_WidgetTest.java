/*
 * Robolectric test that taps the SilentSleep_Widget button and checks that the tap flips the
 * "check_enable" preference in the default shared preferences. It also checks that every widget
 * instance is redrawn with the matching On or Off text, not only the one that was tapped.
 */
package com.dalsano.silentsleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class SilentSleep_WidgetTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

	private CharSequence text(int widget) {
		return ((TextView)widgets.getViewFor(widget).findViewById(R.id.text)).getText();
	}

	@Test
	public void tapFlipsEnableAndRedrawsEveryInstance() {
		// Two instances start from the "on" layout, so each should read "On".
		int[] ids = widgets.createWidgets(SilentSleep_Widget.class, R.layout.silentsleep_widget_on, 2);
		assertEquals("On", text(ids[1]));

		widgets.getViewFor(ids[0]).findViewById(R.id.WidgetSwitchButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The default of true means that an unset key would also fail this check, so only a stored
		// false passes.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("check_enable", true));
		assertEquals("Off", text(ids[0]));
		assertEquals("Off", text(ids[1]));

		// A tap on the other instance flips the preference back, and the first instance must be
		// redrawn as well.
		widgets.getViewFor(ids[1]).findViewById(R.id.WidgetSwitchButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("On", text(ids[0]));
	}
}
