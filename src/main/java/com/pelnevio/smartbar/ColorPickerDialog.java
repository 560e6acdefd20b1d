/*
 * When the dialog is created, it builds one horizontal row of text-view swatches, one per COLORS
 * entry. Each swatch is tagged with its colour value. A tap passes that tag to the listener given
 * at construction and then closes the dialog. The initial colour is marked only when it equals a
 * listed value exactly.
 */
package com.pelnevio.smartbar;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Offers a row of colour swatches, marks the initial colour and reports the chosen one.
 */
public class ColorPickerDialog extends Dialog implements View.OnClickListener {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	static final int[] COLORS = { Color.BLACK, Color.DKGRAY, Color.GRAY, Color.WHITE, Color.RED,
		Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA };

	private OnColorChangedListener mListener;
	private int mInitialColor;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
		super(context);
		mListener = listener;
		mInitialColor = initialColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout ln = new LinearLayout(getContext());
		for (int color : COLORS) {
			TextView swatch = new TextView(getContext());
			swatch.setBackgroundColor(color);
			swatch.setTag(color);
			// The asterisk marks the swatch matching the initial colour; every other swatch gets a
			// blank.
			swatch.setText(color == mInitialColor ? "*" : " ");
			// White, yellow and cyan get black text and the rest get white, so the asterisk stays
			// readable.
			swatch.setTextColor(color == Color.WHITE || color == Color.YELLOW || color == Color.CYAN ? Color.BLACK : Color.WHITE);
			swatch.setPadding(12, 12, 12, 12);
			swatch.setOnClickListener(this);
			ln.addView(swatch);
		}
		setContentView(ln);
	}

	public void onClick(View v) {
		// The tag holds the boxed int set in onCreate, so unboxing returns the colour; a null
		// listener here would throw.
		mListener.colorChanged((Integer) v.getTag());
		dismiss();
	}
}
