/*
 * Loader for a single login-status URL with item type -1, using ResearchLoginStatusXMLParser and
 * reporting "login" as its item tag.
 */
package com.calmefen.investment.xml;

import android.content.Context;

public class ResearchLoginStatusDataLoader extends XMLDataLoader {

  public ResearchLoginStatusDataLoader(Context context, String url) {
    super(context, new String[]{url}, new int[]{-1});
    this.parser = new ResearchLoginStatusXMLParser();
  }

  @Override
  protected String getItemTag() {
    return "login";
  }
}
