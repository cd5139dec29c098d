/*
 * Lets the user choose a start screen key, which is saved through PreferencesIO. The constructor
 * fills the static settingsMap with screen keys for the build variant. The spinner's position
 * indexes that array, and onItemSelected stores the chosen key, logging a change only once a key
 * is already held. A general/login toggle group in the layout is detached on creation; choosing
 * login would return the toggle to general and open the login fragment.
 */
package com.calmefen.investment.info;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.calmefen.investment.Investment;
import com.calmefen.investment.InvestmentFragment;
import com.calmefen.investment.R;
import com.calmefen.investment.io.PreferencesIO;
import com.calmefen.investment.util.EBUtils;

import kotlin.collections.ArraysKt;

public class SettingsFragment extends InvestmentFragment implements AdapterView.OnItemSelectedListener 
{

	protected String selection;
	protected String title;
	protected String tID;
	protected String startScreen;
	
	/**
	 * Checks only the toggle button whose ID matches checkedId and unchecks the rest; every child
	 * of the group must be a ToggleButton, or the cast fails.
	 */
	private static final RadioGroup.OnCheckedChangeListener ToggleListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(final RadioGroup group, final int checkedId) {
			for (int i = 0; i < group.getChildCount(); i++) {
				final ToggleButton view = (ToggleButton) group.getChildAt(i);
				view.setChecked(view.getId() == checkedId);
			}
		}
	};
	
	/**
	 * Static, and rebuilt on every constructor call. Entry order must match the spinner's string
	 * array, since spinner positions index it directly. The AT variant has ten entries with
	 * fixed_income at 5, which shifts each later key by one.
	 */
	public static String[] settingsMap;
	
	public SettingsFragment() {
		
		if (EBUtils.isBuildVersionAT()) {
			
			settingsMap = new String[10];
			settingsMap[0] = "markets";
			settingsMap[1] = "indices_and_stocks";
			settingsMap[2] = "currencies";
			settingsMap[3] = "commodities";
			settingsMap[4] = "money_market";
			settingsMap[5] = "fixed_income";
			settingsMap[6] = "watchlist";
			settingsMap[7] = "products";
			settingsMap[8] = "research";
			settingsMap[9] = "know_how";
			
		} else {
			
			settingsMap = new String[9];
			settingsMap[0] = "markets";
			settingsMap[1] = "indices_and_stocks";
			settingsMap[2] = "currencies";
			settingsMap[3] = "commodities";
			settingsMap[4] = "money_market";
			settingsMap[5] = "watchlist";
			settingsMap[6] = "products";
			settingsMap[7] = "research";
			settingsMap[8] = "know_how";
			
		}
	
	}
	
	/**
	 * Create view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	
		layout = (ViewGroup) inflater.inflate(R.layout.settings_layout, container, false);
		
		// Setup home screen spinner
		Spinner spinner = (Spinner) layout.findViewById(R.id.settings_homespinner);
		// Create an ArrayAdapter using the string array and the spinner item layout
		ArrayAdapter<CharSequence> adapter;
		
		if (EBUtils.isBuildVersionAT()) {
			adapter = ArrayAdapter.createFromResource(getActivity(),
	                R.array.settings_home_array, R.layout.weathermap_spinner_item);
		} else {
			adapter = ArrayAdapter.createFromResource(getActivity(),
	                R.array.settings_home_array_cz, R.layout.weathermap_spinner_item);
		}
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(R.layout.weathermap_spinner_item);
		
		// Apply the adapter to the spinner
		spinner.setAdapter(adapter);
		
		// The saved key's position becomes the initial spinner selection; an unknown or unsaved
		// key, for which indexOf returns -1, falls back to position 0, markets.
		int pos = ArraysKt.indexOf(settingsMap, PreferencesIO.getStartScreenName(Investment.getActivity()));
		if (pos == -1) {
			pos = 0;
		}
		
		spinner.setSelection(pos);
		
		spinner.setOnItemSelectedListener(this);

		RadioGroup rg = (RadioGroup)layout.findViewById(R.id.settings_toggle_group);
		ViewGroup parent = (ViewGroup) rg.getParent();
		// Removing the toggle group leaves only the general settings visible.
		parent.removeView(rg);
		
		// Set defaults
		selection = "general";
		title = EBUtils.getStringFromResource(R.string.settings_general);

		
		// Apply the selection
		reloadInfoView();
		
		Investment.getWADispatcher().logViewOfGeneralSettings();
		
		return layout;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setID(String id) {
		this.tID = id;
	}

	/**
	 * Handle item selection.
	 * 
	 * @param button the toggled button
	 */
	@Override
	public void onToggle(android.view.View button) {
		RadioGroup genGroup = (RadioGroup) button.getParent();
		genGroup.check(button.getId());
		
		RadioGroup rg1 = (RadioGroup) layout.findViewById(R.id.settings_toggle_group);
		
		if (rg1.getCheckedRadioButtonId() != -1) {
			int id = rg1.getCheckedRadioButtonId();
			View radioButton = rg1.findViewById(id);
			int radioId = rg1.indexOfChild(radioButton);
			
			if (radioId == 0) {	// General
				selection = "general";
				title = EBUtils.getStringFromResource(R.string.settings_general);
			} else if (radioId == 1) {	// Login
				selection = "login";
				title = EBUtils.getStringFromResource(R.string.settings_login);
			} 
			// An index other than 0 or 1 keeps the previous selection and still reloads.
			reloadInfoView();
		}
	}

	private void reloadInfoView() {
		// Login has no page of its own: the toggle goes back to general and the login fragment
		// starts, and the action bar title is left unchanged.
		if (selection.equals("login")) {
			RadioGroup rg1 = (RadioGroup)layout.findViewById(R.id.settings_toggle_group);
			rg1.check(R.id.settings_general);
			selection = "general";
			title = EBUtils.getStringFromResource(R.string.settings_general);
			Investment.getActivity().startLoginFragment();
		} else {
			getSherlockActivity().getSupportActionBar().setTitle(title);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// Home selection has changed
		if (pos < settingsMap.length) {
			// Acts only when the key differs from the stored one. While startScreen is null, as on
			// the first callback after the view is built, the key is saved without logging a home
			// screen change.
			if (startScreen == null || !startScreen.equals(settingsMap[pos])) {
				if (startScreen != null) {
					Investment.getWADispatcher().logChangeHomeScreenAction(settingsMap[pos]);
				}
				if (pos < settingsMap.length) {
					startScreen = settingsMap[pos];
				}
				saveStartScreenOption();
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Nothing was selected
		startScreen = "";
		// An empty key is saved; if it is read back unchanged, onCreateView finds no match and
		// shows the first entry.
		saveStartScreenOption();
	}

	private void saveStartScreenOption() {
		PreferencesIO.saveStartScreenName(Investment.getActivity(), startScreen);
	}

}
