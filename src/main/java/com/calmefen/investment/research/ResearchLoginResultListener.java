/*
 * Declares one no-argument callback, updateLoginStatus, for implementers to supply.
 */
package com.calmefen.investment.research;

public interface ResearchLoginResultListener {
	void updateLoginStatus();
}
