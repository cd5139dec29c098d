/*
 * Runs the base load with SearchItemsXMLParser and splits the first result list in two.
 * Product-type items go to index 0 and all other items to index 1. On builds where
 * EBUtils.isBuildVersionCZ is true, the second list is also sorted. The result always contains
 * exactly two lists, which are empty when the base load returns null or nothing.
 */
package com.calmefen.investment.xml;

import android.content.Context;

import com.calmefen.investment.util.EBUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SearchItemsDataLoader extends XMLDataLoader{
  public SearchItemsDataLoader(Context context, String[] urls, int[] itemsType) {
    super(context, urls, itemsType);
    parser = new SearchItemsXMLParser();
  }

  @Override
  protected String getItemTag() {return "ResearchItem";}

  @Override
  public List<List<XMLItem>> loadInBackground() {
    items = super.loadInBackground();

    // Both buckets exist before the null check, so callers can index 0 and 1 regardless of the
    // load's outcome.
    List<List<XMLItem>> outItems = new ArrayList<>(2);
    outItems.add(new ArrayList<XMLItem>());
    outItems.add(new ArrayList<XMLItem>());

    if (items != null && items.size() > 0) {
      // Only the first list is split, so the results for any further URLs are not copied into
      // outItems.
      List<XMLItem> l = items.get(0);

      for (XMLItem j : l) {
        if (j.isProductType()) {
          outItems.get(0).add(j);

        } else {
          outItems.get(1).add(j);
        }
      }
    }

    if (EBUtils.isBuildVersionCZ()) {
      // sort the second list by ID, descending
      List<XMLItem> mk = outItems.get(1);
      Collections.sort(mk,
        new Comparator<XMLItem>() {
          public int compare(XMLItem i1, XMLItem i2) {
            // Each ID notation is parsed as an int. For example, IDs "5" and "9" give id1 = 5 and
            // id2 = 9, the comparator returns 1, and so "9" is placed before "5".
            int id1 = Integer.valueOf(i1.getIDNotation());
            int id2 = Integer.valueOf(i2.getIDNotation());
            int result = 0;

            if (id1 < id2)
              result = 1;
            else if (id1 > id2)
              result = -1;

            return result;
          }
        });

      // The list was sorted in place, so this puts the same list object back into the slot.
      outItems.set(1, mk);
    }

    // The split result replaces the inherited items field, so the field and the return value
    // agree.
    items = outItems;

    return items;
  }
}
