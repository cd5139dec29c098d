/*
 * Shows a list of names passed in as fragment arguments, each optionally preceded by an
 * upper-cased heading, and opens a PriceItemsListFragment for the tapped row. onAttach copies the
 * argument arrays into fields, and onActivityCreated builds the adapter from them. onListItemClick
 * reads the entry at the tapped position from each parallel array to fill the new fragment's
 * arguments. Precisions, units and comparators are optional, are given through setters before
 * display, and are read only on click.
 */
package com.calmefen.investment.market;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.calmefen.investment.Investment;
import com.calmefen.investment.InvestmentActivity;
import com.calmefen.investment.R;
import com.calmefen.investment.util.EBUtils;
import com.calmefen.investment.xml.XMLItem;

import java.util.Comparator;
import java.util.Locale;

/**
 * creates a sublist, populates it with item-names and sets a PriceItemsListFragment as target on item click.
 */
public class SubListFragment extends ListFragment {
  /**
   * Row labels from the "titles" argument; the other per-row arrays are read at the same position,
   * so they must run parallel to this one.
   */
  protected String[] items;
  protected String[] subActivities;
  protected String[] itemTypes;
  protected String[] itemSubtypes;
  /**
   * Per-row precision override; an entry equal to XMLItem.OVERRIDE_PRECISION_NONE leaves the
   * target fragment's precision alone. When an entry is used, maxPrecisions is read at the same
   * index.
   */
  protected int[] precisions;
  protected int[] maxPrecisions;
  /**
   * Per-row unit setting; an entry of 0 passes nothing on.
   */
  protected int[] useUnits;
  protected String[] headings;
  protected SubListAdapter adapter;
  /**
   * Reapplied as the action bar title in onResume when non-null.
   */
  protected String actionBarTitle = null;
  protected Comparator<XMLItem>[] itemComparators;
  protected boolean isPagedView = false;

  public SubListFragment() {
  }

  public void setIsPagedView(boolean ipv) {
    isPagedView = ipv;
  }

  public void setPrecisions(int[] precisionValues) {
    precisions = precisionValues;
  }

  public void setMaxPrecisions(int[] maxValues) {
    maxPrecisions = maxValues;
  }

  public void setUseUnits(int[] units) {
    useUnits = units;
  }

  public void setComparators(Comparator<XMLItem>[] com) {
    itemComparators = com;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    setEmptyText(EBUtils.getTitle(R.string.nodata));
    ((TextView) getListView().getEmptyView()).setTextColor(getActivity().getResources().getColor(R.color.egMidBlue));

    // Runs after onAttach, so items and headings already hold the argument arrays.
    adapter = new SubListAdapter(getActivity(), items, headings);
    setListAdapter(adapter);
    setListShown(true);
    getListView().setCacheColorHint(Color.TRANSPARENT);
    getListView().setDivider(new ColorDrawable(getActivity().getResources().getColor(R.color.egMidBlue)));
    getListView().setDividerHeight(1);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    /* Retrieve arguments passed to fragment from its creator */
    items = getArguments().getStringArray("titles");
    headings = getArguments().getStringArray("headings");
    subActivities = getArguments().getStringArray("subActivities");
    itemTypes = getArguments().getStringArray("types");
    itemSubtypes = getArguments().getStringArray("subtypes");
  }

  @Override
  public void onListItemClick(ListView list, View v, int position, long id) {
    super.onListItemClick(list, v, position, id);

    /* Arguments to set in fragment for display */
    Bundle args = new Bundle();

    /* Put all needed values in a bundle */
    String[] urls = {subActivities[position]};
    // The target gets one-element arrays describing only the tapped row; its title slot is null,
    // and the visible name travels separately as screenTitle and as the action bar title.
    String[] titles = {null};
    String[] itemTypes = {this.itemTypes[position]};
    String[] itemSubTypes = {this.itemSubtypes[position]};
    Comparator<XMLItem> comp = null;
    // Comparators are optional and may be shorter than the list; a null array or a row past its
    // end gives a null comparator.
    if (null != itemComparators && itemComparators.length > position) {
      comp = itemComparators[position];
    }
    args.putStringArray("urls", urls);
    args.putStringArray("titles", titles);
    args.putStringArray("types", itemTypes);
    args.putStringArray("subtypes", itemSubTypes);
    args.putString("screenTitle", this.items[position]);

    /* Set fragment to contain the chosen directory */
    PriceItemsListFragment df = new PriceItemsListFragment();
    df.setArguments(args);
    df.setActionBarTitle(this.items[position]);
    df.setComparator(comp);

    // Example: with precisions {2, NONE}, a tap on row 0 sets override 2 and max maxPrecisions[0],
    // while row 1 sets neither; units apply separately when their entry is non-zero.
    if (null != precisions) {
      if (precisions[position] != XMLItem.OVERRIDE_PRECISION_NONE) {
        df.setOverridePrecision(precisions[position]);
        df.setMaxPrecision(maxPrecisions[position]);
      }
      if (null != useUnits && useUnits.length > position) {
        if (useUnits[position] != 0) {
          df.setUseUnits(useUnits[position]);
        }
      }
    }

    /* Replace current fragment with new */
    InvestmentActivity activity = ((InvestmentActivity) getActivity());
    // The new fragment replaces the content of fragment_main_content, and the action bar title is
    // then set to the tapped row's name.
    activity.setDetailContent(R.id.fragment_main_content, df, true);

    ActionBar ab = activity.getSupportActionBar();
    ab.setTitle(this.items[position]);
  }

  /**
   * Binds each position to a row with an optional heading and a name, using the arrays given at
   * construction.
   */
  public class SubListAdapter extends ArrayAdapter<String> {
    protected Context context;
    protected String[] items;
    protected String[] headings;

    public SubListAdapter(Context context, String[] i, String[] h) {
      super(context, android.R.layout.simple_list_item_2, i);
      this.context = context;
      this.items = i;
      this.headings = h;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
      View row = convertView;
      if (row == null) {
        LayoutInflater inflater = SubListFragment.this.getActivity().getLayoutInflater();
        row = inflater.inflate(R.layout.sub_listitem, parent, false);
      }

      TextView heading = (TextView) row.findViewById(R.id.header);
      // The heading shows only if the headings array reaches this position and holds a non-null
      // entry; setting GONE otherwise matters because a recycled row may still show an earlier
      // heading.
      if (this.headings.length > pos && this.headings[pos] != null) {
        String headingTitle = this.headings[pos];
        // Upper-casing follows German locale rules whatever the device locale is.
        headingTitle = headingTitle.toUpperCase(Locale.GERMANY);

        heading.setTypeface(EBUtils.getTypeface(3, getContext()));
        heading.setVisibility(View.VISIBLE);
        heading.setText(headingTitle);
      } else {
        heading.setVisibility(View.GONE);
      }
      // Item name
      TextView name = (TextView) row.findViewById(R.id.name);
      name.setTypeface(EBUtils.getTypeface(2, getContext()));
      name.setText(this.items[pos]);


      return row;
    }

    /**
     * Row count comes from items alone, so headings may be shorter; getView guards for that.
     */
    public int getCount() {
      return this.items.length;
    }
  }

  @Override
  public void onResume() {
    // Restores the stored title on return, since onListItemClick replaced it with the tapped row's
    // name.
    if (null != actionBarTitle) {
      Investment.getActivity().getSupportActionBar().setTitle(actionBarTitle);
    }
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  public void setActionBarTitle(String title) {
    this.actionBarTitle = title;
  }
}
