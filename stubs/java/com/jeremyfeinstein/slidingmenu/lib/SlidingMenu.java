/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu), which no package registry
 * serves. Written from the app's calls only: a menu view held beside the content, shown and hidden
 * on toggle/showMenu/showContent (no slide animation), a shadow and a fade on the content while the
 * menu is open, and the open, close and closed listeners.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class SlidingMenu extends FrameLayout {

	public static final int SLIDING_WINDOW = 0;
	public static final int SLIDING_CONTENT = 1;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int LEFT = 0;

	public interface OnOpenListener {
		void onOpen();
	}

	public interface OnCloseListener {
		void onClose();
	}

	public interface OnClosedListener {
		void onClosed();
	}

	private final FrameLayout content;
	private final LinearLayout behind;
	private final FrameLayout menuFrame;
	private final View shadow;
	private View menu;
	private int mode = LEFT;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private int behindWidth = LayoutParams.MATCH_PARENT;
	private int behindOffset;
	private float fadeDegree;
	private boolean fadeEnabled;
	private float touchDownX;
	private OnOpenListener openListener;
	private OnCloseListener closeListener;
	private OnClosedListener closedListener;

	public SlidingMenu(Activity activity) {
		super(activity);
		content = new FrameLayout(activity);
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		behind = new LinearLayout(activity);
		menuFrame = new FrameLayout(activity);
		shadow = new View(activity);
		behind.addView(menuFrame, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		behind.addView(shadow, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT));
		behind.setVisibility(View.GONE);
		addView(behind, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Moves the activity's views (the whole window's, or only the content view's) into this menu's
	 * content and puts the menu in their place.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup parent = slideStyle == SLIDING_WINDOW ? (ViewGroup) activity.getWindow().getDecorView()
				: (ViewGroup) activity.findViewById(android.R.id.content);
		while (parent.getChildCount() > 0) {
			View child = parent.getChildAt(0);
			parent.removeViewAt(0);
			content.addView(child);
		}
		parent.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutRes) {
		menuFrame.removeAllViews();
		menu = LayoutInflater.from(getContext()).inflate(layoutRes, menuFrame, false);
		menuFrame.addView(menu);
	}

	public View getMenu() {
		return menu;
	}

	public View getContent() {
		return content;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setTouchModeAbove(int touchMode) {
		touchModeAbove = touchMode;
	}

	public void setShadowDrawable(int drawableRes) {
		shadow.setBackgroundResource(drawableRes);
	}

	public void setShadowWidthRes(int dimenRes) {
		shadow.getLayoutParams().width = getResources().getDimensionPixelSize(dimenRes);
		shadow.requestLayout();
	}

	/** The width of content that stays visible beside the open menu. */
	public void setBehindOffset(int px) {
		behindOffset = px;
		behindWidth = LayoutParams.MATCH_PARENT;
		requestLayout();
	}

	public void setBehindWidth(int px) {
		behindWidth = px;
		requestLayout();
	}

	public void setFadeDegree(float degree) {
		fadeDegree = degree;
	}

	public void setFadeEnabled(boolean enabled) {
		fadeEnabled = enabled;
	}

	public void setOnOpenListener(OnOpenListener listener) {
		openListener = listener;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		closeListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		closedListener = listener;
	}

	public boolean isMenuShowing() {
		return behind.getVisibility() == View.VISIBLE;
	}

	public void toggle() {
		if (isMenuShowing()) {
			showContent();
		} else {
			showMenu();
		}
	}

	public void showMenu() {
		if (isMenuShowing()) {
			return;
		}
		if (openListener != null) {
			openListener.onOpen();
		}
		behind.setVisibility(View.VISIBLE);
		behind.bringToFront();
		content.setAlpha(fadeEnabled ? 1f - fadeDegree : 1f);
	}

	public void showContent() {
		if (!isMenuShowing()) {
			return;
		}
		if (closeListener != null) {
			closeListener.onClose();
		}
		behind.setVisibility(View.GONE);
		content.setAlpha(1f);
		if (closedListener != null) {
			closedListener.onClosed();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		behind.getLayoutParams().width = behindWidth == LayoutParams.MATCH_PARENT
				? Math.max(0, width - behindOffset) : behindWidth;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * A swipe towards the menu side opens it, from anywhere in full-screen mode or from the left
	 * edge in margin mode; a swipe back closes it.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		float edge = 20 * getResources().getDisplayMetrics().density;
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			touchDownX = event.getX();
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && mode == LEFT) {
			float dx = event.getX() - touchDownX;
			boolean fromEdge = touchModeAbove == TOUCHMODE_FULLSCREEN || touchDownX < edge;
			if (!isMenuShowing() && fromEdge && dx > 3 * edge) {
				showMenu();
				return true;
			}
			if (isMenuShowing() && dx < -3 * edge) {
				showContent();
				return true;
			}
		}
		return false;
	}
}
