/*
 * Renders a glossary item for KnowHowDetailBase as a transparent HTML page: a title heading, a
 * rule, then the text. Unlike the FAQ page, this one adds no closing paragraph tag after the text.
 */
package com.calmefen.investment.knowhow

import com.calmefen.investment.xml.KnowHowDetailItem

public class KnowHowGlossaryDetailFragment : KnowHowDetailBase() {

    override val section = KnowHowDetailSection.glossary

    /**
     * fontSize arrives in pixels, taken by the base class from the detail item text size
     * dimension.
     */
    override fun KnowHowDetailItem.typeHtmlWrapper(fontSize: Int): String =
            "<html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\"><meta name=\"viewport\" content=\"width=device-width,user-scalable=no,target-densitydpi=device-dpi\"><link rel=\"stylesheet\" type=\"text/css\" href=\"research_style.css\" media=\"all\"></head><body style=\"background: rgba(0,0,0,0);\"><div id=\"maincontainer\" style=\"background: rgba(0,0,0,0); font-size: " +
                    "${fontSize}px;\"><h1>${this.title}" +
                    "</h1><p><hr style=\"width:100%;height:1px;margin-left:0px;color:rgb(21,42,73);background-color:rgb(21,42,73);border:1px solid;\" /><p>" +
                    "${this.text}</div></body></html>"
}
