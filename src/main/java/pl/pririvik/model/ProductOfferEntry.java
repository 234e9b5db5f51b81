/*
 * Holds one offer's data as String fields, a String list and two promo ProductEntry objects, with
 * a plain getter and setter for each. The promo_product_1/2 strings and the
 * promoProduct1Entry/2Entry objects are separate fields that nothing here keeps in step. isRead is
 * a local flag that defaults to false.
 */
package pl.pririvik.model;

import java.util.ArrayList;

public class ProductOfferEntry {
    private String codename;
    private String date_from;
    private String date_to;
    private String external_offer;
    private String id;
    private String img_mobile;
    private String offer_name;
    /**
     * order is a String, and compared as text "10" comes before "9", so numeric sorting needs
     * Integer.parseInt first.
     */
    private String order;
    private String product_offer_category_id;
    /**
     * The getter returns and the setter stores this list by reference; no copy is made either way.
     */
    private ArrayList<String> products;
    private String promo_product_1;
    private String promo_product_2;
    private String url;
    /**
     * Starts false for every new instance and changes only through setRead.
     */
    private boolean isRead = false;

    /**
     * These product objects for the two promo slots stay null until set, even when promo_product_1
     * or promo_product_2 holds a value.
     */
    private ProductEntry promoProduct1Entry;
    private ProductEntry promoProduct2Entry;

    public String getCodename() {
        return codename;
    }

    public void setCodename(String codename) {
        this.codename = codename;
    }

    public String getDate_from() {
        return date_from;
    }

    public void setDate_from(String date_from) {
        this.date_from = date_from;
    }

    public String getDate_to() {
        return date_to;
    }

    public void setDate_to(String date_to) {
        this.date_to = date_to;
    }

    public String getExternal_offer() {
        return external_offer;
    }

    public void setExternal_offer(String external_offer) {
        this.external_offer = external_offer;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImg_mobile() {
        return img_mobile;
    }

    public void setImg_mobile(String img_mobile) {
        this.img_mobile = img_mobile;
    }

    public String getOffer_name() {
        return offer_name;
    }

    public void setOffer_name(String offer_name) {
        this.offer_name = offer_name;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public String getProduct_offer_category_id() {
        return product_offer_category_id;
    }

    public void setProduct_offer_category_id(String product_offer_category_id) {
        this.product_offer_category_id = product_offer_category_id;
    }

    public ArrayList<String> getProducts() {
        return products;
    }

    public void setProducts(ArrayList<String> products) {
        this.products = products;
    }

    public String getPromo_product_1() {
        return promo_product_1;
    }

    public void setPromo_product_1(String promo_product_1) {
        this.promo_product_1 = promo_product_1;
    }

    public String getPromo_product_2() {
        return promo_product_2;
    }

    public void setPromo_product_2(String promo_product_2) {
        this.promo_product_2 = promo_product_2;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * The accessors for isRead are named setRead and isOfferRead rather than a matching bean pair.
     */
    public void setRead(boolean read){
        isRead = read;
    }

    public boolean isOfferRead(){
        return isRead;
    }

    public ProductEntry getPromoProduct1Entry() {
        return promoProduct1Entry;
    }

    public void setPromoProduct1Entry(ProductEntry promoProduct1Entry) {
        this.promoProduct1Entry = promoProduct1Entry;
    }

    public ProductEntry getPromoProduct2Entry() {
        return promoProduct2Entry;
    }

    public void setPromoProduct2Entry(ProductEntry promoProduct2Entry) {
        this.promoProduct2Entry = promoProduct2Entry;
    }

}
