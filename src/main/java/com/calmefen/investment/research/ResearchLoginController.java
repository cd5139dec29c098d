/*
 * Keeps one shared research-site login state and runs login and logout through loader 0 of the
 * activity set by initResearchLoginController, which has to be called before the static methods
 * that use the activity. Credentials are stored in a private preferences file through
 * EncryptedSharedPreferences, keyed by a PIN. login(pin) reads them back with that PIN, puts them
 * on the singleton and restarts the loader. onCreateLoader builds a login URL when both
 * credentials are set and a logout URL when either is missing. onLoadFinished copies status,
 * message and session id from the first parsed item and asks the activity to refresh. isLoggedIn
 * adds an inactivity timeout based on lastActivity.
 */
package com.calmefen.investment.research;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.calmefen.investment.Investment;
import com.calmefen.investment.InvestmentActivity;
import com.calmefen.investment.R;
import com.calmefen.investment.util.EBUtils;
import com.calmefen.investment.util.EncryptedSharedPreferences;
import com.calmefen.investment.util.NumbPad;
import com.calmefen.investment.xml.ResearchLoginStatusDataLoader;
import com.calmefen.investment.xml.XMLItem;
import com.calmefen.investment.xml.XMLResearchLoginItem;

import java.util.List;

public class ResearchLoginController implements LoaderManager.LoaderCallbacks<List<List<XMLItem>>> {
	/**
	 * Status codes and server messages for a failed and a successful login; isLoggedIn compares
	 * only the message, never the numeric status.
	 */
	public static final int GCM_RESEARCH_LOGIN_STATUS_FAILURE = 0;
	public static final int GCM_RESEARCH_LOGIN_STATUS_SUCCESS = 2;
	public static final String GCM_RESEARCH_LOGIN_MESSAGE_FAILURE = "mobile_app_login_nok";
	public static final String GCM_RESEARCH_LOGIN_MESSAGE_SUCCESS = "mobile_app_login_ok";
	public static String RESEARCH_PREFS_FILE = "com.calmefen.investment.research_prefs";
	public static String RESEARCH_SALT_KEY ="com.calmefen.investment.research_salt";
	private static final String RESEARCH_USERNAME_KEY = "com.calmefen.investment.research_username";
    private static final String RESEARCH_PASSWORD_KEY = "com.calmefen.investment.research_password";
    /**
     * One instance shared by every static entry point, created lazily by getSingleton.
     */
    private static ResearchLoginController rlcInstance = null;
    private static InvestmentActivity activity;
    private int loginStatus = 0;
    private String username;
	private String password;
	private String sessionId = "";
	/**
	 * Starts as the failure message, so isLoggedIn is false until a load returns the success
	 * message.
	 */
	private String loginMessage = GCM_RESEARCH_LOGIN_MESSAGE_FAILURE;
	/**
	 * Starts at 0, so a check before any login sees an elapsed time equal to the whole epoch clock
	 * in milliseconds and times out unless LOGIN_TIMEOUT is larger.
	 */
	private long lastActivity;
	
	public static ResearchLoginController getInstance() {
		return getSingleton();
	}
	
	/**
	 * The loader is initialised only when the instance is first built and only if an activity is
	 * already set; later logins and logouts rely on restartLoader instead.
	 */
	private static ResearchLoginController getSingleton() {
		if (rlcInstance == null) {
	        rlcInstance = new ResearchLoginController();
	       	if (activity != null) {
	       		activity.getActivityLoaderManager().initLoader(0, null, rlcInstance);
	       	}
	       }
	    return rlcInstance;
	}
	
	
	public static void initResearchLoginController(InvestmentActivity inActivity) {
		activity = inActivity;
	}
	
	/**
	 * -1 is the marker logout sets. The next call only stamps the clock and reports false. Login
	 * stamps the clock, and a passing call refreshes the stamp, so the timeout counts from the
	 * later of the login and the last check.
	 */
	public static boolean isLoggedIn() {
		boolean result = false;
		if (getSingleton().lastActivity == -1) {
			getSingleton().lastActivity = System.currentTimeMillis();
		} else if (getSingleton().checkLastActivityTimeout() == false){
			logout();
		} else {
			getSingleton().lastActivity = System.currentTimeMillis();
			result = getSingleton().loginMessage.equals(GCM_RESEARCH_LOGIN_MESSAGE_SUCCESS);
		}
		return result;
	}
	
	private boolean checkLastActivityTimeout() {
		long currentTime = System.currentTimeMillis();
		// The comparison is strict: with a timeout of 600000 ms, a check exactly 600000 ms after
		// the stamp fails.
		long timeDiff = currentTime - lastActivity;
		return timeDiff < EBUtils.LOGIN_TIMEOUT;
	}
	
	public static void login(String pin) {
		// A missing entry comes back as "", which is non-null, so onCreateLoader still builds a
		// login URL with it.
		String username = getUsername(pin);
		String password = getPassword(pin);
		login(username, password);
	}
	
	public static void login(String username, String password) {
		ResearchLoginController s = getSingleton();
		s.setUsername(username);
		s.setPassword(password);
		// The session counts from this login, so the check its answer triggers is not timed out.
		s.lastActivity = System.currentTimeMillis();
		// restartLoader drops any earlier load and calls onCreateLoader again, so the URL is built
		// from the credentials set just above.
		activity.getActivityLoaderManager().restartLoader(0, null, s);
	}
	
	
	public static void logout() {
		if (activity != null) {
		ResearchLoginController s= getSingleton();
		// With both credentials null, onCreateLoader picks the logout URL on the restart below.
		s.setUsername(null);
		s.setPassword(null);
		getSingleton().lastActivity = -1;
	    activity.getActivityLoaderManager().restartLoader(0,null,s);
	    Investment.getWADispatcher().logResearchLogoutActionForPage("");
		}

	}
	
	
	public static void updateLoginStatus() {
		activity.updateLoginStatus();
		}
	
