/*
 * Lists the economies that have research and opens their research items when one is tapped. After
 * the adapter is set up, onLoadFinished keeps only the first loaded section. It filters that
 * section to items whose ISIN equals getListItemLabel() and orders them by a fixed rank keyed on
 * IDNotation. A tap is routed by build version. The AT path always opens one research URL. The CZ
 * path opens two per-language URLs when both languageIDs are set, and one URL otherwise.
 * ResearchCountriesListAdapter shows flag icons looked up by the same keys.
 */
package com.calmefen.investment.research;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.calmefen.investment.Investment;
import com.calmefen.investment.InvestmentActivity;
import com.calmefen.investment.R;
import com.calmefen.investment.util.EBUtils;
import com.calmefen.investment.xml.XMLItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *	A ResearchTopicsListFragment which shows a list of countries for which research exists.
 *
 */
public class ResearchCountriesListFragment extends ResearchTopicsListFragment {

	/**
	 * Maps IDNotation keys "1" to "21" to the ranks 1 to 21, each rank used once, so ties occur
	 * only between unknown keys.
	 */
	private Map<String, Integer> countrySortCodeMap = null;

	public ResearchCountriesListFragment() {
		countrySortCodeMap = new HashMap<String, Integer>();
		countrySortCodeMap.put("1", 5); // Czech Republic
		countrySortCodeMap.put("2", 15); // Slovakia
		countrySortCodeMap.put("3", 4); // Croatia
		countrySortCodeMap.put("4", 12); // Romania
		countrySortCodeMap.put("5", 8); // Hungary
		countrySortCodeMap.put("6", 19); // Ukraine
		countrySortCodeMap.put("7", 11); // Poland
		countrySortCodeMap.put("8", 1); // Austria
		countrySortCodeMap.put("9", 14); // Serbia
		countrySortCodeMap.put("10", 21); // USA
		countrySortCodeMap.put("11", 6); // EU
		countrySortCodeMap.put("12", 9); // Japan
		countrySortCodeMap.put("13", 17); // Switzerland
		countrySortCodeMap.put("14", 18); // Turkey
		countrySortCodeMap.put("15", 13); // Russia
		countrySortCodeMap.put("16", 16); // Slovenia
		countrySortCodeMap.put("17", 2); // Bulgaria
		countrySortCodeMap.put("18", 3);
		countrySortCodeMap.put("19", 10);
		countrySortCodeMap.put("20", 7); // Germany
		countrySortCodeMap.put("21", 20); // UK
	}

	public int getSortCodeForItemID(String id) {
		// An id that is not one of the keys "1" to "21" ranks after them all, as 22.
		Integer code = countrySortCodeMap.get(id);
		return code != null ? code : countrySortCodeMap.size() + 1;
	}

	@Override
	protected String getListItemLabel() {
		return "economy";
	}

	@Override
	protected void onListItemClickCZ(ListView l, View v, int position, long id) {
		Bundle args = new Bundle();
		String researchURL;
		  String[] urls = new String[] {""};
		  String[] titles = new String[] {""};
		  String[] itemTypes;

		// Converts the flat position to a section row to find the tapped item; its IDNotation is
		// used as the topic code in every URL.
		int row = adapter.getRow(position);
		int section = adapter.getSection(position);
		XMLItem item = adapter.getItem(row, section);
		String idString = item.getIDNotation();
		String title = item.getName();
		// The two-language variant is used only when the feed listed both languages (a missing one
		// leaves its slot null). Index 0 and index 1 produce URLs in the same order as headerTitles.
		if (languageIDs[0] != null && languageIDs[1] != null) {

			String researchURLCZ = EBUtils.getResearchItemsWithLanguageURL(
					"", idString, "", languageIDs[0],
					EBUtils.getDefaultResearchBlocksize(), 0);
			String researchURLEN = EBUtils.getResearchItemsWithLanguageURL(
					"", idString, "", languageIDs[1],
					EBUtils.getDefaultResearchBlocksize(), 0);
			urls = new String[] {researchURLCZ, researchURLEN};
			titles = headerTitles;
			// Each URL gets an empty type, keeping the "types" array the same length as "urls".
			itemTypes = new String[] {"",""};
		} else {
			titles = new String[] {""};
			itemTypes = new String[] {""};
			  researchURL = EBUtils.getResearchItemsURL("", idString, "", EBUtils.getDefaultResearchBlocksize(), 0);
			  urls = new String[] {researchURL};
		}

		args.putStringArray("urls", urls);
		args.putStringArray("titles", titles);
		args.putStringArray("types", itemTypes);

		ResearchItemsListFragment researchFragment = new ResearchItemsListFragment();
		researchFragment.setArguments(args);

		researchFragment.setActionBarTitle(title);
		// Both click paths hand the new fragment the same topic code and title, then replace the
		// main content and set the action bar title.
		researchFragment.setTopicCode(idString);


		InvestmentActivity activity = (InvestmentActivity) getActivity();
		activity.setDetailContent(R.id.fragment_main_content,	researchFragment, true);

		ActionBar ab = Investment.getActivity().getSupportActionBar();
		ab.setTitle(title);
	}

