/*
 * Reads know-how content from a local SQLite database behind a lazily created singleton. The
 * database file name depends on EBUtils.isBuildVersionAT(). Table names are built from the
 * section, the app language and, outside the AT variant, a "_cz" suffix. If a query on the
 * language-specific table throws SQLiteException, each query method retries once on the matching
 * English table, and a second failure propagates to the caller. The database handle is shared
 * static state: getDB opens it on demand, and each query method closes and clears it before
 * returning, so every call reopens the file. A static list of four top-level categories is built
 * when the class loads and serves getAllKnowhows, getValueByKey and getKeyByValue.
 */
package com.calmefen.investment.knowhow;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.calmefen.investment.Investment;
import com.calmefen.investment.R;
import com.calmefen.investment.util.EBUtils;
import com.calmefen.investment.xml.KnowHowDetailItem;
import com.calmefen.investment.xml.KnowHowListItem;

import java.util.Vector;

public class KnowHowSqlRequest {
    /**
     * Filled by the static initializer below. That initializer calls Investment.getAppContext(),
     * so the application context must exist before this class is first used.
     */
    private static Vector<KnowHowListItem> knowhows = new Vector<KnowHowListItem>();
    private static KnowHowSqlRequest instance = null;
    private static SQLiteDatabase db = null;

    /**
     * Opens the database when the singleton is created. getDB repeats the same choice so it can
     * reopen after closeDB has cleared the handle.
     */
    private KnowHowSqlRequest() {
        if (db == null) {
            if (EBUtils.isBuildVersionAT()) {
                db = Investment.getAppContext().openOrCreateDatabase("knowhowdb.db", Context.MODE_PRIVATE, null);
            } else {
                db = Investment.getAppContext().openOrCreateDatabase("knowhowdb_cz.db", Context.MODE_PRIVATE, null);
            }
        }
    }

    private SQLiteDatabase getDB() {
        if (db == null) {
            if (EBUtils.isBuildVersionAT()) {
                db = Investment.getAppContext().openOrCreateDatabase("knowhowdb.db", Context.MODE_PRIVATE, null);
            } else {
                db = Investment.getAppContext().openOrCreateDatabase("knowhowdb_cz.db", Context.MODE_PRIVATE, null);
            }
        }
        return db;
    }

    /**
     * Setting db to null makes the next getDB reopen the file. db must be open when this is
     * called, otherwise db.close() dereferences null.
     */
    private void closeDB(){
        db.close();
        db = null;
    }

    /**
     * Creates the instance on first call, and every later call returns that same object.
     */
    public static KnowHowSqlRequest getInstance(){
        if (instance != null){
            return instance;
        }
        else{
            instance = new KnowHowSqlRequest();
            return instance;
        }
    }

    /**
     * The return value is always the static category list. The FAQ table is only queried and its
     * cursor closed straight away, so a missing language table and a missing English table surface
     * as an SQLiteException.
     */
    public Vector<KnowHowListItem> getAllKnowhows() throws SQLiteException {
        String tableName;
        if (EBUtils.isBuildVersionAT()) {
            // For example, with language "de" the table is "tbl_faq_de" in the AT variant and
            // "tbl_faq_de_cz" otherwise.
            tableName = "tbl_faq_" + EBUtils.getLanguage();
        } else {
            tableName = "tbl_faq_" + EBUtils.getLanguage() + "_cz";
        }
        try {
            getDB().rawQuery("SELECT * FROM " + tableName + ";", null).close();
        } catch (SQLiteException e) {
            if (EBUtils.isBuildVersionAT()) {
                tableName = "tbl_faq_en";
            } else {
                tableName = "tbl_faq_en_cz";
            }
            getDB().rawQuery("SELECT * FROM " + tableName + ";", null).close();
        }
        closeDB();
        return knowhows;
    }

