/*
 * The base fragment for the investment screens, with an options menu, an optional listener and a
 * remembered action bar title. It relies on Investment.getActivity() being set, both when the
 * options menu is built and whenever a title is shown. The title is applied at once and again in
 * onResume, so returning to the fragment shows its title again.
 */
package com.calmefen.investment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;

public class InvestmentFragment extends SherlockFragment implements ReloadableFragment  {

	protected ViewGroup layout;
	protected InvestmentFragmentListener listener;
	protected String actionBarTitle = null;
	
	public void setListener(InvestmentFragmentListener listener){
		this.listener = listener;	
	}
	
	public void onClick(View v) {}
	
	public void onToggle(View view) {}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so that onCreateOptionsMenu is called, which refreshes the activity's login
		// icons.
		setHasOptionsMenu(true);
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		super.onCreateOptionsMenu(menu, inflater);
		Investment.getActivity().updateCurrentLoginIcons();
    }
	
	/**
	 * Subclasses override this to refresh their data.
	 */
	@Override
	public void reloadFragment() {
        //Do nothing by default
    }
    
    public void setActionBarTitle(String title) {
    	actionBarTitle = title;
    	Investment.getActivity().getSupportActionBar().setTitle(title);
    }
    
    @Override
    public void onResume () {
    	if (actionBarTitle != null) {
    		Investment.getActivity().getSupportActionBar().setTitle(actionBarTitle);
    	}
    	super.onResume();
    }

}
