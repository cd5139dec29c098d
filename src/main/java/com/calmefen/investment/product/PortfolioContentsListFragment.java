/*
 * Shows a list of real-estate portfolio entries supplied through setPFData, with a reload action
 * in the options menu and a receiver that tracks login changes. onActivityCreated creates the
 * adapter and the receiver and fills the list from pfData, and reloadFragment refills it from the
 * same list. The receiver is registered in onResume and unregistered in onPause, so it listens
 * only while the fragment is resumed. On each login broadcast it compares the controller's status
 * with lastStatusIsLoggedIn and updates that field. Each row binds through a view holder kept in
 * the row's tag.
 */
package com.calmefen.investment.product;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.calmefen.investment.Investment;
import com.calmefen.investment.R;
import com.calmefen.investment.ReloadableFragment;
import com.calmefen.investment.extensions.PicassoEx;
import com.calmefen.investment.research.ResearchLoginController;
import com.calmefen.investment.util.EBUtils;
import com.calmefen.investment.xml.XMLDetailItem;
import com.calmefen.investment.xml.XMLDetailItem.PortfolioListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * product portfolio related fragment.
 */
public class PortfolioContentsListFragment extends SherlockListFragment implements ReloadableFragment {
  protected PortfolioItemsListAdapter adapter;
  /**
   * Must be set through setPFData before onActivityCreated for rows to appear; null gives an empty
   * list showing the no-data text.
   */
  protected ArrayList<PortfolioListItem> pfData;
  protected BroadcastReceiver receiver;
  protected String actionBarTitle = null;
  /**
   * Login state recorded at the last change; it starts false, so a first broadcast while logged in
   * counts as a change.
   */
  protected boolean lastStatusIsLoggedIn = false;

