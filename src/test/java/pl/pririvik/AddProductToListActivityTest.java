/*
 * Tests that adding a product first goes straight into the only shopping list and, once a second
 * list exists, goes through AddProductToListActivity. The pick helper checks the request the
 * calling screen made and runs the picker with that same intent. It then taps a row and hands
 * RESULT_OK back to the caller. The assertions then check the toasts, the stored products of each
 * list and the cart counter. A recipe's two ticked ingredients are also sent to the picker as one
 * list.
 */
package pl.pririvik;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import pl.pririvik.database.DBManager;
import pl.pririvik.model.DBUserShoppingList;
import pl.pririvik.model.DBUserShoppingListProduct;
import pl.pririvik.product.ProductActivity;
import pl.pririvik.recipes.RecipeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.pririvik.Views.click;
import static pl.pririvik.Views.text;

public class AddProductToListActivityTest extends PririvikTestBase {

    /** Starts the picker the way the screen asked for it, taps a row and hands the answer back. */
    private void pick(Activity screen, String extra, int row, String listName) {
        // The request code 2004 expected here is the one the calling screens use to start the
        // picker.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(2004, request.requestCode);
        assertEquals(AddProductToListActivity.class.getName(), request.intent.getComponent().getClassName());
        assertTrue(request.intent.hasExtra(extra));
        // The picker is built from the exact intent the screen sent, so it sees the same product
        // extras.
        AddProductToListActivity picker = Robolectric.buildActivity(AddProductToListActivity.class, request.intent).setup().get();
        ListView lists = picker.findViewById(R.id.list);
        // Makes the ListView create its rows so that getChildAt returns a view for the row index.
        shadowOf(lists).populateItems();
        assertEquals(listName, ((TextView) lists.getChildAt(row).findViewById(R.id.nazwa)).getText().toString());
        shadowOf(lists).performItemClick(row);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Delivers the result to the calling screen; the cart counter checks after each pick
        // expect the screen to refresh from it.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);
    }

    /**
     * Reads the products stored under the list's local id through a separate DBManager, which is
     * closed before returning.
     */
    private List<DBUserShoppingListProduct> products(DBUserShoppingList list) {
        DBManager db = new DBManager(context);
        List<DBUserShoppingListProduct> products = db.getShoppingListProductsByLocalId(list.localId);
        db.close();
        return products;
    }

    @Test
    public void productGoesToTheOnlyListOrToTheListTheUserPicks() {
        ProductActivity product = Robolectric.buildActivity(ProductActivity.class,
                new Intent(context, ProductActivity.class).putExtra("com_param_productid", 2)).setup().get();
        waitFor(() -> text(product, R.id.product_title).length() > 0);
        product.findViewById(R.id.addProductBtn).performClick();
        DBManager db = new DBManager(context);
        // With no list yet, the first tap creates "Moja lista" and adds the product to it straight
        // away, without the picker.
        DBUserShoppingList mine = db.getLastShoppingList();
        assertEquals("Moja lista", mine.list_name);
        assertEquals("Dodano produkt do listy Moja lista", ShadowToast.getTextOfLatestToast());
        assertEquals("1", text(product, R.id.cartBtn));

        // A second list makes the next tap open the picker; getLastShoppingList now returns this
        // new list.
        db.addNewShoppingList(new DBUserShoppingList(0, 0, 0, "Na weekend", "2099-01-01 10:00:00", null), 1);
        DBUserShoppingList weekend = db.getLastShoppingList();
        db.close();
        product.findViewById(R.id.addProductBtn).performClick();
        // Until the picker answers, the counter shows 0.
        assertEquals("0", text(product, R.id.cartBtn));
        // In the picker the newer list is row 0 and "Moja lista" is row 1.
        pick(product, "com_param_product", 0, "Na weekend");
        assertEquals("Dodano produkt do listy Na weekend", ShadowToast.getTextOfLatestToast());
        assertEquals("MASŁO EXTRA", products(weekend).get(0).item_name);
        assertEquals(5.99f, products(weekend).get(0).price, 0.001f);
        // The first list still holds only the product added before the second list existed.
        assertEquals(1, products(mine).size());
        assertEquals("1", text(product, R.id.cartBtn));

        // a recipe's ticked ingredients travel together
        RecipeActivity recipe = Robolectric.buildActivity(RecipeActivity.class,
                new Intent(context, RecipeActivity.class).putExtra("com_param_recipeid", 2)).setup().get();
        LinearLayout ingredients = recipe.findViewById(R.id.lList);
        // The recipe's two ingredient rows are filled from the server answer, so the test waits
        // for both before ticking them.
        waitFor(() -> ingredients.getChildCount() == 2);
        ((CheckBox) ingredients.getChildAt(0).findViewById(R.id.checkbox)).performClick();
        ((CheckBox) ingredients.getChildAt(1).findViewById(R.id.checkbox)).performClick();
        click(recipe, R.string.btn_do_listy);
        pick(recipe, "product_list", 1, "Moja lista");
        assertEquals("Dodano produkty do listy Moja lista", ShadowToast.getTextOfLatestToast());
        // The first list had 1 product; the 2 ticked ingredients make 3, and the last of them is
        // at index 2.
        assertEquals(3, products(mine).size());
        assertEquals("Ryż basmati (100 g)", products(mine).get(2).item_name);
    }
}
