/*
 * Lists tutorial entries that arrive through fragment arguments instead of from the database.
 * Titles, headers and ids come as string arrays under "titles", "headers" and "ids", and a
 * SubKnowHowListAdapter shows each title, with an uppercase header above it when one exists for
 * that position. This class does not override onItemClick, so taps use the inherited handling.
 * detailFragmentInstance supplies a plain KnowHowTutorialDetailFragment. The overview log uses the
 * fixed label "Tutorials".
 */
package com.calmefen.investment.knowhow;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calmefen.investment.Investment;
import com.calmefen.investment.R;
import com.calmefen.investment.util.EBUtils;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class KnowHowSubListFragment extends BaseKnowHowListFragment
        implements AdapterView.OnItemClickListener {

    protected SubKnowHowListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        layout = (ViewGroup) inflater.inflate(R.layout.knowhow_main, container, false);
        String[] headers = null;
        // The arguments must provide "titles" and "headers": getCount reads titles.length and
        // getView reads headings.length, so either being absent causes a NullPointerException once
        // the list draws.
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            titles = bundle.getStringArray("titles");
            headers = bundle.getStringArray("headers");
            ids = bundle.getStringArray("ids");
        }

        adapter = new SubKnowHowListAdapter(
                getActivity(), getActivity(), titles, headers);
        super.afterViewCreate(adapter);
        Investment.getWADispatcher().logViewOfKnowHowOverviewPage(EBUtils.getStringFromResource(R.string.knowhow),
                "Tutorials",
                EBUtils.getStringFromResource(R.string.knowhow));
        return layout;
    }

    public class SubKnowHowListAdapter extends ArrayAdapter<String> {
        protected Context context;
        protected Activity activity;
        protected String[] titles, headings;

        /**
         * Create a new SubKnowHowListAdapter
         *
         * @param context  The context where the {@link ListView} associated with
         *                 this {@link ListAdapter} is running
         * @param activity The activity that is necessary for showing dialogs
         */
        public SubKnowHowListAdapter(Context context, Activity activity, String[] titleList, String[] headingList) {
            // Super receives no objects, so ArrayAdapter's own list stays empty. That is why
            // getCount is overridden and getView reads the titles array instead of calling
            // getItem.
            super(context, R.layout.plain_listitem);
            this.context = context;
            this.activity = activity;
            titles = titleList;
            headings = headingList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = getActivity().getLayoutInflater();
                v = vi.inflate(R.layout.sub_listitem, parent, false);
            }

            final TextView headerText = (TextView) v.findViewById(R.id.header);

            String headerStr;
            // A header shows only when the headings array reaches this position and holds a
            // non-null value there. For example, headings ["Basics", null] with three titles gives
            // "BASICS" above row 0 and no header on rows 1 and 2.
            if (headings.length > position && headings[position] != null){
                headerStr = headings[position];
            } else {
                headerStr = null;
            }
            if (headerStr != null) {
                // Uppercasing follows German locale rules whatever the device locale is.
                headerStr = headerStr.toUpperCase(Locale.GERMANY);
                headerText.setTypeface(EBUtils.getTypeface(3, getContext()));
                headerText.setVisibility(View.VISIBLE);
                headerText.setText(headerStr);
            } else {
                headerText.setVisibility(View.GONE);
            }

            final TextView ContentText = (TextView) v.findViewById(R.id.name);
            ContentText.setTypeface(EBUtils.getTypeface(2, getContext()));

            String contentStr = titles[position];
            ContentText.setText(contentStr);

            return v;
        }

        /**
         * The row count comes from the titles array because the superclass was given no items.
         */
        public int getCount() {
            return titles.length;
        }
    }

    @Override
    @NotNull
    protected KnowHowTutorialDetailFragment detailFragmentInstance() {
        return new KnowHowTutorialDetailFragment();
    }
}