  public void setPFData(ArrayList<PortfolioListItem> pfd) {
    this.pfData = pfd;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    setEmptyText(EBUtils.getTitle(R.string.nodata));
    ((TextView) getListView().getEmptyView()).setTextColor(getActivity().getResources().getColor(R.color.egMidBlue));

    // Prepare list adapter
    adapter = new PortfolioItemsListAdapter(getActivity());
    setListAdapter(adapter);

    // Hides the list while the adapter is filled; it is shown again once setData has run.
    setListShown(false);
    receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // When a login broadcast arrives and the controller's status differs from
        // lastStatusIsLoggedIn, the field takes the current status.
        if (intent.getAction().equals(EBUtils.LOGIN_INTENT)) {
          if (changedLoginStatus()) { // login state changed
            setLoginStatus(ResearchLoginController.isLoggedIn());
          }
        }
      }
    };
    getListView().setCacheColorHint(Color.TRANSPARENT);
    getListView().setDivider(new ColorDrawable(getActivity().getResources().getColor(R.color.egMidBlue)));
    getListView().setDividerHeight(1);

    adapter.setData(this.pfData);
    // Shows the list with animation only when the fragment is already resumed, and without it
    // otherwise.
    if (isResumed()) {
      setListShown(true);
    } else {
      setListShownNoAnimation(true);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true); // otherwise onCreateOptionsMenu() won't be called
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // ActionBar Menu
    if (null != menu) {
      MenuItem menu_item = menu.findItem(R.id.menu_reload);
      // The reload item is inflated only when the menu does not yet hold it, so repeated calls add
      // no duplicate.
      if (menu_item == null) {
        inflater.inflate(R.menu.reload_menu, menu);
      }
    }
    super.onCreateOptionsMenu(menu, inflater);
    // The activity's login icons are updated each time the menu is built.
    Investment.getActivity().updateCurrentLoginIcons();
  }

  /**
   * Refills the adapter from the current pfData, so a list passed in by a later setPFData call
   * appears here; the list is hidden, then shown again around the refill.
   */
  public void reloadFragment() {
    setListShown(false);
    adapter.setData(this.pfData);

    if (isResumed()) {
      setListShown(true);
    } else {
      setListShownNoAnimation(true);
    }
  }

  public class PortfolioItemsListAdapter extends ArrayAdapter<PortfolioListItem> {

    public PortfolioItemsListAdapter(Context context, int id) {
      super(context, id);
    }

    public PortfolioItemsListAdapter(Context context) {
      this(context, R.layout.immofund_listitem);
    }

    /**
     * Replaces the adapter contents with data, keeping its order; null just clears the list.
     */
    public void setData(List<PortfolioListItem> data) {
      clear();
      if (data != null) {
        for (PortfolioListItem item : data) {
          add(item);
        }
      }
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
      PFItemViewHolder holder;
      View row = convertView;

      // A new row has its child views looked up once and kept in a holder in the row's tag;
      // recycled rows reuse that holder and skip findViewById.
      if (row == null) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        row = inflater.inflate(R.layout.immofund_listitem, parent, false);

        holder = new PFItemViewHolder();
        holder.name = (TextView) row.findViewById(R.id.name);
        holder.descriptionTitle = (TextView) row.findViewById(R.id.description_title);
        holder.description = (TextView) row.findViewById(R.id.description_text);
        holder.areaTitle = (TextView) row.findViewById(R.id.sqm_title);
        holder.area = (TextView) row.findViewById(R.id.sqm_text);
        holder.addressTitle = (TextView) row.findViewById(R.id.address_title);
        holder.address = (TextView) row.findViewById(R.id.address_text);
        holder.usageTitle = (TextView) row.findViewById(R.id.purpose_title);
        holder.usage = (TextView) row.findViewById(R.id.purpose_text);
        holder.priceTitle = (TextView) row.findViewById(R.id.price_title);
        holder.price = (TextView) row.findViewById(R.id.price_text);
        holder.purchaseDateTitle = (TextView) row.findViewById(R.id.purchase_date_title);
        holder.purchaseDate = (TextView) row.findViewById(R.id.purchase_date_text);
        holder.thumbnail = (ImageView) row.findViewById(R.id.thumbnail);

        row.setTag(holder);
      } else {
        holder = (PFItemViewHolder) row.getTag();
      }

      // Reads the item through the fragment's adapter field, which onActivityCreated set to this
      // same adapter.
      PortfolioListItem pfItem = adapter.getItem(pos);

      // The name line joins zip, city, street and country; the address line below leaves the
      // street out.
      holder.name.setText(pfItem.zip + " " + pfItem.city + ", " + pfItem.street + ", " + pfItem.country);
      holder.descriptionTitle.setText(pfItem.descriptionTitle);
      holder.description.setText(pfItem.description);
      // Each title label gets a trailing colon added to the item's title text.
      holder.areaTitle.setText(pfItem.areaTitle + ":");
      holder.area.setText(pfItem.area);
      holder.addressTitle.setText(pfItem.addressTitle + ":");
      holder.address.setText(pfItem.zip + " " + pfItem.city + ", " + pfItem.country);
      // Set on every bind, so recycled rows always allow up to two lines. setSingleLine(false)
      // lifts any line limit, so it comes first.
      holder.address.setSingleLine(false);
      holder.address.setMaxLines(2);
      holder.usageTitle.setText(pfItem.usageTitle + ":");
      holder.usage.setText(pfItem.usage);
      holder.priceTitle.setText(pfItem.valueTitle + ":");
      holder.price.setText(pfItem.value);
      holder.purchaseDateTitle.setText(pfItem.purchaseDateTitle + ":");
      // The purchase date is formatted through XMLDetailItem before display.
      holder.purchaseDate.setText(XMLDetailItem.formatOutputStringAsDatetime(pfItem.purchaseDate));

      // The thumbnail URL is built from the building ID and the hashed ID and loaded with the
      // default placeholder.
      PicassoEx.loadDefPlaceholder(holder.thumbnail, EBUtils.getRealEstateImageURL(pfItem.buildingID, pfItem.hashedID));

      return row;
    }
  }

  /**
   * Holds the child views of one row so that getView can bind them without looking them up again.
   */
  static class PFItemViewHolder {
    public TextView name;
    public TextView descriptionTitle;
    public TextView description;
    public TextView areaTitle;
    public TextView area;
    public TextView addressTitle;
    public TextView address;
    public TextView usageTitle;
    public TextView usage;
    public TextView priceTitle;
    public TextView price;
    public TextView purchaseDateTitle;
    public TextView purchaseDate;
    public ImageView thumbnail;
  }

  /**
   * Stores the title for onResume and applies it to the action bar at once.
   */
  public void setActionBarTitle(String title) {
    this.actionBarTitle = title;
    Investment.getActivity().getSupportActionBar().setTitle(title);
  }

  @Override
  public void onResume() {
    IntentFilter intf = new IntentFilter();
    intf.addAction(EBUtils.LOGIN_INTENT);
    // receiver is created in onActivityCreated, which runs before onResume, so it is non-null
    // here; this registration pairs with the unregister in onPause.
    getActivity().registerReceiver(receiver, intf);

    if (null != actionBarTitle) {
      Investment.getActivity().getSupportActionBar().setTitle(actionBarTitle);
    }
    super.onResume();
  }

  @Override
  public void onPause() {
    // Unregisters before super.onPause, matching the registration made in onResume.
    getActivity().unregisterReceiver(receiver);
    super.onPause();
  }

  public boolean changedLoginStatus() {
    // True when the controller's current status differs from the one recorded last.
    return ResearchLoginController.isLoggedIn() != lastStatusIsLoggedIn;
  }

  public void setLoginStatus(boolean realStatus) {
    lastStatusIsLoggedIn = realStatus;
  }

}
