/*
 * Builds the glossary list on the same pattern as the FAQ list, reading the "glossary" section. It
 * adds alphabetical navigation: the adapter implements SectionIndexer, and a SideSelector is
 * attached to the list view. getSections builds two parallel lists, the section letters and the
 * position where each section starts. getPositionForSection and getSectionForPosition only read
 * those lists, so getSections must run before either lookup, or the lists are still null. Only
 * adjacent titles are compared when sections are found, so the titles must already be grouped by
 * first letter. Otherwise the same letter appears again as a separate section.
 */
package com.calmefen.investment.knowhow;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.calmefen.investment.Investment;
import com.calmefen.investment.R;
import com.calmefen.investment.util.EBUtils;
import com.calmefen.investment.util.SideSelector;
import com.calmefen.investment.xml.KnowHowListItem;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

import org.jetbrains.annotations.NotNull;

public class KnowHowGlossaryListFragment extends KnowHowFaqListFragment {

    /**
     * Repeats the FAQ loading steps instead of calling super.onCreateView. Only the table section,
     * the adapter type, the side selector and the title differ.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        layout = (ViewGroup) inflater.inflate(R.layout.knowhow_main, container, false);
        // The list view is looked up here so the side selector can be bound to it further down.
        ListView lv = (ListView) layout.findViewById(R.id.knowhowmain_listview);
        Vector<KnowHowListItem> titleVector = KnowHowSqlRequest.getInstance().getAllTitles("glossary");
        String[] headers = null;
        titles = new String[titleVector.size()];
        ids = new String[titleVector.size()];
        for (int x = 0; x < titleVector.size(); x++) {
            titles[x] = Html.fromHtml(titleVector.get(x).getTitle()).toString().replace("\n", "");
            ids[x] = titleVector.get(x).getId();
        }

        adapter = new KnowHowGlossaryListAdapter(getActivity(), titles, headers);
        super.afterViewCreate(adapter);

        SideSelector ss = (SideSelector) layout.findViewById(R.id.side_selector);
        // The knowhow_main layout is shared with the FAQ screen, which never touches this view, so
        // only the glossary shows the selector.
        ss.setVisibility(View.VISIBLE);
        ss.setListView(lv);
        getSherlockActivity().getSupportActionBar().setTitle(R.string.tutorial_glossary);
        Investment.getWADispatcher().logViewOfKnowHowOverviewPage(EBUtils.getStringFromResource(R.string.tutorial_glossary),
                "Glossary",
                EBUtils.getStringFromResource(R.string.tutorial_glossary));
        return layout;
    }

    @Override
    @NotNull
    protected KnowHowTutorialDetailFragment detailFragmentInstance() {
        return new KnowHowGlossaryDetailFragment();
    }

    class KnowHowGlossaryListAdapter extends KnowHowFaqListAdapter implements SectionIndexer {
        private ArrayList<String> sections;
        private ArrayList<Integer> positions;

        /**
         * Create a new KnowHowGlossaryListAdapter
         *
         * @param context  The context where the {@link ListView} associated with
         *                 this {@link ListAdapter} is running
         * @param titleList The list of titles
         * @param headerList The list of headers (unused)
         */
        public KnowHowGlossaryListAdapter(Context context, String[] titleList, String[] headerList) {
            super(context, titleList, headerList);

        }

        /**
         * Looks up the start position recorded by getSections. Section indexes at or past the list
         * size take the first branch instead of indexing out of range.
         */
        public int getPositionForSection(int section) {
            if (section >= positions.size()) {
                return positions.size() - 1;
            } else {
                return positions.get(section);
            }
        }

        /**
         * Finds the section whose letter equals the title's first character, ignoring case. For
         * example, with sections ["A", "B"] the title "beta" gives "b", which matches "B" at index
         * 1. A title whose letter has no section falls back to the last section.
         */
        public int getSectionForPosition(int position) {
            String title = getItem(position);
            String secStr = title.substring(0, 1);
            for (int count = 0; count < positions.size(); count++) {
                if (sections.get(count).compareToIgnoreCase(secStr) == 0) {
                    return count;
                }
            }
            return sections.size() - 1;

        }

        /**
         * Rebuilds both lists on every call. A new section starts whenever an item's first
         * character differs, ignoring case, from the previous item's. For titles ["aktie",
         * "Anleihe", "Bond"] the result is sections ["A", "B"] with positions [0, 2]. Letters are
         * uppercased with German locale rules.
         */
        public Object[] getSections() {
            int max = getCount(), i;

            String letter = "", tmpStr;
            sections = new ArrayList<String>();
            positions = new ArrayList<Integer>();


            for (i = 0; i < max; i++) {
                tmpStr = getItem(i).substring(0, 1);
                if (tmpStr.compareToIgnoreCase(letter) != 0) {
                    letter = tmpStr;
                    sections.add(letter.toUpperCase(Locale.GERMANY));
                    positions.add(Integer.valueOf(i));
                }
            }

            return sections.toArray();
        }
    }
}