	public static String getUsername(String pin) {
		// Each accessor builds a new wrapper with the PIN as its password, so reading needs the
		// same PIN that was used for writing.
		SharedPreferences p = activity.getSharedPreferences(RESEARCH_PREFS_FILE, Context.MODE_PRIVATE);
		EncryptedSharedPreferences prefs = new EncryptedSharedPreferences(activity, p);
		prefs.setPassword(pin);
		return prefs.getString(RESEARCH_USERNAME_KEY, "");
	}
	
	public static String getPassword(String pin) {
		SharedPreferences p = activity.getSharedPreferences(RESEARCH_PREFS_FILE, Context.MODE_PRIVATE);
		EncryptedSharedPreferences prefs = new EncryptedSharedPreferences(activity, p);
		prefs.setPassword(pin);
		return prefs.getString(RESEARCH_PASSWORD_KEY, "");
	}
	
	public static void setUsername(String username, String pin) {
		SharedPreferences p = activity.getSharedPreferences(RESEARCH_PREFS_FILE, Context.MODE_PRIVATE);
		EncryptedSharedPreferences prefs = new EncryptedSharedPreferences(activity, p);
		prefs.setPassword(pin);
		prefs.edit().putString(RESEARCH_USERNAME_KEY, username).commit();
	}
	
	public static void setPassword(String password, String pin) {
		SharedPreferences p = activity.getSharedPreferences(RESEARCH_PREFS_FILE, Context.MODE_PRIVATE);
		EncryptedSharedPreferences prefs = new EncryptedSharedPreferences(activity, p);
		prefs.setPassword(pin);
		prefs.edit().putString(RESEARCH_PASSWORD_KEY, password).commit();
	}
	
	public static void removeLoginInfo() {
		// Removes the raw entries, including the salt, without needing the PIN; hasLoginInfo is
		// false afterwards.
		SharedPreferences p = activity.getSharedPreferences(RESEARCH_PREFS_FILE, Context.MODE_PRIVATE);
		p.edit().remove(RESEARCH_USERNAME_KEY).commit();
		p.edit().remove(RESEARCH_PASSWORD_KEY).commit();
		p.edit().remove(RESEARCH_SALT_KEY).commit();
	}
	
	@Override
	public Loader<List<List<XMLItem>>> onCreateLoader(int id, Bundle args) {
		String url;
		if (username != null && password != null) {
			url = EBUtils.getResearchLoginURL(username, password);
    	} else {
    		url = EBUtils.getResearchLogoutURL();
		}
		return new ResearchLoginStatusDataLoader(Investment.getAppContext(), url);
	}

	@Override
	public void onLoadFinished(Loader<List<List<XMLItem>>> loader,
			List<List<XMLItem>> data) {
		// An empty result, or an empty first list, resets to the failed state with no session.
		if (data.size() < 1) {
			setLoginStatus(0);
			loginMessage = GCM_RESEARCH_LOGIN_MESSAGE_FAILURE;
			setSessionId("");	
		} else {
			if (data.get(0).size() < 1) {
				setLoginStatus(0);
				loginMessage = GCM_RESEARCH_LOGIN_MESSAGE_FAILURE;
				setSessionId("");
			} else {
				// Only the first item of the first list is used; a non-numeric status makes
				// parseInt throw before the message and session are set.
				XMLResearchLoginItem d = (XMLResearchLoginItem) data.get(0).get(0);
				setLoginStatus(Integer.parseInt(d.getLoginStatus()));
				loginMessage = d.getLoginMessage();
				setSessionId(d.getSessionID());
			}
		}
		// The activity is told in every case, including failures, so its display follows the new
		// state.
		activity.updateLoginStatus();
		
	}

	@Override
	public void onLoaderReset(Loader<List<List<XMLItem>>> loader) {
		// A reset clears status, session and message but keeps the username and password on the
		// singleton.
		setLoginStatus(0);
		sessionId = "";
		loginMessage = GCM_RESEARCH_LOGIN_MESSAGE_FAILURE;
		activity.updateLoginStatus();
	}
	
	public void setUsername(String u) {
		this.username = u;
	}
	
	public void setPassword(String p) {
		this.password = p;
	}
	 
	public void setSessionId(String s) {
		this.sessionId = s;
	}
	
	public static String getSessionId() {
		return getSingleton().sessionId;
	}
	
	public static boolean hasLoginInfo() {
		// Checks only that the username entry exists, with no PIN or decryption.
		String result = activity.getSharedPreferences(RESEARCH_PREFS_FILE, Context.MODE_PRIVATE).getString(RESEARCH_USERNAME_KEY, null);
		return result != null;
	}
	
	public static void loginWithPinInput() {
		NumbPad np = new NumbPad();
    	np.setTypeface(EBUtils.getTypeface(2, activity));
		// The entered PIN goes straight to login; cancelling does nothing.
		np.show(activity, EBUtils.getStringFromResource(R.string.enter_pin), NumbPad.HIDE_INPUT, new NumbPad.numbPadInterface() {
    		@Override
    		public String numPadInputValue(String result) {
    			login(result);
    			return null;
    		}
    		@Override
    		public String numPadCanceled() {
    			return null;
    		}
    	});
	}

	public int getLoginStatus() {
		return loginStatus;
	}

	public void setLoginStatus(int loginStatus) {
		this.loginStatus = loginStatus;
	}
}
