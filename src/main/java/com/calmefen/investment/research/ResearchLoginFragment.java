/*
 * Screen where the user enters a username, password and PIN for the research site, stores the
 * credentials encrypted under that PIN and starts a login. When credentials are already stored, a
 * PIN pad asks for the PIN and fills the fields with the decrypted values. While the fragment is
 * resumed, a receiver waits for the login broadcast and asks ResearchLoginController for the
 * result. On success it shows a toast, removes the fragment and pops the back stack. On failure it
 * shows a toast and deletes the stored credentials.
 */
package com.calmefen.investment.research;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.calmefen.investment.Investment;
import com.calmefen.investment.R;
import com.calmefen.investment.extensions.ViewGroupEx;
import com.calmefen.investment.util.EBUtils;
import com.calmefen.investment.util.NumbPad;

public class ResearchLoginFragment extends Fragment {
	
	/**
	 * Set at the end of onCreateView; saveLoginInfo looks its fields up here, so it depends on the
	 * view having been created.
	 */
	private ViewGroup layout;
	/**
	 * Built on the first resume and reused later; registered in onResume and unregistered in
	 * onPause.
	 */
	private BroadcastReceiver receiver = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.researchlogin_main, container, false);
		// Every child of the login content gets typeface 2 first; the label and the button below
		// are then switched to typeface 3.
		setTextTypeFace(EBUtils.getTypeface(2, getActivity()), layout);
		((TextView)layout.findViewById(R.id.logintext6label)).setTypeface(EBUtils.getTypeface(3, getActivity()));
		final Button b = (Button) layout.findViewById(R.id.save_button);
		b.setTypeface(EBUtils.getTypeface(3, getActivity()));
		final EditText usernameField = (EditText) layout.findViewById(R.id.mysite_email_address);
		final EditText passwordField = (EditText) layout.findViewById(R.id.mysite_password);
		final EditText pinField = (EditText) layout.findViewById(R.id.mysite_pin);
		final ResearchLoginFragment fragment = this;
		b.setOnClickListener(new View.OnClickListener() {
			@Override 
			public void onClick(View view) {
				fragment.saveLoginInfo();
			}
		});
		ActionBar ab = Investment.getActivity().getSupportActionBar();
		ab.setTitle(EBUtils.getStringFromResource(R.string.log_in_title));
		// If credentials are stored, ask for the PIN and prefill all three fields with the
		// decrypted values. A view restored from saved state keeps the fields it had.
		if (savedInstanceState == null && ResearchLoginController.hasLoginInfo()) {
			NumbPad np = new NumbPad();
			np.setTypeface(EBUtils.getTypeface(2, getActivity()));
			np.show(getActivity(), EBUtils.getStringFromResource(R.string.enter_pin), NumbPad.HIDE_INPUT, new NumbPad.numbPadInterface() {
				@Override
				public String numPadInputValue(String result) {
					String username = ResearchLoginController.getUsername(result);
					String password = ResearchLoginController.getPassword(result);
					usernameField.getText().clear();
					usernameField.getText().append(username);
					passwordField.getText().clear();
					passwordField.getText().append(password);
					pinField.getText().clear();
					pinField.getText().append(result);
		    		return null;
		    	}
		    	@Override
		    	public String numPadCanceled() {
		    		return null;
		    	}
		    });
		}
		this.layout = layout;
		Investment.getWADispatcher().logViewOfResearchSettings();
		return layout;
	}
	
	public void saveLoginInfo() {
		EditText userText = (EditText) layout.findViewById(R.id.mysite_email_address);
		EditText passText = (EditText) layout.findViewById(R.id.mysite_password);
		EditText pinText = (EditText) layout.findViewById(R.id.mysite_pin);
		String username = userText.getText().toString();
		String password = passText.getText().toString();
		String pin = pinText.getText().toString();
		// The toast only says a check has started; the result arrives later through the login
		// broadcast.
		Toast.makeText(getActivity(), EBUtils.getStringFromResource(R.string.login_being_checked), Toast.LENGTH_SHORT).show();
		// Both credentials have to be written before login(pin), which reads them back with the
		// same PIN.
		ResearchLoginController.setUsername(username, pin);
		ResearchLoginController.setPassword(password, pin);
		ResearchLoginController.login(pin);
		Investment.getWADispatcher().logChangeOfResearchLoginInfo();
	}
	
	@Override
	public void onResume() {
		IntentFilter intf = new IntentFilter();
		intf.addAction(EBUtils.LOGIN_INTENT);
		final Activity activity = getActivity();
		if (receiver == null) {
			final ResearchLoginFragment fragment = this;
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context c, Intent i) {
					if (i.getAction().equals(EBUtils.LOGIN_INTENT)) {
						// isLoggedIn also updates the inactivity stamp and may log out a timed-out
						// session, so it is called once per broadcast.
						if (ResearchLoginController.isLoggedIn()) {
							Investment.getWADispatcher().logResearchLoginActionForPage("");
							// Toasts are posted to the main looper's handler instead of being
							// shown directly.
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(activity, EBUtils.getStringFromResource(R.string.login_successful), Toast.LENGTH_SHORT).show();	
								}
							});
							// The fragment removes itself and pops the back stack, returning to
							// the screen it was opened from.
							FragmentManager fm = getActivity().getSupportFragmentManager();
							FragmentTransaction trans = fm.beginTransaction();
							trans.remove(fragment);
							trans.commit();
							fm.popBackStack();
						} else {
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(activity, EBUtils.getStringFromResource(R.string.login_failed), Toast.LENGTH_SHORT).show();
								}
							});
							// After a failed check, the username, password and salt are all
							// removed, so the next visit shows no PIN prompt.
							ResearchLoginController.removeLoginInfo();
						}
					}
				}
			};
		}
		// Registered on each resume so that the onPause unregister always has a matching
		// registration.
		getActivity().registerReceiver(receiver, intf);
		super.onResume();
	}
	
	@Override
	public void onPause() {
		getActivity().unregisterReceiver(receiver);
		super.onPause();
	}
	
	private void setTextTypeFace(Typeface typeFace, ViewGroup parent) {
		for (TextView view : ViewGroupEx.<TextView>children((ViewGroup) parent.findViewById(R.id.login_content))){
		     view.setTypeface(typeFace);
		}
	}


}
