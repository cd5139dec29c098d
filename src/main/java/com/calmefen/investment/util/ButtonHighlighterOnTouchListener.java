/*
 * Gives a held button a short fade as touch feedback: touch down runs a 100 ms fade from full to
 * 0.8 opacity, and touch up runs the same fade in reverse.
 */
package com.calmefen.investment.util;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;

public class ButtonHighlighterOnTouchListener implements View.OnTouchListener{

	private final Button button;

	public ButtonHighlighterOnTouchListener(Button button) {
		this.button = button;
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		if ( motionEvent.getAction() == MotionEvent.ACTION_DOWN ) {
			AlphaAnimation aa = new AlphaAnimation(1f, 0.8f);
			aa.setDuration( 100);
			button.startAnimation(aa);
		} else if ( motionEvent.getAction() == MotionEvent.ACTION_UP ) {
			AlphaAnimation aa = new AlphaAnimation(0.8f, 1f);
			aa.setDuration( 100);
			button.startAnimation(aa);
		}
		// Returning false leaves the event unconsumed, so the view's own press and click handling
		// still runs.
		return false;
	}

}
