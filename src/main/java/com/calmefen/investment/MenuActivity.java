/*
 * An activity that only shows the slideout layout; key presses go to the default handling
 * unchanged.
 */
package com.calmefen.investment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

public class MenuActivity extends FragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		setContentView(R.layout.slideout);
		
		
		
		
	}
	

	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) {
		return super.onKeyDown(keycode, e);
	}
}
