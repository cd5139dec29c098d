/*
 * Offers four product search categories as a list and, on tap, opens a paged
 * PriceItemsListFragment that loads that category's items under the current filter. The
 * constructor picks the titles and item types according to EBUtils.isBuildVersionAT(), keeping
 * both arrays parallel by index. makeFragment builds the list URL, logs the page view, fills the
 * argument bundle and sets sort items and precision on the new fragment.
 */
package com.calmefen.investment.product;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListFragment;
import com.calmefen.investment.Investment;
import com.calmefen.investment.InvestmentActivity;
import com.calmefen.investment.R;
import com.calmefen.investment.market.PriceItemsListFragment;
import com.calmefen.investment.util.EBUtils;
import com.calmefen.investment.xml.XMLItem;

public class ProductFilterSubfragment extends SherlockListFragment implements AdapterView.OnItemClickListener {
  /**
   * Fixed at four entries, indexed in step with itemTypes.
   */
  protected String[] titles = new String[4];
  protected int[] itemTypes = new int[4];
  protected MainProductListAdapter adapter;
  /**
   * Goes into the list URL and the page-view log; it is null unless setFilter was called.
   */
  protected String filter;
  private String actionBarTitle;

  public ProductFilterSubfragment() {
    // Both branches fill all four slots of each array.
    if (EBUtils.isBuildVersionAT()) {
      titles[0] = EBUtils.getStringFromResource(R.string.search_bonds);
      titles[1] = EBUtils.getStringFromResource(R.string.search_struct_prod);
      titles[2] = EBUtils.getStringFromResource(R.string.search_leverage);
      titles[3] = EBUtils.getStringFromResource(R.string.search_interest_caps);

      itemTypes[0] = XMLItem.GCM_BOND_SEARCH_ITEM_TYPE;
      itemTypes[1] = XMLItem.GCM_STRUCT_PROD_SEARCH_ITEM_TYPE;
      itemTypes[2] = XMLItem.GCM_WARRANT_SEARCH_ITEM_TYPE;
      itemTypes[3] = XMLItem.GCM_INT_CAP_WARRANT_SEARCH_ITEM_TYPE;
    } else {
      titles[0] = EBUtils.getStringFromResource(R.string.search_funds);
      titles[1] = EBUtils.getStringFromResource(R.string.search_bonds);
      titles[2] = EBUtils.getStringFromResource(R.string.search_premium_deposits);
      titles[3] = EBUtils.getStringFromResource(R.string.search_certificates);

      itemTypes[0] = XMLItem.GCM_FUND_SEARCH_ITEM_TYPE;
      itemTypes[1] = XMLItem.GCM_BOND_SEARCH_ITEM_TYPE;
      itemTypes[2] = XMLItem.GCM_PREMIUM_DEPOSIT_SEARCH_ITEM_TYPE;
      itemTypes[3] = XMLItem.GCM_CERTIFICATE_SEARCH_ITEM_TYPE;
    }

  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    setEmptyText(EBUtils.getTitle(R.string.nodata));
    ((TextView) getListView().getEmptyView()).setTextColor(getActivity().getResources().getColor(R.color.egMidBlue));

    // Prepare list adapter
    adapter = new MainProductListAdapter(getActivity(), titles);
    // The adapter and click listener are set on the ListView itself, so taps arrive in
    // onItemClick.
    this.getListView().setAdapter(adapter);
    getListView().setCacheColorHint(Color.TRANSPARENT);
    getListView().setDivider(new ColorDrawable(getActivity().getResources().getColor(R.color.egMidBlue)));
    getListView().setDividerHeight(1);
    getListView().setOnItemClickListener(this);

    setListShown(true);
  }

  /**
   * Opens PriceItemsListFragment and sets proper settings
   */
  @Override
  public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
    // pos indexes both arrays directly.
    int itemType = this.itemTypes[pos];
    String name = titles[pos];

    PriceItemsListFragment p_fragment = makeFragment(itemType, name);

    InvestmentActivity activity = ((InvestmentActivity) getActivity());
    activity.setDetailContent(R.id.fragment_main_content, p_fragment, true);

    ActionBar ab = getSherlockActivity().getSupportActionBar();
    ab.setTitle(this.titles[pos]);
  }

  public void onNothingSelected(AdapterView<?> p) {

  }

    private PriceItemsListFragment makeFragment(int itemType, String name) {
    // The target fragment takes string arrays, so the numeric type is stored as its decimal
    // string; the subtype is fixed at "1".
    final String[] itemTypes = {Integer.toString(itemType)};
    final String[] itemSubTypes = {"1"};

    /* Arguments to set in fragment for display */
    Bundle args = new Bundle();

    /* Put all needed values in a bundle */
    String itemListURL = EBUtils.getProductSubtypeItemsURL(itemType, -1, filter, null, EBUtils.getDefaultBlocksize(), 0,
        EBUtils.getDefaultSortFilter(), EBUtils.getDefaultSortDirection());
    
    // The page view is logged with the filter, the search type's text name and a logging form of
    // the list URL, which is built from the type, the filter and the default block size, sort
    // filter and direction.
    String searchTypeName = EBUtils.getSearchTypeTextNameForSearchType(itemType);
    Investment.getWADispatcher().logViewOfProductFilterPage(filter, searchTypeName,"",EBUtils.buildLoggingURL(itemListURL));

    final String[] urls = {itemListURL};
    final String[] titles = {name};
    args.putStringArray("urls", urls);
    args.putStringArray("titles", titles);
    args.putStringArray("types", itemTypes);
    args.putStringArray("subtypes", itemSubTypes);
    args.putString("screenTitle", name);

    /* Set fragment to contain the chosen directory */
    PriceItemsListFragment df = new PriceItemsListFragment();
    // Sort options are chosen by item type, and paging is switched on for the new fragment.
    String[] sortFilter = EBUtils.getSortItemsForSortType(itemType);
    df.setSortFilter(sortFilter);
    df.setArguments(args);
    df.setIsPagedView(true);

    // Funds show exactly 4 decimals; every other type shows at least 2 and at most 4.
    if (itemTypes[0].equals(Integer.toString(XMLItem.GCM_FUND_SEARCH_ITEM_TYPE))) {
      df.setOverridePrecision(4);
      df.setMaxPrecision(4);
    } else {
      df.setOverridePrecision(2);
      df.setMaxPrecision(4);
    }
    return df;
  }

  /**
   * Takes effect on the next tap, since makeFragment reads the field then.
   */
  public void setFilter(String filter) {
    this.filter = filter;
  }

  public String getFilter() {
    return this.filter;
  }

  /**
   * Stores the title for onResume and sets it on the action bar at once.
   */
  public void setActionBarTitle(String title) {
    this.actionBarTitle = title;
    Investment.getActivity().getSupportActionBar().setTitle(title);
  }

  @Override
  public void onResume() {
    // Restores the stored title on return, since onItemClick set it to the tapped category's name.
    if (null != actionBarTitle) {
      Investment.getActivity().getSupportActionBar().setTitle(actionBarTitle);
    }
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
  }
}