	@Override
	protected void onListItemClickAT(ListView l, View v, int position, long id) {
		Bundle args = new Bundle();
		String researchURL;
		  String[] urls;
		  String[] titles = new String[] {""};
		  String[] itemTypes = new String[] {""};

		int row = adapter.getRow(position);
		int section = adapter.getSection(position);
		XMLItem item = adapter.getItem(row, section);
		String idString = item.getIDNotation();
		String title = item.getName();

		  // This path never uses languageIDs or headerTitles, so one untitled section is always
		  // shown.
		  researchURL = EBUtils.getResearchItemsURL("", idString, "", EBUtils.getDefaultResearchBlocksize(), 0);
		  urls = new String[] {researchURL};
		args.putStringArray("urls", urls);
		args.putStringArray("titles", titles);
		args.putStringArray("types", itemTypes);

		ResearchItemsListFragment researchFragment = new ResearchItemsListFragment();
		researchFragment.setArguments(args);

		researchFragment.setActionBarTitle(title);
		researchFragment.setTopicCode(idString);


		InvestmentActivity activity = (InvestmentActivity) getActivity();
		activity.setDetailContent(R.id.fragment_main_content,	researchFragment, true);

		ActionBar ab = Investment.getActivity().getSupportActionBar();
		ab.setTitle(title);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Exactly one of the two click handlers runs for each tap.
		if (EBUtils.isBuildVersionAT()) {
			onListItemClickAT(l, v, position, id);
		} else {
			onListItemClickCZ(l, v, position, id);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setEmptyText(EBUtils.getTitle(R.string.nodata));
		adapter = new ResearchCountriesListAdapter(getActivity());
		setListAdapter(adapter);
		setListShown(false);

		getListView().setCacheColorHint(Color.TRANSPARENT);
		getListView().setDivider(new ColorDrawable(getActivity().getResources().getColor(R.color.egMidBlue)));
		getListView().setDividerHeight(1);

		// The loader starts after the adapter exists, so onLoadFinished can fill it.
		getLoaderManager().initLoader(0, null, this);

		Investment.getWADispatcher().logViewOfResearchOverviewPage("Economies", EBUtils.getStringFromResource(R.string.countries));
	}

	@Override
	public void onLoadFinished(Loader<List<List<XMLItem>>> loader, List<List<XMLItem>> data) {
		// newData stays empty when there is no data or the first section is empty, and the adapter
		// then receives no sections.
		List<List<XMLItem>> newData = new ArrayList<List<XMLItem>>(1);
		if (data.size()>0) {  // only the first section is used
			List<XMLItem> l = data.get(0);
			if (l.size()>0) {
				ArrayList<XMLItem> newA = new ArrayList<XMLItem>();
				for (XMLItem i : l) {
					// Items whose ISIN is not the label "economy" are dropped before sorting.
					if (i.getISIN().equals(getListItemLabel())) {
						newA.add(i);
					}
				}
				// Sorts by the rank from countrySortCodeMap, with null IDNotation values placed first.
				Collections.sort(newA,new Comparator<XMLItem>() {
					@Override
					public int compare(XMLItem lhs, XMLItem rhs) {
						int result;
						String string1 = lhs.getIDNotation();
						String string2 = rhs.getIDNotation();
						if (string1 != null && string2 != null) {
							int code1 = getSortCodeForItemID(string1);
							int code2 = getSortCodeForItemID(string2);

							// Ranks lie between 1 and 22, so subtraction cannot overflow. For
							// example, "8" (rank 1) against "1" (rank 5) gives 1 - 5 = -4, so "8"
							// comes first.
							result = code1 - code2;
						} else if (string1 == null && string2 == null) {
							result = 0;
						} else if (string1 == null) {
							result = -1;
						} else {
							result = 1;
						}
						return result;
					}
				});
				newData.add(newA);
			}
		}

		adapter.setData(newData);

		adapter.setSectionTitles(headerTitles);
		adapter.setItemTypes(itemTypes);
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
	}

	/**
	 * Called from outside, before a tap: onListItemClickCZ reads languageIDs slots 0 and 1
	 * directly.
	 */
	public void setLanguageIDs(String[] lids) {
		languageIDs = lids;
	}

	public void setHeaderTitles(String[] hts) {
		headerTitles = hts;
	}

	public class ResearchCountriesListAdapter extends ResearchTopicsListFragment.ResearchTopicsListAdapter {
		/**
		 * Keys match countrySortCodeMap. Keys "18" and "19" share the same drawable as "11".
		 */
		private Map<String, Integer> countryFlagMap = null;
		public ResearchCountriesListAdapter(Context context) {
			super(context);
			this.context = context;
			countryFlagMap = new HashMap<String, Integer>();
			countryFlagMap.put("1", R.drawable.cs); // Czech Republic
			countryFlagMap.put("2", R.drawable.sk); // Slovakia
			countryFlagMap.put("3", R.drawable.hr); // Croatia
			countryFlagMap.put("4", R.drawable.ro); // Romania
			countryFlagMap.put("5", R.drawable.hu); // Hungary
			countryFlagMap.put("6", R.drawable.ua); // Ukraine
			countryFlagMap.put("7", R.drawable.pl); // Poland
			countryFlagMap.put("8", R.drawable.at); // Austria
			countryFlagMap.put("9", R.drawable.rs); // Serbia
			countryFlagMap.put("10", R.drawable.us); // USA
			countryFlagMap.put("11", R.drawable.eu); // EU
			countryFlagMap.put("12", R.drawable.jp); // Japan
			countryFlagMap.put("13", R.drawable.ch); // Switzerland
			countryFlagMap.put("14", R.drawable.tr); // Turkey
			countryFlagMap.put("15", R.drawable.ru); // Russia
			countryFlagMap.put("16", R.drawable.si); // Slovenia
			countryFlagMap.put("17", R.drawable.bg); // Bulgaria
			countryFlagMap.put("18", R.drawable.eu);
			countryFlagMap.put("19", R.drawable.eu);
			countryFlagMap.put("20", R.drawable.de); // Germany
			countryFlagMap.put("21", R.drawable.uk); // UK
		}

		@Override
		protected Drawable getIconForItemID(String id) {
			// Returns null for an id without a mapped flag.
			return countryFlagMap.containsKey(id) ? EBUtils.getDrawableForResource(countryFlagMap.get(id)) : null;
		}

		@Override
		public int getCount() {
			int r = super.getCount();
			// Reports one row fewer than the base adapter on CZ builds and two fewer on others.
			return EBUtils.isBuildVersionCZ() ? r-1 : r-2;
		}

		@Override
		public XMLItem getItem(int position, int section) {
			List<XMLItem> l = getItem(section);
			// Returns null when position is past the section's end. For example, with a 3-item
			// section, position 3 gives 3 < 4 and so null.
			return l.size() < position + 1 ? null : l.get(position);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// On every resume this logs the page and sets the action bar back to the generic economy
		// title, replacing the country name set on click.
		Investment.getWADispatcher().logViewOfResearchCountryPage(actionBarTitle,getLoggingURL());
		Investment.getActivity().getSupportActionBar().setTitle(EBUtils.getStringFromResource(R.string.Research_Economy));
	}
}
