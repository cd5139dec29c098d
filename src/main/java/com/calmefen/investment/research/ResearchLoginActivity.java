/*
 * Collects the e-mail address, password and PIN for research login, stores them through
 * ResearchLoginController and starts the login. A broadcast receiver registered before the login
 * starts waits for EBUtils.LOGIN_INTENT. On success the activity closes; on failure the stored
 * login info is removed and the form stays open. The receiver field doubles as the marker of
 * whether a registration is live, so it is unregistered on close or destroy only while it is
 * non-null.
 */
package com.calmefen.investment.research;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.calmefen.investment.R;
import com.calmefen.investment.util.EBUtils;

public class ResearchLoginActivity extends SherlockActivity {
	/**
	 * Non-null exactly while a receiver is registered; every unregister sets it back to null, so
	 * no path unregisters it twice.
	 */
	BroadcastReceiver receiver = null;

	@TargetApi(11)
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.researchlogin_main);

		//Set typefaces on labels
        TextView loginText1Label = (TextView) findViewById(R.id.logintext1label);
        // Each label, input and the save button get a typeface by index; the login-text labels 6
        // and 7 and the button use different indexes from the rest.
        loginText1Label.setTypeface(EBUtils.getTypeface(2, this));
        
        TextView loginText2Label = (TextView) findViewById(R.id.logintext2label);
        loginText2Label.setTypeface(EBUtils.getTypeface(2, this));
        
        EditText emailEditText = (EditText) findViewById(R.id.mysite_email_address);
        emailEditText.setTypeface(EBUtils.getTypeface(2,this));
        
        EditText passwordEditText = (EditText) findViewById(R.id.mysite_password);
        passwordEditText.setTypeface(EBUtils.getTypeface(2,this));
        
        EditText pinEditText = (EditText) findViewById(R.id.mysite_pin);
        pinEditText.setTypeface(EBUtils.getTypeface(2,this));

        TextView loginText3Label = (TextView) findViewById(R.id.logintext3label);
        loginText3Label.setTypeface(EBUtils.getTypeface(2, this));
        
        TextView loginText4Label = (TextView) findViewById(R.id.logintext4label);
        loginText4Label.setTypeface(EBUtils.getTypeface(2, this));
        
        TextView loginText5Label = (TextView) findViewById(R.id.logintext5label);
        loginText5Label.setTypeface(EBUtils.getTypeface(2, this));

        TextView loginText6Label = (TextView) findViewById(R.id.logintext6label);
        loginText6Label.setTypeface(EBUtils.getTypeface(3, this));

        TextView loginText7Label = (TextView) findViewById(R.id.logintext7label);
        loginText7Label.setTypeface(EBUtils.getTypeface(2, this));

        Button saveButton = (Button) findViewById(R.id.save_button);
        saveButton.setTypeface(EBUtils.getTypeface(3, this));

        //Get ActionBar
        ActionBar actionBar = getSupportActionBar();
		// Standard navigation with no home or up affordance, so the user leaves through the menu.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayHomeAsUpEnabled(false);        
		actionBar.setDisplayShowHomeEnabled (false);
		
		setTitle(EBUtils.getStringFromResource(R.string.log_in_title));
		
	}
	
	/**
	 * Takes a View so it can act as a click handler, and reads all three fields at click time.
	 */
	public void saveLoginInfo(View v){
		EditText userText = (EditText) findViewById(R.id.mysite_email_address);
		EditText passText = (EditText) findViewById(R.id.mysite_password);
		EditText pinText = (EditText) findViewById(R.id.mysite_pin);
		
		String username = userText.getText().toString();
		String password = passText.getText().toString();
		String pin = pinText.getText().toString();
		
    	// The PIN is passed with the username and the password when they are stored.
    	ResearchLoginController.setUsername(username, pin);
    	ResearchLoginController.setPassword(password,pin);
    	
		// The null check stops a second registration when the user saves again after a failed
		// login.
		if (receiver==null){
			final Activity activity = this;
			receiver = new BroadcastReceiver(){
	
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals(EBUtils.LOGIN_INTENT)){
						if (ResearchLoginController.isLoggedIn()){
							Toast.makeText(activity, EBUtils.getStringFromResource(R.string.login_successful), Toast.LENGTH_SHORT).show();
							// Unregistering and clearing the field before finish means onDestroy
							// finds no receiver to unregister.
							activity.unregisterReceiver(this);
							receiver = null;
							activity.finish();
						}
						else {
							Toast.makeText(activity, EBUtils.getStringFromResource(R.string.login_failed), Toast.LENGTH_SHORT).show();
							// After a failure the receiver stays registered, so the next save
							// reuses it.
							ResearchLoginController.removeLoginInfo();
						}
					}
				}
			};
			IntentFilter filter = new IntentFilter();
			filter.addAction(EBUtils.LOGIN_INTENT);
			// The receiver is registered before login starts, so a result broadcast sent right
			// away is not missed.
			this.registerReceiver(receiver , filter);
		}
		
		ResearchLoginController.login(pin);
	}

	@Override
	protected void onDestroy() {
		// A receiver still registered here saw no successful login.
		if (receiver != null)
			unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.research_login_activity_menu, menu);
        return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Every menu item, the close item or any other, unregisters a live receiver and finishes
		// the activity.
		if (item.getItemId()== R.id.menu_close){
			if (receiver != null)
				this.unregisterReceiver(receiver);
			receiver = null;
			finish();
		}
		else {
			if (receiver != null)
				this.unregisterReceiver(receiver);
			receiver = null;
			finish();
		}
		
		return true;
	}
	
}
