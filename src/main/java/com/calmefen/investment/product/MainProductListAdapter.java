/*
 * Adapts an array of titles to rows from plain_listitem, each showing one title in a set typeface.
 */
package com.calmefen.investment.product;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calmefen.investment.R;
import com.calmefen.investment.util.EBUtils;

public class MainProductListAdapter extends ArrayAdapter<String> {
    protected LayoutInflater inflater;
    protected String[] titles;

    public MainProductListAdapter(Context context, String[] t) {
      // The base list is left empty; getCount below reports titles.length, so the rows follow the
      // titles array rather than ArrayAdapter's own items.
      super(context, R.layout.plain_listitem);
      this.inflater = LayoutInflater.from(context);
      this.titles = t;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
      View row = convertView;
      // Inflates only when no recycled row is offered; otherwise the old row is reused and its
      // text overwritten.
      if (row == null) {
        row = inflater.inflate(R.layout.plain_listitem, parent, false);
      }

      // Item name
      TextView name = (TextView) row.findViewById(R.id.name);
      name.setTypeface(EBUtils.getTypeface(2, getContext()));
      name.setText(this.titles[pos]);

      return row;
    }

    @Override
    public int getCount() {
      return titles.length;
    }
}
