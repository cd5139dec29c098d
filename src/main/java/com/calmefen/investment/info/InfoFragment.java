/*
 * Shows the info screen, where a toggle group chooses between a general info page, a legal notice
 * page and a contact email. Each choice sets selection and title. reloadInfoView logs the choice,
 * then either loads the matching HTML file into the WebView and sets the action bar title, or, for
 * email, switches back to the info page and opens a mail composer.
 */
package com.calmefen.investment.info;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RadioGroup;

import com.calmefen.investment.Investment;
import com.calmefen.investment.InvestmentFragment;
import com.calmefen.investment.R;
import com.calmefen.investment.extensions.FragmentEx;
import com.calmefen.investment.extensions.ViewGroupEx;
import com.calmefen.investment.util.EBUtils;

public class InfoFragment extends InvestmentFragment {

	protected String selection;
	protected String title;
	protected String tID;
	protected WebView infoView;
	
	/**
	 * Create view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		layout = (ViewGroup) inflater.inflate(R.layout.info_detail, container, false);
		
		RadioGroup radioGroup = (RadioGroup) layout.findViewById(R.id.info_toggle_group);
		radioGroup.setOnCheckedChangeListener(ViewGroupEx.getRadioGroupToggleListener());
		
		// Must be assigned before reloadInfoView runs below, because loading the default info page
		// uses it.
		infoView = (WebView) layout.findViewById(R.id.info_view);
		
		// Set defaults
		selection = "info";
		title = EBUtils.getStringFromResource(R.string.info_general);

		// Load the selected content
		reloadInfoView();
		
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
		
		RadioGroup rg1 = (RadioGroup) layout.findViewById(R.id.info_toggle_group);
		
		// -1 means no button in the group is checked, so nothing reloads. Buttons are mapped by
		// their position in the group, and any index beyond 2 falls back to info.
		if (rg1.getCheckedRadioButtonId() != -1) {
			int id = rg1.getCheckedRadioButtonId();
			View radioButton = rg1.findViewById(id);
			int radioId = rg1.indexOfChild(radioButton);
			
			if (radioId == 0) {	// Info
				selection = "info";
				title = EBUtils.getStringFromResource(R.string.info_general);
			} else if (radioId == 1) {	// Impressum
				selection = "impressum";
				title = EBUtils.getStringFromResource(R.string.info_impressum);
			} else if (radioId == 2) {	// Email
				selection = "email";
				title = EBUtils.getStringFromResource(R.string.info_contact);
			} else {
				selection = "info";
				title = EBUtils.getStringFromResource(R.string.info_general);
			}
			reloadInfoView();
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void reloadInfoView() {
		if (selection.equals("email")) {
			Investment.getWADispatcher().logSendOfContactEmail();
		} else if (selection.equals("info")) {
			Investment.getWADispatcher().logViewOfInfo();
		} else if (selection.equals("impressum")) {
			Investment.getWADispatcher().logViewOfImpressum();
		}
		
		// Email is a one-shot action. The toggle returns to general, selection becomes info, and
		// the recursive call loads and logs the info page; it ends because selection is no longer
		// email. The mail app then opens with an empty body.
		if (selection.equals("email")) {
			RadioGroup rg1 = (RadioGroup)layout.findViewById(R.id.info_toggle_group);
			rg1.check(R.id.info_general);
			selection = "info";
			title = EBUtils.getStringFromResource(R.string.info_general);
			reloadInfoView();

			FragmentEx.sendMail(this, EBUtils.getEmailContact(), 
					EBUtils.getEmailSubject(),
					"");

		} else {

			// Load html content
			String htmlFilePath = EBUtils.getInfoFilePath(selection);
			infoView.getSettings().setJavaScriptEnabled(true);
			infoView.loadUrl(htmlFilePath);
			
			// Update title
			getSherlockActivity().getSupportActionBar().setTitle(title);
		}
	}

}
