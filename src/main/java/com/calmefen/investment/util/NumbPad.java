package com.calmefen.investment.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A dialog with a numeric key pad for entering a PIN. The digits typed so far are shown above the
 * keys, as dots when HIDE_INPUT is given. OK hands the input to
 * {@link numbPadInterface#numPadInputValue(String)}; Cancel or the back key call
 * {@link numbPadInterface#numPadCanceled()}.
 */
public class NumbPad {

	/** Flag for show: display a dot for each digit instead of the digit. */
	public static final int HIDE_INPUT = 1;

	private static final String CLEAR_KEY = "C";
	private static final String DELETE_KEY = "\u2190";
	private static final String[][] KEYS = {
			{ "1", "2", "3" },
			{ "4", "5", "6" },
			{ "7", "8", "9" },
			{ CLEAR_KEY, "0", DELETE_KEY } };

	/**
	 * Receives the result of the pad.
	 */
	public interface numbPadInterface {
		String numPadInputValue(String result);

		String numPadCanceled();
	}

	private final StringBuilder input = new StringBuilder();
	private Typeface typeface;
	private TextView display;
	private boolean hideInput;

	/**
	 * Sets the typeface of the input line and the keys.
	 */
	public void setTypeface(Typeface typeface) {
		this.typeface = typeface;
	}

	/**
	 * Shows the pad in a dialog with prompt as its title.
	 *
	 * @param flags {@link #HIDE_INPUT} or 0
	 */
	public void show(Activity activity, String prompt, int flags, final numbPadInterface callback) {
		input.setLength(0);
		hideInput = (flags & HIDE_INPUT) != 0;

		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
				activity.getResources().getDisplayMetrics());
		LinearLayout pad = new LinearLayout(activity);
		pad.setOrientation(LinearLayout.VERTICAL);
		pad.setPadding(padding, padding, padding, padding);

		display = new TextView(activity);
		display.setGravity(Gravity.CENTER);
		display.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
		display.setPadding(padding, padding, padding, padding);
		if (typeface != null) {
			display.setTypeface(typeface);
		}
		pad.addView(display, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		View.OnClickListener keyListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onKey(((Button) v).getText().toString());
			}
		};
		for (String[] keyRow : KEYS) {
			LinearLayout row = new LinearLayout(activity);
			row.setOrientation(LinearLayout.HORIZONTAL);
			for (String key : keyRow) {
				Button button = new Button(activity);
				button.setText(key);
				button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
				if (typeface != null) {
					button.setTypeface(typeface);
				}
				button.setOnClickListener(keyListener);
				row.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
			}
			pad.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		updateDisplay();

		new AlertDialog.Builder(activity)
				.setTitle(prompt)
				.setView(pad)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.numPadInputValue(input.toString());
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.numPadCanceled();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						callback.numPadCanceled();
					}
				})
				.show();
	}

	private void onKey(String key) {
		if (CLEAR_KEY.equals(key)) {
			input.setLength(0);
		} else if (DELETE_KEY.equals(key)) {
			if (input.length() > 0) {
				input.setLength(input.length() - 1);
			}
		} else {
			input.append(key);
		}
		updateDisplay();
	}

	private void updateDisplay() {
		if (hideInput) {
			StringBuilder dots = new StringBuilder();
			for (int i = 0; i < input.length(); i++) {
				dots.append('\u2022');
			}
			display.setText(dots.toString());
		} else {
			display.setText(input.toString());
		}
	}
}
