/*
 * Lists the user's local shopping lists and, when one is tapped, stores the product or products
 * carried by the starting intent under that list. In onCreate, each stored list is read once
 * through DBManager and turned into a ShoppingListEntry that keeps the list's local id. The same
 * entries back both the adapter and the tap handler. addToList writes the rows, shows a toast with
 * the outcome and closes the screen.
 */
package pl.pririvik;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import pl.pririvik.base.BaseBlankActivity;
import pl.pririvik.base.Config;
import pl.pririvik.database.DBManager;
import pl.pririvik.model.DBUserShoppingList;
import pl.pririvik.model.DBUserShoppingListProduct;
import pl.pririvik.model.ShoppingListEntry;
import pl.pririvik.shoppinglist.ShoppingListArrayAdapter;
import pl.mm.Utils;

/**
 * Wybór listy zakupów, do której trafia produkt ("com_param_product") albo produkty
 * ("product_list") przekazane przez BaseNoCounterActivity. A pick returns RESULT_OK; leaving
 * without one returns the default RESULT_CANCELED.
 */
public class AddProductToListActivity extends BaseBlankActivity {

    /**
     * Both the adapter and the click handler use this list, so a row's position is also its index
     * here.
     */
    private ArrayList<ShoppingListEntry> mEntries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_product_to_list);

        mEntries = new ArrayList<ShoppingListEntry>();
        DBManager dbManager = new DBManager(this);
        for (DBUserShoppingList userShoppingList : dbManager.getShoppingLists()) {
            // The local id is copied because product rows point at their list through
            // shopping_list_id_local, not through the server id.
            ShoppingListEntry entry = new ShoppingListEntry(userShoppingList.id, userShoppingList.list_name, userShoppingList.creation_date, null);
            entry.mIdLocal = userShoppingList.localId;
            mEntries.add(entry);
        }
        // The database is closed as soon as the lists are read; addToList opens its own DBManager
        // later.
        dbManager.close();

        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(new ShoppingListArrayAdapter(this, 0, mEntries));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                addToList(mEntries.get(position));
            }
        });
    }

    private void addToList(ShoppingListEntry list) {
        DBManager dbm = new DBManager(this);
        // The single-product extra is checked first; when it is present, the product-list extra is
        // never read.
        DBUserShoppingListProduct product = (DBUserShoppingListProduct) getIntent().getSerializableExtra(Config.COM_PARAM_PRODUCT);
        if (product != null) {
            product.shopping_list_id_local = list.mIdLocal;
            if (dbm.addNewShoppingListProduct(product, true)) {
                Utils.toster(getString(R.string.product_added_to_list) + " " + list.getNazwa(), this);
            } else {
                Utils.toster(getString(R.string.product_not_added_to_list), this);
            }
        } else {
            ArrayList<DBUserShoppingListProduct> productsList = (ArrayList<DBUserShoppingListProduct>) getIntent().getSerializableExtra(Config.COM_PARAM_PRODUCT_LIST);
            // Counts failed inserts. One failure is enough for the "not added" toast even though
            // the other products stay stored, for example 3 products with 1 failure give errors =
            // 1.
            int errors = 0;
            for (DBUserShoppingListProduct p : productsList) {
                p.shopping_list_id_local = list.mIdLocal;
                if (!dbm.addNewShoppingListProduct(p, true))
                    errors++;
            }
            if (errors == 0) {
                Utils.toster(getString(R.string.products_added_to_list) + " " + list.getNazwa(), this);
            } else {
                Utils.toster(getString(R.string.products_not_added_to_list), this);
            }
        }
        dbm.close();

        // RESULT_OK is set whether or not the inserts succeeded; only the toast tells the two
        // apart.
        setResult(RESULT_OK);
        finish();
    }
}
