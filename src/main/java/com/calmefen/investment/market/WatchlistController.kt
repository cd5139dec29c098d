/*
 * Keeps a watchlist of up to 50 items in a private SharedPreferences file, storing each item under
 * four keys prefixed by its slot index. Slots stay filled contiguously from 0. itemsSequence reads
 * slots in order until the first missing ID key, and getLastItemIndex finds the last filled slot.
 * Saving appends after that slot, and deleting shifts later items down before removing the last
 * one. Lookups by ID, URL building and the fragment helpers all read through that sequence, and
 * EMPTY_ID is rejected instead of stored or matched.
 */
@file:JvmName("WatchlistController")

package com.calmefen.investment.market

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast

import com.calmefen.investment.Investment
import com.calmefen.investment.R
import com.calmefen.investment.extensions.baseActivity
import com.calmefen.investment.extensions.toast
import com.calmefen.investment.util.EBUtils
import com.calmefen.investment.xml.XMLItem

private const val WATCHLIST_MAX_ITEMS = 50
private const val WATCHLIST_PREFS_FILE = "com.calmefen.investment.watchlist_prefs"
private const val WATCHLIST_ANALYTICS_TAG = "Watchlist"

const val EMPTY_ID = "-"

private val watchlistPreferences: SharedPreferences get() = Investment.getActivity().getSharedPreferences(WATCHLIST_PREFS_FILE, Context.MODE_PRIVATE)

// All stored items wrapped in a single section
val items: List<List<XMLItem>>
    get() = mutableListOf(itemsSequence().toMutableList())

/**
 * The captured counter is fresh for each call, so every sequence starts at slot 0. It reads
 * preferences lazily and ends at the first empty slot.
 */
private fun itemsSequence(): Sequence<XMLItem> {
    var i = 0
    return generateSequence { getItemAtIndex(i++) }
}

fun addItem(item: XMLItem) {
    if (saveXMLItem(item)) {
        baseActivity.toast(R.string.watchlist_item_saved)
    }
    // The add action is logged whether or not the save succeeded.
    Investment.getWADispatcher().logAddItemToWatchlistAction(item.idNotation, WATCHLIST_ANALYTICS_TAG)
}

private fun saveXMLItem(item: XMLItem): Boolean {
    if (item.idNotation == EMPTY_ID) return false
    // An empty list gives -1 + 1 = 0, and a list of 50 items gives 49 + 1 = 50, which is rejected.
    val freeIndex = getLastItemIndex() + 1

    if (freeIndex >= WATCHLIST_MAX_ITEMS) {
        baseActivity.toast(R.string.watchlist_full, Toast.LENGTH_LONG)
        return false
    }

    with(watchlistPreferences.edit()) {
        saveToPosition(item, freeIndex)
        // commit writes synchronously and returns whether it succeeded, which decides the saved
        // toast.
        return commit()
    }
}

private fun SharedPreferences.Editor.saveToPosition(item: XMLItem, position: Int) {
    putString(getIDKey(position), item.idNotation)
    putInt(getTypeKey(position), item.itemType())
    putBoolean(getFixingKey(position), item.isErsteFixing)
    putBoolean(getMetalKey(position), item.isErsteMetal)
}

private operator fun SharedPreferences.Editor.set(position: Int, item: XMLItem) {
    saveToPosition(item, position)
}

fun deleteItemAtIndex(index: Int): Boolean {
    // An index past the last slot returns false here, and a negative index fails the next lookup
    // because no key exists for it.
    val lastIndex = getLastItemIndex().takeIf { index <= it } ?: return false
    val toBeDeletedItem = getItemAtIndex(index) ?: return false

    // Reads go to the committed preferences, not this editor, so pending shifts never affect later
    // reads. For example, with slots 0..3, deleting 1 copies 2 into 1 and 3 into 2, then clears 3.
    with(watchlistPreferences.edit()) {
        ((index + 1)..lastIndex).forEach { i ->
            this[i - 1] = getItemAtIndex(i)!!
        }

        // Clearing the last slot keeps slots contiguous, so itemsSequence and getLastItemIndex
        // still see every item.
        removeFromPosition(lastIndex)

        Investment.getWADispatcher().logRemoveItemFromWatchlistAction(toBeDeletedItem.idNotation, WATCHLIST_ANALYTICS_TAG)
        return commit()
    }
}

