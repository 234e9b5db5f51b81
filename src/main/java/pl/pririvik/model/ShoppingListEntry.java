/*
 * Shopping list record holding an id, two strings, and its items as a JSONArray.
 */
package pl.pririvik.model;

import org.json.JSONArray;

public class ShoppingListEntry {
    /**
     * This field is public and not set by the constructor, so it stays 0 until assigned.
     */
    public int mIdLocal;
    private int mId;
    private String
            mNazwa,
            mData;
    /**
     * The array is held by reference: getItems returns the same array, and changes made through it
     * show here. setItems replaces it wholesale.
     */
    private JSONArray mItems;

    public ShoppingListEntry(int id, String nazwa, String data, JSONArray items){
        mId = id;
        mNazwa = nazwa;
        mData = data;
        mItems = items;
    }

    public String getNazwa() {
        return mNazwa;
    }

    public String getData() {
        return mData;
    }

    public int getId() {
        return mId;
    }

    public JSONArray getItems() {
        return mItems;
    }

    public void setItems(JSONArray items){
        mItems = items;
    }
}
