/*
 * Research list loader: plugs ResearchItemsXMLParser into XMLDataLoader and reports "ResearchItem"
 * as its item tag. Subclasses may replace the parser after this constructor runs.
 */
package com.calmefen.investment.xml;

import android.content.Context;

public class ResearchItemsDataLoader extends XMLDataLoader {
  public ResearchItemsDataLoader(Context context, String[] urls, int[] itemsType) {
    super(context, urls, itemsType);
    parser = new ResearchItemsXMLParser();
  }

  @Override
  protected String getItemTag() {return "ResearchItem";}
}
