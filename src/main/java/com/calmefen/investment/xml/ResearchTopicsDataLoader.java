/*
 * Topic list loader: plugs ResearchTopicsXMLParser into XMLDataLoader and reports "topic" as its
 * item tag.
 */
package com.calmefen.investment.xml;

import android.content.Context;

public class ResearchTopicsDataLoader extends XMLDataLoader {
  public ResearchTopicsDataLoader(Context context, String[] urls, int[] itemsType) {
    super(context, urls, itemsType);
    parser = new ResearchTopicsXMLParser();
  }

  @Override
  protected String
  getItemTag() {
    return "topic";
  }
}
