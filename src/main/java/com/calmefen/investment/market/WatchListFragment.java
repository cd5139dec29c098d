/*
 * Shows the user's watchlist as a sectioned price list and lets the user open or delete entries.
 * When the fragment's activity is created, it builds a map from detailed instrument type names to
 * broader group titles, plus a fixed order for those groups; the map and order differ between the
 * AT build and the other build. Each loader result is grouped by mapped type name, and groups
 * holding a single item are merged into one catch-all section. The groups are then sorted and
 * handed to the superclass. The inner adapter turns flat list positions into section and row pairs
 * by reading the same sectionTitleArray and sectionDictionary fields, so those fields must be
 * replaced together on every load.
 */
package com.calmefen.investment.market;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.calmefen.investment.Investment;
import com.calmefen.investment.InvestmentActivity;
import com.calmefen.investment.R;
import com.calmefen.investment.util.EBUtils;
import com.calmefen.investment.xml.XMLItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import kotlin.collections.CollectionsKt;

/**
 * Watchlist variant of the price list: it adds grouping by instrument type, a delete action in the
 * context menu, and detail navigation that carries the stored watchlist entry's type.
 */
public class WatchListFragment extends PriceItemsListFragment
{
	/**
	 * Items of the current load, keyed by section title. Because it is a TreeMap, its key set
	 * iterates alphabetically, and getSortedTitleArray relies on that. The adapter reads it, so it
	 * stays null until the first non-empty load.
	 */
	protected SortedMap<String, ArrayList<XMLItem>> sectionDictionary;
	/**
	 * Section titles in display order; the index of a title is the section number used by
	 * getSection, getRow and getItem. Every title here must be a key in sectionDictionary, or the
	 * adapter methods fail on a null list.
	 */
	private ArrayList<String> sectionTitleArray;
	/**
	 * Maps a detailed type name, as text from a string resource, to the group title it is shown
	 * under. Many keys share one value, and titles that are not keys pass through
	 * getMappedTypeName unchanged.
	 */
	private SortedMap<String, String> sortDict;
	/**
	 * Ranking of group titles: a title's index is its sort key, and titles missing from this list
	 * are placed after all listed ones.
	 */
	private ArrayList<String> sortOrder;

	// -------------------------------------------------------
	// public boolean getShouldUseUnits()
	// -------------------------------------------------------
	@Override
	public boolean getShouldUseUnits()
	{
		// Adds no behaviour of its own; getView calls it through WatchListFragment.this to decide
		// whether currency names are shortened.
		return super.getShouldUseUnits();
	}

	// -------------------------------------------------------
	// public void onActivityCreated(Bundle savedInstanceState)
	// -------------------------------------------------------
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// The superclass call comes first, so its setup is done before the adapter and list state
		// are replaced below.
		super.onActivityCreated(savedInstanceState);
		// Create an empty adapter we will use to display the loaded data.
		setListAdapter(null);
		// The watchlist adapter replaces any adapter the superclass may have set. It reads this
		// fragment's section fields instead of the plain list data.
		adapter = new WatchlistListAdapter(getActivity(), this);
		setListAdapter(adapter);

		// Hides the list until onLoadFinished delivers data, so the empty adapter is not shown as
		// an empty watchlist.
		setListShown(false);

		// Needed for onCreateContextMenu to be called on long presses in the list; without it the
		// delete action cannot be reached.
		registerForContextMenu(getListView());

		setShouldShowArbitrageButton(false);

