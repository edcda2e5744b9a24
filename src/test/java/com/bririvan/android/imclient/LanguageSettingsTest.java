/*
 * Picks a language in the Settings language dialog, checks that it is stored in preferences at
 * once, and checks that reopening the dialog shows it selected.
 */
package com.bririvan.android.imclient;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.DialogFragment;
import android.widget.Spinner;

import com.bririvan.android.imclient.ui.Settings;
import com.bririvan.android.imclient.utility.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanguageSettingsTest {

	@Test
	public void theChosenLanguageIsStoredAndSelectedNextTime() {
		Settings settings = Chat.settings();
		DialogFragment dialog = NotificationSettingsTest.option(settings, R.id.language_box);
		Spinner spinner = (Spinner) dialog.getView().findViewById(R.id.spinner);
		// The starting item is "none " with its trailing space.
		assertEquals("none ", spinner.getSelectedItem());
		spinner.setSelection(2);
		// Spinner selection callbacks are posted to the main looper, so the preference is written
		// only once the looper is idled.
		AppDriver.idle();
		assertEquals("French", PreferenceHelper.getInstance(settings).getHostLanguage());
		dialog.dismiss();
		AppDriver.idle();

		dialog = NotificationSettingsTest.option(settings, R.id.language_box);
		assertEquals("French", ((Spinner) dialog.getView().findViewById(R.id.spinner)).getSelectedItem());
	}
}
