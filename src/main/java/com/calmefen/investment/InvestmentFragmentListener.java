/*
 * Callbacks from a fragment asking its host to switch or toggle the sidebar.
 */
package com.calmefen.investment;

public interface InvestmentFragmentListener {
	void onSwitchSideBarClicked();
	void onToggleSideBarClicked();
}
