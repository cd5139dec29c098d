/*
 * Declares one callback that lets callers make a fragment reload.
 */
package com.calmefen.investment;

public interface ReloadableFragment {
    void reloadFragment();
}
