/*
 * Sorts items by a fixed currency priority found in their names, then alphabetically by name
 * within the same priority.
 */
package com.calmefen.investment.util;

import com.calmefen.investment.xml.XMLItem;

import java.util.Comparator;

public class CurrencyComparator implements Comparator<XMLItem>{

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

  // Checks run in order and the first code found wins, so a name containing both "EUR" and "USD"
  // ranks 0; a name with none of the codes keeps Integer.MAX_VALUE and sorts after every listed
  // one.
  if (s.contains("EUR"))
  r = 0;
  else if (s.contains("USD"))
  r = 1;
  else if (s.contains("CHF"))
   r = 2;
  else if (s.contains("GBP"))
   r = 3;
  else if (s.contains("JPY"))
   r = 4;
  else if (s.contains("CZK"))
   r = 5;
  else if (s.contains("PLN"))
   r = 6;
  else if (s.contains("CAD"))
   r = 7;
  else if (s.contains("AUD"))
   r = 8;

  return r;
 }
}
