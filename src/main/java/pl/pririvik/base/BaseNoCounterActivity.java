/*
 * Base activity for screens that show a cart button with the product count of the last shopping
 * list and can add products to a list. Both add methods first make sure a list exists, creating a
 * default one if needed. With more than one active list they hand the products to
 * AddProductToListActivity so the user can pick a list. Otherwise they insert straight into the
 * last list and toast the outcome. The cart counter is refreshed after every add, on resume, and
 * when the picker returns RESULT_OK.
 */
package pl.pririvik.base;

import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import pl.pririvik.AddProductToListActivity;
import pl.pririvik.R;
import pl.pririvik.database.DBManager;
import pl.pririvik.model.DBUserShoppingList;
import pl.pririvik.model.DBUserShoppingListProduct;
import pl.pririvik.shoppinglist.ShoppingListActivity;
import pl.mm.Utils;

public class BaseNoCounterActivity extends BaseRawActivity {

    /**
     * Looked up again on each refresh; the layout must contain cartBtn.
     */
    Button cartBtn;

    @Override
    protected void onResume() {
        super.onResume();
        updateShoppingListCounter();
    }

    public void goToShoppingLists(View view)
    {
        Intent intent = new Intent(this, ShoppingListActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void updateShoppingListCounter() {
        cartBtn = (Button) findViewById(R.id.cartBtn);
        DBManager dbm = new DBManager(this);
        int lastShoppingListProductsCount = dbm.getLastShoppingListProductsCount();
        cartBtn.setText(String.valueOf(lastShoppingListProductsCount));
        // Each helper opens its own DBManager and closes it before returning.
        dbm.close();
    }

    /**
     * Same refresh as above; when animate is true, it also plays add_product_anim on the button.
     */
    public void updateShoppingListCounter(boolean animate) {
        cartBtn = (Button) findViewById(R.id.cartBtn);
        DBManager dbm = new DBManager(this);
        int lastShoppingListProductsCount = dbm.getLastShoppingListProductsCount();
        cartBtn.setText(String.valueOf(lastShoppingListProductsCount));
        dbm.close();

        if(animate) {
            Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.add_product_anim);
            cartBtn.startAnimation(anim);
        }
    }

    public void handleAddingToShoppingListArray(ArrayList<DBUserShoppingListProduct> productsList) {
        if(checkAtLeastOneList()) {
            DBManager dbm = new DBManager(this);
            int listCount = dbm.countActiveShoppingLists();
            // With two or more active lists the choice goes to the picker, which reports back
            // through onActivityResult; with one list, products go straight into the last list.
            if(listCount > 1) {
                Intent intent = new Intent(this, AddProductToListActivity.class);
                intent.putExtra(Config.COM_PARAM_PRODUCT_LIST, productsList);
                startActivityForResult(intent, Config.COM_REQUEST_ADD_PRODUCTS_TO_LIST);
                overridePendingTransition(0, 0);
            } else {
                DBUserShoppingList lastList = dbm.getLastShoppingList();
                // Counts failed inserts; a single failure switches the toast to the not-added
                // message, though the other products stay added.
                int errors = 0;
                for(DBUserShoppingListProduct product: productsList) {
                    product.shopping_list_id_local = lastList.localId;
                    if(!dbm.addNewShoppingListProduct(product, true))
                        errors++;
                }
                if(errors == 0) {
                    Utils.toster(getString(R.string.products_added_to_list) + " " + lastList.list_name, this);
                } else {
                    Utils.toster(getString(R.string.products_not_added_to_list), this);
                }
            }
            dbm.close();
        } else {
            Utils.toster(getString(R.string.product_added_to_list_error), this);
        }
        // Runs on every path, including the picker path, where the count may not have changed yet.
        updateShoppingListCounter();
    }

    public void handleAddingToShoppingList(int product_id, String product_price, String product_name) {
        if(checkAtLeastOneList()) {
            DBUserShoppingListProduct product = new DBUserShoppingListProduct();
            product.id = product_id;
            // Commas become dots, so "3,49" parses as 3.49; a value Float.parseFloat still rejects
            // throws NumberFormatException before the database is opened here.
            product.price = Float.parseFloat(product_price.replaceAll(",", "."));
            product.item_name = product_name;
            product.creation_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            // -1 until a list is chosen; the single-list path replaces it with the last list's
            // localId, and the picker path passes it on as is.
            product.shopping_list_id_local = -1;

            DBManager dbm = new DBManager(this);
            int listCount = dbm.countActiveShoppingLists();
            if(listCount > 1) {
                Intent intent = new Intent(this, AddProductToListActivity.class);
                intent.putExtra(Config.COM_PARAM_PRODUCT, product);
                startActivityForResult(intent, Config.COM_REQUEST_ADD_PRODUCTS_TO_LIST);
                overridePendingTransition(0, 0);
            } else {
                DBUserShoppingList lastList = dbm.getLastShoppingList();
                product.shopping_list_id_local = lastList.localId;
                boolean addProduct = dbm.addNewShoppingListProduct(product, true);
                if(addProduct) {
                    Utils.toster(getString(R.string.product_added_to_list) + " " + lastList.list_name, this);
                } else {
                    Utils.toster(getString(R.string.product_not_added_to_list), this);
                }
            }
            dbm.close();
        } else {
            Utils.tosterLong(getString(R.string.product_added_to_list_error), this);
        }
        // Unlike the array version, this refresh also plays the add animation.
        updateShoppingListCounter(true);
    }

    /**
     * Returns true when a last list already exists. Otherwise it inserts one named
     * default_shopping_list_name and returns false only if reading the last list still yields
     * null.
     */
    private boolean checkAtLeastOneList() {
        DBManager dbm = new DBManager(this);
        DBUserShoppingList lastList = dbm.getLastShoppingList();
        dbm.close();

        boolean returnValue = true;

        if(lastList == null) {
            DBUserShoppingList newList = new DBUserShoppingList();
            newList.list_name = getString(R.string.default_shopping_list_name);
            newList.creation_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

            // A second DBManager is opened because the first was closed above.
            DBManager dbm2 = new DBManager(this);
            dbm2.addNewShoppingList(newList, 1);
            DBUserShoppingList lastList2 = dbm2.getLastShoppingList();
            dbm2.close();

            if(lastList2 == null)
                returnValue = false;
        }
        return returnValue;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results from the add-to-list picker are handled; other request codes are ignored,
        // and a cancelled picker leaves the counter as it was.
        if(requestCode != Config.COM_REQUEST_ADD_PRODUCTS_TO_LIST)
            return;

        if(resultCode == RESULT_OK) {
            updateShoppingListCounter();
        }
    }
}
