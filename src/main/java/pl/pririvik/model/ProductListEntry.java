/*
 * Immutable list-row record of an id, four display strings, and an optional promo price and promo
 * text.
 */
package pl.pririvik.model;

public class ProductListEntry {

    private String
            mNazwa,
            mCena,
            mOpakowanie,
            mThumbnail,
            mPromoPrice,
            mPromoText;
    private int
            mId;

    /**
     * Leaves mPromoPrice and mPromoText null, so getPromoPrice and getPromoText return null for
     * instances built this way.
     */
    public ProductListEntry(int id, String nazwa, String cena, String opakowanie, String thumbnail){
        mNazwa = nazwa;
        mCena = cena;
        mOpakowanie = opakowanie;
        mId = id;
        mThumbnail = thumbnail;
    }

    /**
     * Sets all seven fields, so both promo getters return what was passed here.
     */
    public ProductListEntry(int id, String nazwa, String cena, String opakowanie, String thumbnail, String promo_price, String promo_text){
        mNazwa = nazwa;
        mCena = cena;
        mOpakowanie = opakowanie;
        mId = id;
        mThumbnail = thumbnail;
        mPromoPrice = promo_price;
        mPromoText = promo_text;
    }

    public String getThumbnail() {
        return mThumbnail;
    }

    public String getNazwa() {
        return mNazwa;
    }

    public String getCena() {
        return mCena;
    }

    public String getOpakowanie() {
        return mOpakowanie;
    }

    public String getPromoPrice() { return mPromoPrice; }

    public String getPromoText() { return mPromoText; }

    public int getId() {
        return mId;
    }
}
