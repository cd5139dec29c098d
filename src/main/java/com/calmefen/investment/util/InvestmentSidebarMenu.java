/*
 * Sets up the app-center section of the sidebar menu for the running build. isBuildVersionAT picks
 * which two entries are passed to configureAndLinkApp, each with a package name and an icon. The
 * other four entries shown here are hidden.
 */
package com.calmefen.investment.util;

import android.text.InputType;
import android.view.View;
import android.widget.TextView;

import at.solrazo.sidebar.SidebarMenu;

import com.calmefen.investment.R;

public class InvestmentSidebarMenu extends SidebarMenu {

	@Override
	protected void configureAppCenter(View v) {

		if (EBUtils.isBuildVersionAT()) {
			configureAndLinkApp(v.findViewById(R.id.sidebar_georgego), "at.erstebank.george", R.drawable.sitsidebar_appcenter_at_erstebank_georgego);
			configureAndLinkApp(v.findViewById(R.id.sidebar_ersteir), "com.calmefenIR", R.drawable.sitsidebar_appcenter_com_calmefen_investorrelation);
			// GONE takes these rows out of the layout, so no blank space is left where they were.
			v.findViewById(R.id.sidebar_georgego_cz).setVisibility(View.GONE);
			v.findViewById(R.id.sidebar_georgego_cz_divider).setVisibility(View.GONE);
			v.findViewById(R.id.sidebar_friends24).setVisibility(View.GONE);
			v.findViewById(R.id.sidebar_friends24_divider).setVisibility(View.GONE);
			v.findViewById(R.id.sidebar_wechselstube).setVisibility(View.GONE);
			v.findViewById(R.id.sidebar_quickcheck).setVisibility(View.GONE);
		} else {
			((TextView) v.findViewById(R.id.sidebar_sidenav_appcenter_header)).setText(EBUtils.getStringFromResource(R.string.sit_app_center_title));
			((TextView) v.findViewById(R.id.sidebar_sidenav_appcenter_header)).setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			// Each linked entry gets its own drawable; the two linked here are the same views that
			// the other branch hides, and the reverse holds as well.
			configureAndLinkApp(v.findViewById(R.id.sidebar_georgego_cz), "cz.csas.georgego", R.drawable.sidebar_appcenter_cz_csas_app_georgego);
			configureAndLinkApp(v.findViewById(R.id.sidebar_friends24), "cz.csas.app.friends24", R.drawable.sidebar_appcenter_cz_csas_app_friends);
			v.findViewById(R.id.sidebar_quickcheck).setVisibility(View.GONE);
			v.findViewById(R.id.sidebar_quickcheck_divider).setVisibility(View.GONE);
			v.findViewById(R.id.sidebar_ersteir).setVisibility(View.GONE);
			v.findViewById(R.id.sidebar_ersteir_divider).setVisibility(View.GONE);
			v.findViewById(R.id.sidebar_georgego).setVisibility(View.GONE);
			v.findViewById(R.id.sidebar_georgego_divider).setVisibility(View.GONE);
			v.findViewById(R.id.sidebar_wechselstube).setVisibility(View.GONE);
			v.findViewById(R.id.sidebar_wechselstube_divider).setVisibility(View.GONE);


		}
	}
}