private fun SharedPreferences.Editor.removeFromPosition(index: Int) {
    remove(getIDKey(index))
    remove(getTypeKey(index))
    remove(getFixingKey(index))
    remove(getMetalKey(index))
}

/**
 * @return -1 if watchlist is empty
 */
private fun getLastItemIndex(): Int {
    // Scans from slot 0 and returns the slot before the first missing ID key.
    val pf = watchlistPreferences

    (0 until WATCHLIST_MAX_ITEMS).forEach { i ->
        if (!pf.contains(getIDKey(i))) return i - 1
    }
    return WATCHLIST_MAX_ITEMS - 1
}

private fun getItemAtIndex(index: Int): XMLItem? = with(watchlistPreferences) {
    // A missing ID key yields null, which also ends itemsSequence.
    return if (!contains(getIDKey(index))) null
    else XMLItem(
            getString(getIDKey(index), null),
            getInt(getTypeKey(index), -1),
            getBoolean(getFixingKey(index), false),
            getBoolean(getMetalKey(index), false))
}

/**
 * For example, slot 3 uses "3_idNotation".
 */
private fun getIDKey(index: Int) = "${index}_idNotation"

private fun getTypeKey(index: Int) = "${index}_itemType"

private fun getFixingKey(index: Int) = "${index}_itemIsFixing"

private fun getMetalKey(index: Int) = "${index}_itemIsMetal"

fun getItemsURL(): String {
    val urlString = StringBuilder(EBUtils.getWatchlistURL())
    // Parameters are numbered from 1, so slot 0 appends "&ID_NOTATION1=".
    itemsSequence().forEachIndexed { i, item -> urlString.append("&ID_NOTATION${i + 1}=${item.idNotation}") }
    return urlString.toString()
}

fun getItemWithID(itemID: String): XMLItem? {
    return if (itemID == EMPTY_ID) null
    else itemsSequence().find { it.idNotation == itemID }
}

fun deleteItemWithID(itemID: String): Boolean {
    return if (itemID == EMPTY_ID) false
    else {
        // Because the sequence walks slots from 0, the position found is also the storage slot.
        val index = itemsSequence().indexOfFirst { it.idNotation == itemID }
        if (index == -1) return false
        else deleteItemAtIndex(index)
    }
}

fun containsItemWithID(itemID: String): Boolean {
    return if (itemID == EMPTY_ID) false
    else itemsSequence().map { it.idNotation }.contains(itemID)
}

/**
 * Appends "1" to the idNotation of all items at the given positions.
 * @param positions indexes of items
 */
fun incIdNotation(vararg positions: Int) {
    // Each position must hold an item or the !! throws, and apply writes asynchronously, unlike
    // commit elsewhere.
    with(watchlistPreferences.edit()) {
        positions.forEach { index ->
            val item = getItemAtIndex(index)!!
            item.setIdNotation(item.idNotation + "1")
            set(index, item)
        }

        apply()
    }
}

fun WatchListFragment.findNonAvailableItem(): String {
    return findAllNonAvailableItems().firstOrNull() ?: EMPTY_ID
}

/**
 * Returns stored IDs that are absent from the adapter, in stored order, so findNonAvailableItem
 * takes the earliest one.
 */
private fun WatchListFragment.findAllNonAvailableItems(): Set<String> {
    val adapterItems = with(adapter) {
        generateSequence(0, Int::inc)
                .take(count)
                .map { getItem(getRow(it), getSection(it)) }
                .map { it.idNotation }
                .toList()
    }

    return itemsSequence().map { it.idNotation }.toList() subtract adapterItems
}

/**
 * Walks stored order, so reorderedList gets the matching data items in watchlist order, with their
 * stored flags and converted type. Data items without a stored match are left out.
 */
fun WatchListFragment.augmentWithItemTypes(data: List<XMLItem>, reorderedList: MutableList<XMLItem>) {
    itemsSequence().forEach { item ->
        data.firstOrNull { unprocessedListItem -> unprocessedListItem.idNotation == item.idNotation }?.let { upd ->
            upd.setItemType(EBUtils.getSearchTypeForItemType(item.itemType()))
            upd.setIsErsteFixing(item.isErsteFixing)
            upd.setIsErsteMetal(item.isErsteMetal)
            reorderedList.add(upd)
        }
    }
}
