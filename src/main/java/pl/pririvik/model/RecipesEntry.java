/*
 * Recipe record filled once by the constructor; only the favourite flag can change afterwards.
 */
package pl.pririvik.model;

public class RecipesEntry {

    private String
        mName,
        mDescription,
        mThumbnail;
    private String mPrice;
    private int
            mPrepareTime,
            mId,
            mPortions,
            mCalories;
    /**
     * Starts false. setFavourite can only turn it on, and nothing in this class turns it off.
     */
    private boolean
        mFavourite;

    /**
     * mPrice is a String while the other numbers are ints. The argument order puts id after price,
     * not first.
     */
    public RecipesEntry(String name, String description, String price, int id, int prepareTime, int portions, int calories, String thumbnail){
        mName = name;
        mDescription = description;
        mPrice = price;
        mPrepareTime =prepareTime;
        mId = id;
        mPortions = portions;
        mCalories = calories;
        mThumbnail = thumbnail;
        mFavourite = false;
    }

    public String getThumbnail() { return mThumbnail; }

    public boolean isFavourite() { return mFavourite; }

    public void setFavourite() {
        mFavourite = true;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() { return mDescription; }

    public String getPrice() {
        return mPrice;
    }

    public int getPrepareTime() { return mPrepareTime; }

    public int getId() { return mId; }

    public int getPortions() { return mPortions; }

    public int getCalories() {
        return mCalories;
    }

}
