/*
 * Opens a CanvasView's colour picker on a plain activity. The first swatch of the first row must
 * be opaque red, and tapping the second swatch must set the canvas paint to blue and dismiss the
 * dialog.
 */
package com.bririvan.android.imclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;

import com.bririvan.android.imclient.ui.CanvasView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerTest {

	@Test
	public void pickingAColourSetsTheBrushAndCloses() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CanvasView canvas = new CanvasView(activity, null);
		canvas.colorChangeSelected(activity);
		// colorChangeSelected returns nothing, so the picker is found as the latest dialog shown.
		Dialog picker = ShadowDialog.getLatestDialog();
		ViewGroup swatches = (ViewGroup) picker.getWindow().getDecorView().findViewById(android.R.id.content);
		ViewGroup row = (ViewGroup) swatches.getChildAt(0);
		// 0xFFFF0000 is ARGB with full alpha and only red.
		assertEquals(0xFFFF0000, ((ColorDrawable) row.getChildAt(0).getBackground()).getColor());
		row.getChildAt(1).performClick();
		assertEquals(Color.BLUE, canvas.getPaint().getColor());
		assertFalse(picker.isShowing());
	}
}
