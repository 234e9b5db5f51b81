/*
 * Holds one product's data as private fields, each with one getter and one setter, and no other
 * logic. Almost every value is a String, including ids, prices, dates and flags such as active.
 * The five collection fields are raw List types, so their element types are not checked at compile
 * time.
 */
package pl.pririvik.model;

import java.util.List;

public class ProductEntry {
    /**
     * active is a String, so any true/false reading requires the caller to interpret the text.
     */
    private String active;
    private String added_date;
    /**
     * This is a raw List, so its elements come back as Object and need a cast at each use.
     */
    private List certificates;
    private String date_from;
    private String date_to;
    private String display_type;
    /**
     * id, lid and product_id are three independent fields; setting one never updates the others.
     */
    private String id;
    private List images;
    /**
     * Each of the four image strings has its own accessor pair. Nothing here picks between them or
     * combines them with cdn_base.
     */
    private String img1x1;
    private String img2x1;
    private String img2x2;
    private String img4x2;
    private String language;
    private String lid;
    private String modify_date;
    private List offers;

    /**
     * This field is declared apart from the other strings, with its accessors at the end of the
     * class. No method here reads it besides its getter.
     */
    private String cdn_base;

    /**
     * Prices are Strings, so summing or comparing them needs parsing first. String order also
     * differs from numeric order: "9.99" sorts after "10.00" because '9' is greater than '1'.
     */
    private String price;
    private String price_pack;
    private String price_pack_promo;
    private String price_pack_promo_single;
    private String price_promo;
    private String price_template;
    private String product_amount;
    private String product_description;
    private String product_id;
    private String product_name;
    private String product_promo_text;
    private String product_promo_tip;
    private List properties;

    private String shop_special;
    private String sku;
    /**
     * verify_age is a String, so any age rule it implies must be interpreted outside this class.
     */
    private String verify_age;
    private List video;

    public String getActive() {
        return active;
    }

    public void setActive(String active) {
        this.active = active;
    }

    public String getAdded_date() {
        return added_date;
    }

    public void setAdded_date(String added_date) {
        this.added_date = added_date;
    }

    /**
     * Returns the stored list itself, not a copy, so edits made through the result change this
     * entry.
     */
    public List getCertificates() {
        return certificates;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list appear here.
     */
    public void setCertificates(List certificates) {
        this.certificates = certificates;
    }

    /**
     * Dates are plain Strings. Nothing here parses them or checks that date_from precedes date_to.
     */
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

    public String getDisplay_type() {
        return display_type;
    }

    public void setDisplay_type(String display_type) {
        this.display_type = display_type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List getImages() {
        return images;
    }

    public void setImages(List images) {
        this.images = images;
    }

    public String getImg1x1() {
        return img1x1;
    }

    public void setImg1x1(String img1x1) {
        this.img1x1 = img1x1;
    }

    public String getImg2x1() {
        return img2x1;
    }

    public void setImg2x1(String img2x1) {
        this.img2x1 = img2x1;
    }

    public String getImg2x2() {
        return img2x2;
    }

    public void setImg2x2(String img2x2) {
        this.img2x2 = img2x2;
    }

    public String getImg4x2() {
        return img4x2;
    }

    public void setImg4x2(String img4x2) {
        this.img4x2 = img4x2;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLid() {
        return lid;
    }

    public void setLid(String lid) {
        this.lid = lid;
    }

    public String getModify_date() {
        return modify_date;
    }

    public void setModify_date(String modify_date) {
        this.modify_date = modify_date;
    }

    public List getOffers() {
        return offers;
    }

    public void setOffers(List offers) {
        this.offers = offers;
    }

    public String getPrice() {
        return price;
    }

    /**
     * Stores the text unchecked, so an empty or non-numeric value is accepted as is.
     */
    public void setPrice(String price) {
        this.price = price;
    }

    public String getPrice_pack() {
        return price_pack;
    }

    public void setPrice_pack(String price_pack) {
        this.price_pack = price_pack;
    }

    public String getPrice_pack_promo() {
        return price_pack_promo;
    }

    public void setPrice_pack_promo(String price_pack_promo) {
        this.price_pack_promo = price_pack_promo;
    }

    public String getPrice_pack_promo_single() {
        return price_pack_promo_single;
    }

    public void setPrice_pack_promo_single(String price_pack_promo_single) {
        this.price_pack_promo_single = price_pack_promo_single;
    }

    public String getPrice_promo() {
        return price_promo;
    }

    public void setPrice_promo(String price_promo) {
        this.price_promo = price_promo;
    }

    public String getPrice_template() {
        return price_template;
    }

    public void setPrice_template(String price_template) {
        this.price_template = price_template;
    }

    public String getProduct_amount() {
        return product_amount;
    }

    public void setProduct_amount(String product_amount) {
        this.product_amount = product_amount;
    }

    public String getProduct_description() {
        return product_description;
    }

    public void setProduct_description(String product_description) {
        this.product_description = product_description;
    }

    public String getProduct_id() {
        return product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public String getProduct_name() {
        return product_name;
    }

    public void setProduct_name(String product_name) {
        this.product_name = product_name;
    }

    public String getProduct_promo_text() {
        return product_promo_text;
    }

    public void setProduct_promo_text(String product_promo_text) {
        this.product_promo_text = product_promo_text;
    }

    public String getProduct_promo_tip() {
        return product_promo_tip;
    }

    public void setProduct_promo_tip(String product_promo_tip) {
        this.product_promo_tip = product_promo_tip;
    }

    public List getProperties() {
        return properties;
    }

    public void setProperties(List properties) {
        this.properties = properties;
    }

    public String getShop_special() {
        return shop_special;
    }

    public void setShop_special(String shop_special) {
        this.shop_special = shop_special;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getVerify_age() {
        return verify_age;
    }

    public void setVerify_age(String verify_age) {
        this.verify_age = verify_age;
    }

    public List getVideo() {
        return video;
    }

    public void setVideo(List video) {
        this.video = video;
    }

    public String getCdn_base() {
        return cdn_base;
    }

    public void setCdn_base(String cdn_base) {
        this.cdn_base = cdn_base;
    }
}
