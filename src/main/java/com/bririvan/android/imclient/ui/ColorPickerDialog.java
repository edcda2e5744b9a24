/*
 * Builds a horizontal row of square colour swatches, with the initial colour first and then the
 * fixed palette, skipping any entry equal to it. Tapping a swatch calls the listener once with
 * that colour and dismisses the dialog. The listener and initial colour are fixed at construction
 * and read only when onCreate builds the row.
 */
package com.bririvan.android.imclient.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A dialog offering a row of colours, the given one first; a pick reports the colour to the
 * listener and closes the dialog.
 */
public class ColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	/**
	 * Palette in display order after the initial colour; an initial colour equal to one of these
	 * is shown once, in first place.
	 */
	private static final int[] COLORS = { 0xFFFF0000, Color.BLUE, 0xFF00A000, Color.BLACK,
			0xFFFF8C00, 0xFF8000C0 };

	private final OnColorChangedListener mListener;
	private final int mInitialColor;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
		super(context);
		mListener = listener;
		mInitialColor = initialColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Pick a colour");
		LinearLayout row = new LinearLayout(getContext());
		// Swatch side is 48 dp converted to pixels: at density 2.0 that is 96 px, and the cast
		// drops any fraction.
		int size = (int) (48 * getContext().getResources().getDisplayMetrics().density);
		addSwatch(row, mInitialColor, size);
		for (int color : COLORS) {
			if (color != mInitialColor)
				addSwatch(row, color, size);
		}
		setContentView(row);
	}

	private void addSwatch(ViewGroup row, final int color, int size) {
		View swatch = new View(getContext());
		swatch.setBackgroundColor(color);
		swatch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.colorChanged(color);
				dismiss();
			}
		});
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
		// These margins are raw pixels and are not scaled by density.
		lp.setMargins(4, 4, 4, 4);
		row.addView(swatch, lp);
	}
}
