/*
 * A SlidingActivity that hides the action bar's home icon and title, shows the action bar layout,
 * and attaches a left sliding menu built from the slideout layout. On platform versions before
 * Honeycomb it calls finish() and leaves the action bar untouched, because getActionBar is not
 * available there.
 */
package com.calmefen.investment;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivity;

public class InvestmentActionbarActivity extends SlidingActivity {

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			finish();
		} else {
			getActionBar().setDisplayShowHomeEnabled(false);
			getActionBar().setDisplayShowTitleEnabled(false);
		}
		
	  setContentView(R.layout.investment_actionbar);
	  
	  setBehindContentView(R.layout.slideout);
          SlidingMenu menu = new SlidingMenu(this);
          menu.setMode(SlidingMenu.LEFT);
          // Only a swipe from the screen margin drags the menu open.
          menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
	  menu.setFadeDegree(0.35f);
	  menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
          
		menu.setMenu(R.layout.slideout);
          
    }
}
