/*
 * Serializable record of one shopping list product, carrying local and online ids both for the
 * item and for its list.
 */
package pl.pririvik.model;

import java.io.Serializable;

public class DBUserShoppingListProduct implements Serializable {
    public int shopping_list_id_local;

    public int id_local;

    public int id;

    public int shopping_lists_id;
    public int product_id;
    public String item_name;
    public float price;
    public String creation_date;

//    1-checked, 0-notChecked
    public boolean checked;
}
