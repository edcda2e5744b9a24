/*
 * Clicking the Info view in Settings must show a dialog whose WebView loads Help.html from the app
 * assets, and that asset must exist and contain a body tag.
 */
package com.bririvan.android.imclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;

import com.bririvan.android.imclient.ui.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	@Test
	public void theInfoIconShowsTheHelpPage() throws Exception {
		Settings settings = Chat.settings();
		settings.findViewById(R.id.Info).performClick();
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		WebView page = (WebView) help.findViewById(R.id.help_view);
		// The shadow only records the URL that was asked for, so the asset itself is opened and
		// read below to prove the page is there.
		assertEquals("file:///android_asset/Help.html", shadowOf(page).getLastLoadedUrl());
		try (InputStream in = settings.getAssets().open("Help.html")) {
			assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<body>"));
		}
	}
}
