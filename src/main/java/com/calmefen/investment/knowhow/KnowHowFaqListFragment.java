/*
 * Builds the FAQ list screen. It reads the id and question of every row in the "faq" section
 * through KnowHowSqlRequest, turns each HTML title into plain one-line text, and stores titles and
 * ids as parallel arrays in fields inherited from the base class, so index x of one matches index
 * x of the other. Those titles feed a KnowHowFaqListAdapter, which is handed to the base class
 * through afterViewCreate. A tap is forwarded to the base class only after the adapter maps the
 * tapped position back to a title index. detailFragmentInstance overrides the base hook to supply
 * a KnowHowFaqDetailFragment.
 */
package com.calmefen.investment.knowhow;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calmefen.investment.Investment;
import com.calmefen.investment.R;
import com.calmefen.investment.util.AutoResizeTextView;
import com.calmefen.investment.util.EBUtils;
import com.calmefen.investment.xml.KnowHowListItem;

import java.util.Vector;

import org.jetbrains.annotations.NotNull;

public class KnowHowFaqListFragment extends BaseKnowHowListFragment
        implements AdapterView.OnItemClickListener{

    protected KnowHowFaqListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        layout = (ViewGroup) inflater.inflate(R.layout.knowhow_main, container, false);
        // getAllTitles closes the database before it returns. Its query has no ORDER BY, so the
        // list shows rows in whatever order SQLite yields them.
        Vector<KnowHowListItem> titleVector = KnowHowSqlRequest.getInstance().getAllTitles("faq");
        // The FAQ rows have no headers. The adapter accepts this null but never reads it.
        String[] headers = null;
        titles = new String[titleVector.size()];
        ids = new String[titleVector.size()];
        for (int x = 0;x < titleVector.size();x++){
            // Html.fromHtml can leave newlines after block tags such as <p>, and the replace
            // removes them so each title is a single line. The titles array later serves as the
            // lookup table in getItemId, so it must hold exactly the strings the adapter displays.
            titles[x] = Html.fromHtml(titleVector.get(x).getTitle()).toString().replace("\n", "");
            ids[x] = titleVector.get(x).getId();
        }

        adapter = new KnowHowFaqListAdapter(
                getActivity(), titles, headers);
        super.afterViewCreate(adapter);
        getSherlockActivity().getSupportActionBar().setTitle(R.string.tutorial_faq);
        // Logs the overview view with the localized FAQ name and the fixed label "FAQ".
        Investment.getWADispatcher().logViewOfKnowHowOverviewPage(EBUtils.getStringFromResource(R.string.tutorial_faq),
                "FAQ",
                EBUtils.getStringFromResource(R.string.tutorial_faq));
        return layout;
    }

    /**
     * Array adapter over the plain-text titles. getItemId turns a row back into its index in the
     * same array, and onItemClick relies on that index.
     */
    public class KnowHowFaqListAdapter extends ArrayAdapter<String> {
        protected String[] titles;
        
        /**
         * Create a new KnowHowFaqListAdapter
         *
         * @param context The context where the {@link ListView} associated with
         *                this {@link ListAdapter} is running
         * @param titleList The list of titles
         * @param headerList The list of headers (unused)
         */
        public KnowHowFaqListAdapter (Context context, String[] titleList, String[] headerList){
            // Passing titleList to super makes getItem and getCount read from this same array.
            super (context, R.layout.plain_listitem, titleList);
            titles = titleList;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // Recycles convertView when the list offers one. Otherwise it inflates sub_listitem,
            // which has both a header and a name view, instead of the plain_listitem given to
            // super.
            if (v == null) {
                LayoutInflater vi = getActivity().getLayoutInflater();
                v = vi.inflate(R.layout.sub_listitem, parent, false);
            }

            TextView headerText = (TextView) v.findViewById(R.id.header);
            // Headers are always hidden because FAQ rows never have one.
            headerText.setVisibility(View.GONE);

            final AutoResizeTextView ContentText = (AutoResizeTextView) v.findViewById(R.id.name);

            // A multiplier of 0.8 draws lines closer together than the font's normal spacing.
            ContentText.setLineSpacing(0, 0.8f);

            ContentText.setMinTextSize(8.0f);
            ContentText.setTypeface(EBUtils.getTypeface(2, getContext()));

            ContentText.setText(getItem(position));

            
            return v;
        }
        
        /**
         * Linear search that returns the index of the first entry equal to the row's title. With
         * duplicate titles, for example ["A", "B", "A"], position 2 yields 0. It returns -1 when
         * no entry matches.
         */
        @Override
        public long getItemId(int position) {
            String title = getItem(position);
            for (int mapItemCount = 0; mapItemCount < titles.length; mapItemCount++){
                if (title.equals(titles[mapItemCount])){
                    return mapItemCount;
                }
            }
            return -1;
        }
    }

    @Override
    @NotNull
    protected KnowHowTutorialDetailFragment detailFragmentInstance() {
        return new KnowHowFaqDetailFragment();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // Positions that do not resolve to a title index are ignored instead of being passed to
        // the base click handling.
        if (adapter.getItemId(pos) != -1){
            super.onItemClick(parent, view, pos, id);
        }
    }

}
