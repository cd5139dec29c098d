/*
 * Shows know-how topics in a list and opens a detail fragment for the tapped one. Subclasses fill
 * the parallel titles and ids arrays, call afterViewCreate with an adapter once the layout exists,
 * and supply the detail fragment through detailFragmentInstance. On a click, the entries at the
 * same position in both arrays set the detail fragment's title, ID and action bar title before the
 * activity shows it in the main content area.
 */
package com.calmefen.investment.knowhow

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import com.calmefen.investment.Investment
import com.calmefen.investment.InvestmentActivity
import com.calmefen.investment.InvestmentFragment
import com.calmefen.investment.R
import com.calmefen.investment.extensions.color
import com.calmefen.investment.extensions.loadInvestmentsLogo

/**
 * Fragment which displays a list of know how topics.
 *
 * On item click it opens an empty detail fragment (KnowHowTutorialDetailFragment) set up for the selected know how topic.
 */
abstract class BaseKnowHowListFragment : InvestmentFragment(), AdapterView.OnItemClickListener {

    /**
     * Indexed by list position together with ids; both must follow the adapter's order.
     */
    @JvmField
    var titles: Array<String> = arrayOf()

    @JvmField
    var ids: Array<String> = arrayOf()

    override fun onItemClick(parent: AdapterView<*>, view: View, pos: Int, id: Long) {

        // Clicks beyond either array are ignored rather than throwing.
        if (pos < ids.size && pos < titles.size) {
            val itemId = ids[pos]
            val title = titles[pos]

            //empty detail fragment
            val detailFragment = detailFragmentInstance()
            detailFragment.title = title
            detailFragment.setID(itemId)
            // Each key gets a one-element array holding an empty string.
            detailFragment.arguments = emptyDetailBundle()
            detailFragment.setActionBarTitle(title)

            val activity = getActivity() as InvestmentActivity
            activity.setDetailContent(R.id.fragment_main_content, detailFragment, true)

            // The action bar title is also set on the app-wide activity from Investment.
            val mActivity = Investment.getActivity()
            val actionBar = mActivity.supportActionBar

            actionBar.title = title
        }
    }

    protected fun afterViewCreate(adapter: ArrayAdapter<String>) {
        // The list and logo views are looked up in the fragment's layout, so this must run after
        // that layout is set.
        val list = layout.findViewById(R.id.knowhowmain_listview) as ListView
        list.adapter = adapter

        list.cacheColorHint = Color.TRANSPARENT

        list.setDivider(ColorDrawable(getActivity().color(R.color.egMidBlue)))
        list.dividerHeight = 1

        list.onItemClickListener = this
        list.isTextFilterEnabled = false

        val logoView = layout.findViewById(R.id.logo_view) as ImageView
        logoView.loadInvestmentsLogo()
    }

    private fun emptyDetailBundle(): Bundle {
        val bundle = Bundle()
        bundle.putStringArray("urls", arrayOf(""))
        bundle.putStringArray(KNOW_HOW_BUNDLE_TITLES, arrayOf(""))
        bundle.putStringArray("types", arrayOf(""))
        return bundle
    }

    protected abstract fun detailFragmentInstance() : KnowHowTutorialDetailFragment
}