    /**
     * For example, section "glossary" with language "de" outside the AT variant queries
     * "tbl_glossary_de_cz", then falls back to "tbl_glossary_en_cz". An empty table yields an
     * empty vector.
     */
    public Vector<KnowHowListItem> getAllTitles(String section) throws SQLiteException {
        Vector<KnowHowListItem> result = new Vector<KnowHowListItem>();
        Cursor c;
        String tableName;
        if (EBUtils.isBuildVersionAT()){
            tableName = "tbl_" + section + "_" + EBUtils.getLanguage();
        } else {
            tableName = "tbl_" + section + "_" + EBUtils.getLanguage() + "_cz";
        }
        try {
            // rawQuery compiles the statement immediately, so a missing table throws here and
            // triggers the fallback.
            c = getDB().rawQuery("SELECT id, question FROM " + tableName + ";", null);
        } catch (SQLiteException e) {
            if (EBUtils.isBuildVersionAT()){
                tableName = "tbl_" + section + "_en";
            } else {
                tableName = "tbl_" + section + "_en_cz";
            }
            c = getDB().rawQuery("SELECT id, question FROM " + tableName + ";", null);
        }
        int idColumn = c.getColumnIndex("id");
        int questionColumn = c.getColumnIndex("question");
        if (c.moveToFirst()){
            do {
                // The integer id is stored as text, for example 12 becomes "12". This matches the
                // string ids kept in the list fragments.
                result.add(new KnowHowListItem(Integer.toString(c.getInt(idColumn)), c.getString(questionColumn), true));
            } while (c.moveToNext());
        }
        c.close();
        closeDB();
        return result;
    }

    /**
     * Returns null when no row has the given id. Only the first matching row is used.
     */
    public KnowHowDetailItem getDetails(String section, String id) throws SQLiteException {
        KnowHowDetailItem result = null;
        String tableName;
        if (EBUtils.isBuildVersionAT()){
            tableName = "tbl_" + section + "_" + EBUtils.getLanguage();
        } else {
            tableName = "tbl_" + section + "_" + EBUtils.getLanguage() + "_cz";
        }
        Cursor c;
        try {
            // The id is bound as a selection argument, while the table name is concatenated
            // because SQLite cannot bind identifiers.
            c = getDB().rawQuery("SELECT question, answer FROM " + tableName + " WHERE id=?;", new String[]{id});
        } catch (SQLiteException e){
            if (EBUtils.isBuildVersionAT()){
                tableName = "tbl_" + section + "_en";
            } else {
                tableName = "tbl_" + section + "_en_cz";
            }
            c = getDB().rawQuery("SELECT question, answer FROM " + tableName + " WHERE id=?;", new String[]{id});
        }
        int questionColumn = c.getColumnIndex("question");
        int answerColumn = c.getColumnIndex("answer");
        if (c.moveToFirst()){
            result = new KnowHowDetailItem(c.getString(questionColumn), c.getString(answerColumn));
        }
        c.close();
        closeDB();
        return result;
    }

    /**
     * Maps a category id such as "faq" to its localized title from the static list, or returns
     * null when no id matches.
     */
    public String getValueByKey(String keyDisplay){

        String sDisplay = null;
        for (KnowHowListItem item : knowhows){
            if (item.getId().equals(keyDisplay)){
                sDisplay = item.getTitle();
                break;
            }
        }
        return sDisplay;
    }

    /**
     * The reverse lookup returns the id of the first category whose title matches exactly, or
     * null.
     */
    public String getKeyByValue(String title) {
        String sDisplay = null;
        for (KnowHowListItem item : knowhows){
            if (item.getTitle().equals(title)){
                sDisplay = item.getId();
                break;
            }
        }
        return sDisplay;

    }

    static {
        // The order of these calls fixes the order of the category list.
        knowhows.add(new KnowHowListItem("tutorials",
                Investment.getAppContext().getString(R.string.tutorials),
                R.drawable.research_countries_b));
        knowhows.add(new KnowHowListItem("faq",
                Investment.getAppContext().getString(R.string.tutorial_faq),
                R.drawable.research_countries_b));
        knowhows.add(new KnowHowListItem("glossary",
                Investment.getAppContext().getString(R.string.tutorial_glossary),
                R.drawable.research_countries_b));
        knowhows.add(new KnowHowListItem("goodtoknow",
                Investment.getAppContext().getString(R.string.tutorial_good_to_know),
                R.drawable.research_countries_b));
    }

}
