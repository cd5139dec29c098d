/*
 * Orders items by a tenor token found in their names, in the listed sequence from " ON" through
 * week, month and year tenors up to " 30Y", with names breaking ties alphabetically.
 */
package com.calmefen.investment.util;

import com.calmefen.investment.xml.XMLItem;

import java.util.Comparator;

public class FixedComparator implements Comparator<XMLItem>{

 @Override
 public int compare(XMLItem lhs, XMLItem rhs) {

  final Integer lhsInt = getRanking(lhs.getName());
  final Integer rhsInt = getRanking(rhs.getName());

     if (lhsInt.equals(rhsInt))
  return lhs.getName().compareTo(rhs.getName());
  else
   return lhsInt.compareTo(rhsInt);
 }

 private Integer getRanking(String s) {

  Integer r = Integer.MAX_VALUE;

  // The leading space keeps a short tenor from matching inside a longer one: "1Y" occurs in "X
  // 11Y" but " 1Y" does not, so that name ranks 19, not 9. The first match wins, and a name with
  // no token keeps Integer.MAX_VALUE and sorts last.
  if (s.contains(" ON"))
  r = 0;
  else if (s.contains(" 1W"))
  r = 1;
  else if (s.contains(" 2W"))
   r = 2;
  else if (s.contains(" 1M"))
   r = 3;
  else if (s.contains(" 2M"))
   r = 4;
  else if (s.contains(" 3M"))
   r = 5;
  else if (s.contains(" 6M"))
   r = 6;
  else if (s.contains(" 9M"))
   r = 7;
  else if (s.contains(" 12M"))
   r = 8;
  else if (s.contains(" 1Y"))
   r = 9;
  else if (s.contains(" 2Y"))
   r = 10;
  else if (s.contains(" 3Y"))
   r = 11;
  else if (s.contains(" 4Y"))
   r = 12;
  else if (s.contains(" 5Y"))
   r = 13;
  else if (s.contains(" 6Y"))
   r = 14;
  else if (s.contains(" 7Y"))
   r = 15;
  else if (s.contains(" 8Y"))
   r = 16;
  else if (s.contains(" 9Y"))
   r = 17;
  else if (s.contains(" 10Y"))
   r = 18;
  else if (s.contains(" 11Y"))
   r = 19;
  else if (s.contains(" 12Y"))
   r = 20;
  else if (s.contains(" 13Y"))
   r = 21;
  else if (s.contains(" 14Y"))
   r = 22;
  else if (s.contains(" 15Y"))
   r = 23;
  else if (s.contains(" 20Y"))
   r = 24;
  else if (s.contains(" 25Y"))
   r = 25;
  else if (s.contains(" 30Y"))
   r = 26;

  return r;
 }
}
