package com.calmefen.investment.util;

import android.view.animation.Animation;

/**
 * Animation listener that ignores every event, so subclasses override only the callbacks they
 * need (usually onAnimationEnd).
 */
public abstract class BaseAnimationListener implements Animation.AnimationListener {

	@Override
	public void onAnimationStart(Animation animation) {
		// nothing to do by default
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// nothing to do by default
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		// nothing to do by default
	}
}
