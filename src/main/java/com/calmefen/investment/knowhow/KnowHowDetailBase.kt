/*
 * Shows one know-how entry in a WebView. After inflation, onViewCreated fetches the item for the
 * subclass's section and tID and builds HTML from the subclass's typeHtmlWrapper plus the
 * itemHtmlString rewrites. It loads that HTML against a per-language asset folder, then sets the
 * action bar title and logs the view.
 */
package com.calmefen.investment.knowhow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import com.calmefen.investment.R
import com.calmefen.investment.extensions.fontPx
import com.calmefen.investment.extensions.loadWithBase
import com.calmefen.investment.util.EBUtils
import com.calmefen.investment.xml.KnowHowDetailItem

abstract class KnowHowDetailBase : KnowHowTutorialDetailFragment() {

    abstract protected val section: KnowHowDetailSection

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val res = inflater.inflate(R.layout.knowhow_tutorial_detail, container, false)
        layout = res as ViewGroup
        return res
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        (getView().findViewById(R.id.tutorial_view) as WebView).setBackgroundColor(android.graphics.Color.TRANSPARENT)
        // Section values are lowercased before the lookup, so faq's "FAQ" becomes "faq".
        val item = KnowHowSqlRequest.getInstance().getDetails(section.value.toLowerCase(), tID)
        (getView().findViewById(R.id.tutorial_view) as WebView).loadWithBase("file:///android_asset/www/html/tutorials/${EBUtils.getLanguage()}/",
                item.itemHtmlString(activity.fontPx(R.dimen.detail_item_text_size)))

        val title = item.title
        sherlockActivity.supportActionBar.title = title
        logKnowHowDetailEvent(title, section)
    }

    abstract protected fun KnowHowDetailItem.typeHtmlWrapper(fontSize: Int): String

    /**
     * Only the exact text "font-size:11pt" is rewritten, for example to "font-size:16px" for a 16
     * px size; the wrappers' own "font-size: " has a space and stays as it is. Each "<br>" is
     * doubled.
     */
    fun KnowHowDetailItem.itemHtmlString(fontSize: Int): String =
            typeHtmlWrapper(fontSize)
                    .replace("font-size:11pt", "font-size:${fontSize}px")
                    .replace("<br>", "<br><br>")
}