		// The grouping map and its order are built here, once per activity creation.
		// onLoadFinished and the title comparator depend on both fields being set before any load
		// result arrives.
		if (EBUtils.isBuildVersionAT())
		{
			// Keys are detailed type names and values are group titles. For example, every bond
			// type of the first issuer group maps to one bond title, so such items land in a
			// single section. If two resource strings resolve to the same text, the later put
			// overwrites the earlier mapping.
			sortDict = new TreeMap<String, String>();
			sortDict.put(EBUtils.getStringFromResource(R.string.AT_Watchlist_Erste_Group_covered_bonds),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_Erste_Group_Bonds));
			sortDict.put(EBUtils.getStringFromResource(R.string.AT_Watchlist_Erste_Group_senior_bonds),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_Erste_Group_Bonds));
			sortDict.put(EBUtils.getStringFromResource(R.string.AT_Watchlist_Erste_Group_subordinated_bonds),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_Erste_Group_Bonds));
			sortDict.put(EBUtils.getStringFromResource(R.string.AT_Watchlist_Erste_Group_structured_bonds),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_Erste_Group_Bonds));
			sortDict.put(EBUtils.getStringFromResource(R.string.AT_Watchlist_Erste_Group_CREDEA_bonds__credit_linked_notes_),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_Erste_Group_Bonds));
			sortDict.put(EBUtils.getStringFromResource(R.string.AT_Watchlist_S_Wohnbaubank_fixed_bonds),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_s_Wohnbaubank_Bonds));
			sortDict.put(EBUtils.getStringFromResource(R.string.AT_Watchlist_S_Wohnbaubank_variable_bonds),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_s_Wohnbaubank_Bonds));
			sortDict.put(EBUtils.getStringFromResource(R.string.AT_Watchlist_S_Wohnbaubank_structured_bonds),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_s_Wohnbaubank_Bonds));
			sortDict.put(EBUtils.getStringFromResource(R.string.AT_Watchlist_Corporate_bonds_Austria),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_Corporate_Bonds));
			sortDict.put(EBUtils.getStringFromResource(R.string.AT_Watchlist_Corporate_bonds_CEE),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_Corporate_Bonds));
			sortDict.put(EBUtils.getStringFromResource(R.string.AT_Watchlist_Corporate_bonds_international),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_Corporate_Bonds));
			sortDict.put(EBUtils.getStringFromResource(R.string.AT_Watchlist_Government_bonds_Austria),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_Government_Bonds));
			sortDict.put(EBUtils.getStringFromResource(R.string.AT_Watchlist_Government_bonds_CEE),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_Government_Bonds));
			sortDict.put(EBUtils.getStringFromResource(R.string.AT_Watchlist_Government_bonds_international),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_Government_Bonds));
			// This bond type is grouped with corporate bonds, not with the issuer's own bond group
			// above.
			sortDict.put(EBUtils.getStringFromResource(R.string.AT_Watchlist_Erste_Group_CEE_bonds),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_Corporate_Bonds));

			// Structured product types form one group, separate from the certificate and leverage
			// groups that follow.
			sortDict.put(EBUtils.getStringFromResource(R.string.AT_Watchlist_Best_Garant),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_Structured_Products));
			sortDict.put(EBUtils.getStringFromResource(R.string.AT_Watchlist_Guaranteed_Products),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_Structured_Products));
			sortDict.put(EBUtils.getStringFromResource(R.string.AT_Watchlist_Reverse_Convertibles),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_Structured_Products));
			sortDict.put(EBUtils.getStringFromResource(R.string.AT_Watchlist_Express_bonds),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_Structured_Products));
			sortDict.put(EBUtils.getStringFromResource(R.string.AT_Watchlist_Other_certificates),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_Structured_Products));

			// Each certificate type maps to a single certificates title.
			sortDict.put(EBUtils.getStringFromResource(R.string.AT_Watchlist_Bonus_certificates),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_Certificates));
			sortDict.put(EBUtils.getStringFromResource(R.string.AT_Watchlist_Discount_certificates),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_Certificates));
			sortDict.put(EBUtils.getStringFromResource(R.string.AT_Watchlist_Index_participation_certificates),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_Certificates));
			sortDict.put(EBUtils.getStringFromResource(R.string.AT_Watchlist_Twin_win_certificates),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_Certificates));
			sortDict.put(EBUtils.getStringFromResource(R.string.AT_Watchlist_Express_certificates),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_Certificates));

			// Each leverage product type maps to one shared leverage title.
			sortDict.put(EBUtils.getStringFromResource(R.string.AT_Watchlist_Turbos),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_Leverage_Products));
			sortDict.put(EBUtils.getStringFromResource(R.string.AT_Watchlist_Factor_certificates),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_Leverage_Products));
			sortDict.put(EBUtils.getStringFromResource(R.string.AT_Watchlist_Warrants),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_Leverage_Products));

			// This type gets a group of its own; nothing else maps to its title.
			sortDict.put(EBUtils.getStringFromResource(R.string.AT_Watchlist_Interest_Cap_Warrants),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_Interest_Cap_Warrants));

			// Stocks, indices, currencies and interest rates each map one-to-one onto a group
			// title. The derivative and commodity types after them all share one title.
			sortDict.put(EBUtils.getStringFromResource(R.string.AT_Watchlist_Stock),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_Stocks));
			sortDict.put(EBUtils.getStringFromResource(R.string.AT_Watchlist_Index),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_Indices));
			sortDict.put(EBUtils.getStringFromResource(R.string.AT_Watchlist_Currency),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_Currencies___Erste_Group_Fixings));
			sortDict.put(EBUtils.getStringFromResource(R.string.AT_Watchlist_Interest_Rate),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_Money_Market___Fixed_Income));
			sortDict.put(EBUtils.getStringFromResource(R.string.AT_Watchlist_Commodities),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_Commodities__Futures___Options));
			sortDict.put(EBUtils.getStringFromResource(R.string.AT_Watchlist_Future),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_Commodities__Futures___Options));
			sortDict.put(EBUtils.getStringFromResource(R.string.AT_Watchlist_Precious_Metals),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_Commodities__Futures___Options));
			sortDict.put(EBUtils.getStringFromResource(R.string.AT_Watchlist_Option),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_Commodities__Futures___Options));
			sortDict.put(EBUtils.getStringFromResource(R.string.AT_Watchlist_Future_Option),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_Commodities__Futures___Options));
			sortDict.put(EBUtils.getStringFromResource(R.string.AT_Watchlist_Basis),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_Commodities__Futures___Options));
			sortDict.put(EBUtils.getStringFromResource(R.string.AT_Watchlist_Metal),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_Commodities__Futures___Options));
			sortDict.put(EBUtils.getStringFromResource(R.string.AT_Watchlist_Grains_and_Oils),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_Commodities__Futures___Options));
			sortDict.put(EBUtils.getStringFromResource(R.string.AT_Watchlist_Future_Spreads),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_Commodities__Futures___Options));
			sortDict.put(EBUtils.getStringFromResource(R.string.AT_Watchlist_USWarrant),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_Commodities__Futures___Options));
			sortDict.put(EBUtils.getStringFromResource(R.string.AT_Watchlist_ClickOptions),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_Commodities__Futures___Options));
			sortDict.put(EBUtils.getStringFromResource(R.string.AT_Watchlist_Class_Option),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_Commodities__Futures___Options));
			sortDict.put(EBUtils.getStringFromResource(R.string.AT_Watchlist_Class_Future),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_Commodities__Futures___Options));

			// Display order for the AT build. The catch-all title comes last, and any title
			// missing from this list sorts after it. The list is wrapped in a new ArrayList so
			// that it is not backed by the fixed-size Arrays.asList view.
			sortOrder = new ArrayList<String>(Arrays.asList(
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_Erste_Group_Bonds),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_s_Wohnbaubank_Bonds),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_Corporate_Bonds),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_Government_Bonds),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_Structured_Products),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_Certificates),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_Leverage_Products),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_Interest_Cap_Warrants),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_Stocks),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_Indices),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_Currencies___Erste_Group_Fixings),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_Money_Market___Fixed_Income),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_Commodities__Futures___Options),
					EBUtils.getStringFromResource(R.string.AT_WatchlistM_Other)));
		}
		else
		{
			// Non-AT build: same construction, but with its own resource keys, plus premium
			// deposit and mutual fund groups that the AT branch does not have.
			sortDict = new TreeMap<String, String>();
			sortDict.put(EBUtils.getStringFromResource(R.string.CZ_Watchlist_Ceska_covered_bonds),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_CS_Bonds));
			sortDict.put(EBUtils.getStringFromResource(R.string.CZ_Watchlist_CS_senior_bonds),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_CS_Bonds));
			sortDict.put(EBUtils.getStringFromResource(R.string.CZ_Watchlist_CS_subordinated_bonds),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_CS_Bonds));
			sortDict.put(EBUtils.getStringFromResource(R.string.CZ_Watchlist_CS_structured_bonds),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_CS_Bonds));
			sortDict.put(EBUtils.getStringFromResource(R.string.CZ_Watchlist_Ceska_credit_linked_bonds),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_CS_Bonds));
			sortDict.put(EBUtils.getStringFromResource(R.string.CZ_Watchlist_CS_mortgage_bonds),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_CS_Bonds));
			sortDict.put(EBUtils.getStringFromResource(R.string.CZ_Watchlist_CS_Reverse_convertibles),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_CS_Bonds));
			sortDict.put(EBUtils.getStringFromResource(R.string.CZ_Watchlist_Corporate_bonds_Czech_Republic),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Corporate_Bonds));
			sortDict.put(EBUtils.getStringFromResource(R.string.CZ_Watchlist_Corporate_bonds_CEE),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Corporate_Bonds));
			sortDict.put(EBUtils.getStringFromResource(R.string.CZ_Watchlist_Corporate_bonds_international),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Corporate_Bonds));
			sortDict.put(EBUtils.getStringFromResource(R.string.CZ_Watchlist_Government_bonds_Czech_Republic),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Government_Bonds));
			sortDict.put(EBUtils.getStringFromResource(R.string.CZ_Watchlist_Government_bonds_CEE),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Government_Bonds));
			sortDict.put(EBUtils.getStringFromResource(R.string.CZ_Watchlist_Government_bonds_international),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Government_Bonds));
			sortDict.put(EBUtils.getStringFromResource(R.string.CZ_Watchlist_Erste_Group_bonds),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Erste_Group_Bonds));


			// In this build, turbo certificates are grouped with bonus and index certificates, not
			// in a separate leverage group.
			sortDict.put(EBUtils.getStringFromResource(R.string.CZ_Watchlist_Bonus_certificates),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Certificates));
			sortDict.put(EBUtils.getStringFromResource(R.string.CZ_Watchlist_Index_Participation_certificates),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Certificates));
			sortDict.put(EBUtils.getStringFromResource(R.string.CZ_Watchlist_Turbo_long_short),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Certificates));

			// Several deposit variants are gathered under one premium deposits title.
			sortDict.put(EBUtils.getStringFromResource(R.string.CZ_Watchlist_Premium_deposits_FX),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Premium_Deposits));
			sortDict.put(EBUtils.getStringFromResource(R.string.CZ_Watchlist_Premium_deposits_equity),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Premium_Deposits));
			sortDict.put(EBUtils.getStringFromResource(R.string.CZ_Watchlist_Premium_deposits_other),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Premium_Deposits));
			sortDict.put(EBUtils.getStringFromResource(R.string.CZ_Watchlist_Golden_deposit),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Premium_Deposits));

			// Every fund category collapses into one mutual funds section.
			sortDict.put(EBUtils.getStringFromResource(R.string.CZ_Watchlist_Equity_Funds),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Mutual_Funds));
			sortDict.put(EBUtils.getStringFromResource(R.string.CZ_Watchlist_Real_Estate_Funds),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Mutual_Funds));
			sortDict.put(EBUtils.getStringFromResource(R.string.CZ_Watchlist_Short_Term_Money_Market_Funds),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Mutual_Funds));
			sortDict.put(EBUtils.getStringFromResource(R.string.CZ_Watchlist_Money_Market_Funds),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Mutual_Funds));
			sortDict.put(EBUtils.getStringFromResource(R.string.CZ_Watchlist_Bond_Funds),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Mutual_Funds));
			sortDict.put(EBUtils.getStringFromResource(R.string.CZ_Watchlist_Short_Term_Bond_Funds),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Mutual_Funds));
			sortDict.put(EBUtils.getStringFromResource(R.string.CZ_Watchlist_Medium_Term_Bond_Funds),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Mutual_Funds));
			sortDict.put(EBUtils.getStringFromResource(R.string.CZ_Watchlist_Long_Term_Bond_Funds),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Mutual_Funds));
			sortDict.put(EBUtils.getStringFromResource(R.string.CZ_Watchlist_Flexible_Term_Bond_Funds),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Mutual_Funds));
			sortDict.put(EBUtils.getStringFromResource(R.string.CZ_Watchlist_Defensive_Balanced_Funds),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Mutual_Funds));
			sortDict.put(EBUtils.getStringFromResource(R.string.CZ_Watchlist_Balanced_Balanced_Funds),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Mutual_Funds));
			sortDict.put(EBUtils.getStringFromResource(R.string.CZ_Watchlist_Dynamic_Balanced_Funds),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Mutual_Funds));
			sortDict.put(EBUtils.getStringFromResource(R.string.CZ_Watchlist_Flexible_Balanced_Funds),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Mutual_Funds));
			sortDict.put(EBUtils.getStringFromResource(R.string.CZ_Watchlist_Balanced_Funds),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Mutual_Funds));

			sortDict.put(EBUtils.getStringFromResource(R.string.CZ_Watchlist_Stock),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Stocks));
			sortDict.put(EBUtils.getStringFromResource(R.string.CZ_Watchlist_Index),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Indices));
			sortDict.put(EBUtils.getStringFromResource(R.string.CZ_Watchlist_Currency),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Currencies___CS_Fixings));
			sortDict.put(EBUtils.getStringFromResource(R.string.CZ_Watchlist_Interest_Rate),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Money_Market___Fixed_Income));
			sortDict.put(EBUtils.getStringFromResource(R.string.CZ_Watchlist_Commodities),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Commodities__Futures___Options));
			sortDict.put(EBUtils.getStringFromResource(R.string.CZ_Watchlist_Future),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Commodities__Futures___Options));
			sortDict.put(EBUtils.getStringFromResource(R.string.CZ_Watchlist_Precious_Metals),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Commodities__Futures___Options));
			sortDict.put(EBUtils.getStringFromResource(R.string.CZ_Watchlist_Option),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Commodities__Futures___Options));
			sortDict.put(EBUtils.getStringFromResource(R.string.CZ_Watchlist_Future_Option),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Commodities__Futures___Options));
			sortDict.put(EBUtils.getStringFromResource(R.string.CZ_Watchlist_Basis),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Commodities__Futures___Options));
			sortDict.put(EBUtils.getStringFromResource(R.string.CZ_Watchlist_Metal),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Commodities__Futures___Options));
			sortDict.put(EBUtils.getStringFromResource(R.string.CZ_Watchlist_Grains_and_Oils),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Commodities__Futures___Options));
			sortDict.put(EBUtils.getStringFromResource(R.string.CZ_Watchlist_Future_Spreads),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Commodities__Futures___Options));
			sortDict.put(EBUtils.getStringFromResource(R.string.CZ_Watchlist_USWarrant),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Commodities__Futures___Options));
			sortDict.put(EBUtils.getStringFromResource(R.string.CZ_Watchlist_ClickOptions),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Commodities__Futures___Options));
			sortDict.put(EBUtils.getStringFromResource(R.string.CZ_Watchlist_Class_Option),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Commodities__Futures___Options));
			sortDict.put(EBUtils.getStringFromResource(R.string.CZ_Watchlist_Class_Future),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Commodities__Futures___Options));

			// Section order for the non-AT build. The issuer's own bond group comes first, and the
			// other bond groups follow before certificates and funds.
			sortOrder = new ArrayList<String>(Arrays.asList(
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_CS_Bonds),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Corporate_Bonds),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Government_Bonds),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Erste_Group_Bonds),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Certificates),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Premium_Deposits),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Mutual_Funds),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Stocks),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Indices),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Currencies___CS_Fixings),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Money_Market___Fixed_Income),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Commodities__Futures___Options),
					EBUtils.getStringFromResource(R.string.CZ_WatchlistM_Other)));
		}
	}

	// -------------------------------------------------------
	// public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
	// -------------------------------------------------------
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Entries added by the superclass are kept, and the delete entry is appended after them.
		super.onCreateContextMenu(menu, v, menuInfo);

		// The delete action is offered only for long presses on this fragment's list view, not for
		// other views registered with the same callback.
		if (v == getListView())
		{
			menu.add(EBUtils.getStringFromResource(R.string.watchlist_delete_item));
		}
	}

	// -------------------------------------------------------
	// public boolean onContextItemSelected(MenuItem item)
	// -------------------------------------------------------
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Handles the delete action. A selection always leads to a deletion attempt, because this
		// fragment adds only that entry. The list position is turned into a section and row
		// through the watchlist adapter, so it refers to the sections currently shown.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		int pos = info.position;
		PriceItemsListAdapter adapter = (PriceItemsListAdapter)getListAdapter();
		int section = adapter.getSection(pos);
		int row = adapter.getRow(pos);

		XMLItem dItem = adapter.getItem(row, section);
		// Deletes by ID notation first. On success a confirmation toast is shown and no fallback
		// is tried.
		boolean success = WatchlistController.deleteItemWithID(dItem.getIDNotation());

		if (success)
		{
			Toast.makeText(Investment.getActivity(), R.string.watchlist_item_deleted, Toast.LENGTH_SHORT).show();
		}
		else
		{
			// an item without an ID notation is looked up among the non-available watchlist entries
			if (dItem.getIDNotation().equals("-"))
			{
				// Fallback for an entry whose ID notation is the placeholder "-". The controller
				// is asked for the ID of an entry it cannot find among loaded items, and "-" again
				// means nothing was found.
				String dItemID = WatchlistController.findNonAvailableItem(this);

				if (!dItemID.equals("-"))
				{
					if (WatchlistController.deleteItemWithID(dItemID))
					{
						Toast.makeText(Investment.getActivity(), R.string.watchlist_item_deleted, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}

		// urls belongs to the superclass. Its first slot is refreshed from the controller so the
		// restarted loader requests the watchlist after the deletion. An empty array is left
		// untouched.
		if (urls.length > 0)
		{
			urls[0] = WatchlistController.getItemsURL();
		}
		// reload the LoaderManager after deletion from the inner list
		getLoaderManager().restartLoader(0, null, this);
		// The loader is restarted even if nothing was deleted. Returning false lets other context
		// item handlers still see the selection.
		return false;
	}

	/**
	 * Returns the group title for a detailed type name, or the name itself when sortDict has no
	 * entry. For example, a name that maps to the stocks title comes back as that title, while an
	 * unknown type such as a new product class becomes its own section title. Throws if called
	 * before onActivityCreated has built sortDict.
	 */
	private String getMappedTypeName(String typeName)
	{
		String mappedName = sortDict.get(typeName);
		if (mappedName != null)
			return mappedName;

		return typeName;
	}

	// --------------------------------------------------
	// private ArrayList<String> getSortedTitleArray(Set<String> titleArray)
	// --------------------------------------------------
	private ArrayList<String> getSortedTitleArray(Set<String> titleArray)
	{
		// Copies the titles into a list and sorts them by rank in sortOrder. The caller passes the
		// TreeMap key set, so the input is already alphabetical.
		ArrayList<String> titleList = new ArrayList<String>(titleArray);

		// Collections.sort is stable, so titles that share a rank keep their alphabetical order.
		// This matters for every unlisted title, since they all get Integer.MAX_VALUE.
		Collections.sort(titleList, new Comparator<String>()
		{
			public int compare(String lhs, String rhs)
			{
				// titles not in sortOrder go to the end
				Integer ind1 = sortOrder.indexOf(lhs);
				// indexOf returns -1 for an unknown title; mapping it to MAX_VALUE pushes it after
				// every ranked title. Example: with sortOrder [Bonds, Stocks, Other], the input
				// {Stocks, Alpha, Bonds} sorts to Bonds (0), Stocks (1), Alpha (MAX_VALUE).
				if (ind1 == -1)
					ind1 = Integer.MAX_VALUE;

				Integer ind2 = sortOrder.indexOf(rhs);
				if (ind2 == -1)
					ind2 = Integer.MAX_VALUE;

				// Integer.compareTo is used rather than subtracting the two indices, because
				// MAX_VALUE minus a small index would overflow.
				return ind1.compareTo(ind2);
			}
		});

		return titleList;
	}

	// --------------------------------------------------------
	// public void onLoadFinished(Loader<List<List<XMLItem>>> loader, List<List<XMLItem>> data)
	// --------------------------------------------------------
	@Override
	public void onLoadFinished(Loader<List<List<XMLItem>>> loader, List<List<XMLItem>> data)
	{
		// Do the sort by hidden order
		if (data.size() > 0)
		{
			// Matches each stored watchlist entry against the loaded items by ID notation, in
			// stored order. The setters change the loaded items in l in place, so the grouping
			// below and the adapter's getView see the stored type and flags. The matches are also
			// collected into reorderedList.
			List<List<XMLItem>> reorderedList = CollectionsKt.mutableListOf(new ArrayList<XMLItem>());
			List<List<XMLItem>> wlist = WatchlistController.getItems();
			List<XMLItem> l = data.get(0);
			List<XMLItem> m = wlist.get(0);
			// Only the first list of the controller's items and of the loaded data is used;
			// further lists in either are ignored.
			for (int j = 0; j < m.size(); j++)
			{
				XMLItem dOrder = wlist.get(0).get(j);
				for (XMLItem dData : l)
				{
					// Matching is by exact ID notation. A loaded item that matches several stored
					// entries is updated once per match, so the last match decides its values.
					if (dData.getIDNotation().equals(dOrder.getIDNotation()))
					{
						// The stored entry's item type is translated into a search type before
						// being written to the loaded item. This overwrites whatever type came
						// with the load.
						int searchType = EBUtils.getSearchTypeForItemType(dOrder.itemType());
						dData.setItemType(searchType);
						// copy also isErsteFixing/Metal setting since it is not saved in regular data.
						dData.setIsErsteFixing(dOrder.isErsteFixing());
						dData.setIsErsteMetal(dOrder.isErsteMetal());
						reorderedList.get(0).add(dData);
					}
				}
			}

			// Grupovanie podľa typu položky - start
			sectionDictionary = new TreeMap<String, ArrayList<XMLItem>>();
			// Both section fields are replaced by new objects, not cleared. The adapter therefore
			// reads either the old set or the new one, never a mix built from the same
			// collections.
			sectionTitleArray = new ArrayList<String>();

			for (XMLItem dData : l)
			{
				// The type name is trimmed before lookup, so surrounding whitespace in the data
				// does not stop a sortDict match or split one group into two. Sections are created
				// the first time a title is seen, in load order; the order is fixed later.
				String itemType = getMappedTypeName(dData.getItemTypeName().trim());
				if (!sectionDictionary.containsKey(itemType))
				{
					sectionDictionary.put(itemType, new ArrayList<XMLItem>());
					sectionTitleArray.add(itemType);
				}
				sectionDictionary.get(itemType).add(dData);
			}

			// fix pre Other kategoriu - start
			ArrayList<XMLItem> otherArray = new ArrayList<XMLItem>();
			// Iterates over a copy of the titles, so removing sections from the map inside the
			// loop does not affect the indices used. sectionTitleArray itself is replaced after
			// this block.
			ArrayList<String> fixTitleArray = (ArrayList<String>)sectionTitleArray.clone();
			for (int i = 0; i < sectionTitleArray.size(); i++)
			{
				String title = fixTitleArray.get(i);
				// A section with exactly one item is dissolved, and the item moves to otherArray.
				// Example: sections A(3), B(1) and C(1) leave A, and otherArray holds the B and C
				// items.
				if (sectionDictionary.get(title).size() == 1)
				{
					XMLItem singleItem = sectionDictionary.get(title).get(0);

					otherArray.add(singleItem);
					sectionDictionary.remove(title);
				}
			}

			if (otherArray.size() > 0)
			{
				// If only one section was dissolved, its item is put back under its own mapped
				// title, so a lone item is not labelled as other. Example: A(3) and B(1) end up as
				// A and B again.
				if (otherArray.size() == 1)
				{
					XMLItem singleItem = otherArray.get(0);
					String otherLabel = getMappedTypeName(singleItem.getItemTypeName().trim());
					sectionDictionary.put(otherLabel, otherArray);
				}
				else
				{
					// Two or more single items share the catch-all section. Its title sorts by its
					// place in sortOrder if it matches an entry there, and after all ranked titles
					// otherwise.
					sectionDictionary.put(EBUtils.getStringFromResource(R.string.GCM_watchlist_other), otherArray);
				}
			}
			// fix pre Other kategoriu - end

			sectionTitleArray = new ArrayList<String>(getSortedTitleArray(sectionDictionary.keySet()));

			// list sorted by sections names
			List<List<XMLItem>> reorderedList1 = new ArrayList<List<XMLItem>>();
			// headerTitles[i] names the section at reorderedList1.get(i), so both are filled from
			// the same sorted sectionTitleArray. The adapter reads sectionTitleArray and
			// sectionDictionary directly, so these fields must describe the same sections as the
			// list handed to super.
			headerTitles = new String[sectionTitleArray.size()];

			// Walks the sorted titles so that list index i, header i and section i in the adapter
			// all name the same group.
			for (int i = 0; i < sectionTitleArray.size(); i++)
			{
				List<XMLItem> itemList = sectionDictionary.get(sectionTitleArray.get(i));
				reorderedList1.add(itemList);
				headerTitles[i] = sectionTitleArray.get(i);
			}

			// The superclass receives the grouped lists rather than the raw load result.
			super.onLoadFinished(loader, reorderedList1);
		}
		else
		{
			// Empty result: the data goes to the superclass unchanged, and the section fields keep
			// whatever the previous non-empty load left in them. The adapter keeps reading those
			// fields.
			super.onLoadFinished(loader, data);
		}
	}

	/**
	 * Opens the detail screen for a tapped row. The row is turned into an item through the
	 * adapter's section mapping, and that item's ID notation is then used to fetch the stored
	 * watchlist entry.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		PriceItemsListFragment.PriceItemsListAdapter adapter = (PriceItemsListFragment.PriceItemsListAdapter)getListAdapter();
		int section = adapter.getSection(position);
		int row = adapter.getRow(position);

		XMLItem item = adapter.getItem(row, section);

		// If the controller has no entry with this ID notation, the tap does nothing.
		XMLItem dItem = WatchlistController.getItemWithID(item.getIDNotation());
		if (dItem != null)
		{
			// Type and subtype come from the stored entry, not from the displayed item. Each is
			// passed as a one-element string array.
			int iType = EBUtils.getSearchTypeForItemType(dItem.itemType());
			int isType = EBUtils.getSearchSubtypeForItemType(dItem.itemType());

			String[] itemTypes = new String[] { Integer.toString(iType) };
			String[] itemSubTypes = new String[] { Integer.toString(isType) };

			Bundle args = new Bundle();
			String ISIN = item.getISIN();
			String idNotation = item.getIDNotation();

			// Navigation happens only when at least one identifier is usable, meaning it is
			// neither null nor the placeholder "-". An item with neither identifier is ignored.
			if (!((ISIN == null || ISIN.equals("-")) && (idNotation == null || idNotation.equals("-"))))
			{
				String detailURL = EBUtils.getDetailURL(ISIN, idNotation);

				// The detail fragment reads parallel arrays; here each holds one element, and the
				// title slot is null.
				String[] urls = new String[] { detailURL };
				String[] titles = new String[] { null };

				args.putStringArray("urls", urls);
				args.putStringArray("titles", titles);
				args.putStringArray("types", itemTypes);
				args.putStringArray("subtypes", itemSubTypes);
				args.putString("screenTitle", item.getName());

				InvestmentActivity activity = (InvestmentActivity)getActivity();

				MarketItemDetailFragment df = new MarketItemDetailFragment();
				df.setArguments(args);

				df.setActionBarTitle(item.getName());
				// The fragment's precision override is passed on only when one is set; otherwise
				// the detail fragment keeps its own default.
				if (overridePrecision != XMLItem.OVERRIDE_PRECISION_NONE)
				{
					df.setOverridePrecision(overridePrecision);
					df.setMaxPrecision(maxPrecision);
				}

				// In the non-AT build, fund items always get a precision of 4. Because this runs
				// after the block above, it replaces any override copied from the fragment.
				if (EBUtils.isBuildVersionCZ() && item.itemType() == XMLItem.GCM_FUND_SEARCH_ITEM_TYPE)
				{
					df.setOverridePrecision(4);
					df.setMaxPrecision(4);
				}

				// In either build, the fixing flag is passed on when set, and the metal flag only
				// together with it.
				if (EBUtils.isBuildVersionAT())
				{
					if (item.isErsteFixing())
					{
						df.setIsErsteFixing(true);
						if (item.isErsteMetal())
							df.setIsErsteMetal(true);
					}
				}
				else if (item.isErsteFixing())
				{
					df.setIsErsteFixing(true);
					if (item.isErsteMetal())
						df.setIsErsteMetal(true);
				}

				// The new detail fragment replaces the main content container.
				activity.setDetailContent(R.id.fragment_main_content, df, true);
			}
		}
	}

	@Override
	public void onResume()
	{
		// The superclass runs first, and the view is then logged with the current action bar title
		// and logging URL.
		super.onResume();

		Investment.getWADispatcher().logViewOfWatchlist(actionBarTitle, getLoggingURL());
	}

	// helper class for holding data
	public class WatchlistListAdapter extends PriceItemsListAdapter
	{
		/**
		 * Adapter that maps flat list positions onto the fragment's sections. It works on the
		 * enclosing fragment's sectionTitleArray and sectionDictionary rather than on a copy, so
		 * it reflects each new load as soon as the fields are replaced.
		 */
		public WatchlistListAdapter(Context context, WatchListFragment frag)
		{
			super(context, frag);
		}

		// -------------------------------------------------------
		// public int getCount() - How many items are in the data set represented by this Adapter.
		//-------------------------------------------------------
		@Override
		public int getCount()
		{
			// Sums the section sizes in title order; section headers are not counted here. It is 0
			// until the first non-empty load has set both fields.
			int r = 0;

			if (sectionDictionary != null && sectionTitleArray != null)
			{
				for (String aSectionTitleArray : sectionTitleArray)
				{
					List<XMLItem> l = sectionDictionary.get(aSectionTitleArray);
					r += l.size();
				}
			}
			else
				r = 0;
			return r;
		}

		@Override
		public int getSectionCount()
		{
			// The number of sections equals the number of sorted titles, or 0 before the first
			// load.
			return (sectionTitleArray == null ? 0 : sectionTitleArray.size());
		}

		// -------------------------------------------------------
		// public XMLItem getItem(int position, int section)
		// - Get the data item associated with the specified position in the data set.
		//-------------------------------------------------------
		@Override
		public XMLItem getItem(int position, int section)
		{
			// Takes a row within a section, not a flat position. It returns null when the section
			// index or the row is out of range, or before data exists.
			XMLItem item = null;

			if (sectionTitleArray != null && sectionDictionary != null)
			{
				int c = sectionTitleArray.size();
				if (section < c)
				{
					List<XMLItem> l = sectionDictionary.get(sectionTitleArray.get(section));

					// Bounds check on the row; position + 1 exceeding the section size means the
					// row is past its end.
					if (l.size() >= position + 1)
						item = l.get(position);
				}
			}
			return item;
		}

		// -------------------------------------------------------
		// public int getRow(int position)
		// - Get the row stored with the given list position from the sectionDictionary and sectionTitleArray
		//-------------------------------------------------------
		@Override
		public int getRow(int position)
		{
			// Converts a flat position into a row inside its section by subtracting the sizes of
			// the earlier sections. Example: section sizes [3, 2, 4] and position 4 give s = 3
			// after the first section; 2 + 3 > 4, so the row is 4 - 3 = 1.
			int r = 0;

			if (sectionTitleArray != null && sectionDictionary != null)
			{
				int s = 0;

				for (String aSectionTitleArray : sectionTitleArray)
				{
					List<XMLItem> l = sectionDictionary.get(aSectionTitleArray);

					if (l.size() + s > position)
					{
						return position - s;
					}

					s += l.size();
				}

				// For a position at or past the total count, the result is the total count minus
				// one.
				return s - 1;
			}

			return r;
		}

		// -------------------------------------------------------
		// public int getSection(int position)
		// - Get the data section associated with the specified position in the data set.
		//-------------------------------------------------------
		@Override
		public int getSection(int position)
		{
			// Same walk as getRow, but returns the section index. With sizes [3, 2, 4], positions
			// 0 to 2 give 0, positions 3 to 4 give 1, and positions 5 to 8 give 2.
			int r = 0;

			if (sectionTitleArray != null && sectionDictionary != null)
			{
				int c = sectionTitleArray.size();
				int s = 0;

				for (int i = 0; i < c; i++)
				{
					List<XMLItem> l = sectionDictionary.get(sectionTitleArray.get(i));

					if (l.size() + s > position)
					{
						return i;
					}

					s += l.size();
				}

				// A position at or past the total count is assigned to the last section; with no
				// sections the result is -1.
				return c - 1;
			}

			return r;
		}

		@Override
		protected boolean shouldUseHighFundRow()
		{
			// Returns false for every row of this adapter; the superclass decides what that means
			// for the layout.
			return false;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// The superclass builds and fills the row; only the name text may be rewritten
			// afterwards. The row's tag must be the superclass's ViewHolder.
			View v = super.getView(position, convertView, parent);

			ViewHolder holder = (ViewHolder)v.getTag();
			CharSequence text = holder.name.getText();

			int sRow = getRow(position);
			int section = getSection(position);
			XMLItem d = getItem(sRow, section);

			// True when the item's type name equals the fixings indicator text, ignoring case.
			boolean isOnlyFixing = d.getItemTypeName().equalsIgnoreCase(
					EBUtils.getStringFromResource(R.string.currencies_ebg_fixings_indicator));

			// Shortening is considered for currency items, or when the fragment's fixing flag is
			// set and the item is not fixings-only. In the AT branch below, the fragment flag must
			// be false, so there only currency items can be rewritten.
			if (d.itemType() == XMLItem.GCM_CURRENCY_SEARCH_ITEM_TYPE || (WatchListFragment.this.isErsteFixing && !isOnlyFixing))
			{
				if (EBUtils.isBuildVersionAT())
				{
					// AT build: the name is shortened only if the title is not a fixing screen,
					// the item is not flagged as fixing (or is fixings-only), the fragment flag is
					// off, and units are not used.
					if (!EBUtils.isErsteFixing(WatchListFragment.this.actionBarTitle)
							&& (!d.isErsteFixing() || isOnlyFixing) && !WatchListFragment.this.isErsteFixing
							&& !WatchListFragment.this.getShouldUseUnits())
					{
						// keep only the text inside the parentheses
						String regex = "(.*?)\\((.*?)\\)";
						// Each "prefix (inner)" match is replaced by its inner text, and text
						// after the last ")" stays. Example: "Euro (EUR/USD)" becomes "EUR/USD". A
						// name without parentheses comes back unchanged.
						String newText = text.toString().replaceAll(regex, "$2");

						// Short results are rejected: "Dollar (USD)" would give "USD", which has 3
						// characters, so the original name stays. "EUR/USD" has 7 characters and
						// is applied.
						if (newText != null && newText.length() > 6)
							holder.name.setText(newText);
					}
				}
				else
				{
					// Other build: the same rewrite and length limit, checked only against the
					// units setting.
					if (!WatchListFragment.this.getShouldUseUnits())
					{
						String regex = "(.*?)\\((.*?)\\)";
						String newText = text.toString().replaceAll(regex, "$2");
						if (newText != null && newText.length() > 6)
							holder.name.setText(newText);
					}
				}

			}

			// The view is returned whether or not its name text was changed.
			return v;
		}
	}
}
