package com.calmefen.investment.util;

import at.solrazo.sidebar.SidebarMenuListener;

/**
 * Sidebar listener for code that only reacts to the sidebar opening: subclasses implement onOpen,
 * every other sidebar event is ignored.
 */
public abstract class SidebarOpenListener implements SidebarMenuListener {

	@Override
	public void onSelectAppCenterItem(String itemName) {
		// app center clicks are of no interest here
	}

	@Override
	public void onClose() {
		// closing is of no interest here
	}

	@Override
	public void onClosed() {
		// closing is of no interest here
	}
}
