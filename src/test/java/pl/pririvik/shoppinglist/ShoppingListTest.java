/*
 * Drives ShoppingListActivity under Robolectric as a user would: it creates, opens, renames and
 * deletes lists, adds typed and suggested products, and checks each change both on screen and in
 * the database. The database is read through a fresh DBManager each time, so the assertions see
 * what the activity stored, not what its adapters hold. Each test builds its own activity. The
 * first test seeds one list before launch and expects a list saved later to show above it.
 */
package pl.pririvik.shoppinglist;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import pl.pririvik.PririvikTestBase;
import pl.pririvik.R;
import pl.pririvik.database.DBManager;
import pl.pririvik.model.DBUserShoppingList;
import pl.pririvik.model.DBUserShoppingListProduct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.pririvik.Views.click;
import static pl.pririvik.Views.dialogView;
import static pl.pririvik.Views.visibility;

public class ShoppingListTest extends PririvikTestBase {

    private static String rowText(ListView list, int position, int id) {
        // Without populateItems the ListView has no child views, and getChildAt returns null;
        // position counts rows from the top.
        shadowOf(list).populateItems();
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    /** The list name over the opened list (list rows use the same id). */
    private static String openedName(ShoppingListActivity a) {
        return ((TextView) a.findViewById(R.id.shoppingListDetailsView).findViewById(R.id.nazwa)).getText().toString();
    }

    private List<DBUserShoppingList> storedLists() {
        // A new connection is opened and closed on each call, so every read picks up rows the
        // activity has written since the last read.
        DBManager db = new DBManager(context);
        List<DBUserShoppingList> lists = db.getShoppingLists();
        db.close();
        return lists;
    }

    private List<DBUserShoppingListProduct> storedProducts(DBUserShoppingList list) {
        DBManager db = new DBManager(context);
        List<DBUserShoppingListProduct> products = db.getShoppingListProductsByLocalId(list.localId);
        db.close();
        return products;
    }

    private void saveNewList(ShoppingListActivity a, String name) {
        click(a, R.string.btn_nowa_lista);
        ((EditText) a.findViewById(R.id.etNazwaListy)).setText(name);
        a.findViewById(R.id.buttonSaveList).performClick();
    }

    @Test
    public void listsAreShownNewestFirstAndEditedInPlace() {
        DBManager db = new DBManager(context);
        // Stored before the activity is built, so it is already there when the lists first load.
        db.addNewShoppingList(new DBUserShoppingList(0, 0, 0, "Stara lista", "2020-01-01 10:00:00", null), 1);
        db.close();
        ShoppingListActivity a = Robolectric.buildActivity(ShoppingListActivity.class).setup().get();
        ListView lists = a.findViewById(R.id.list);
        // The trailing space is dropped: the row and the store both hold "Obiad".
        saveNewList(a, "Obiad ");
        assertEquals(2, lists.getAdapter().getCount());
        assertEquals("Obiad", rowText(lists, 0, R.id.nazwa));
        assertEquals("Stara lista", rowText(lists, 1, R.id.nazwa));

        // Opening a list switches to the details view, whose name label is read through
        // openedName.
        shadowOf(lists).performItemClick(0);
        assertEquals(View.VISIBLE, visibility(a, R.id.shoppingListDetailsView));
        assertEquals("Obiad", openedName(a));
        AutoCompleteTextView product = a.findViewById(R.id.tvAutocomplete);
        product.setText("Chleb razowy ");
        click(a, R.string.btn_dodaj);
        // Typing a fragment brings up suggestions; the popup opens asynchronously, so the test
        // waits for it before reading the adapter.
        product.setText("mas");
        waitFor(product::isPopupShowing);
        View suggestion = product.getAdapter().getView(0, null, null);
        assertEquals("Masło extra", ((TextView) suggestion.findViewById(R.id.label)).getText().toString());
        // Picking a suggestion adds it as a second product, linked to a product id and not just a
        // name.
        suggestion.findViewById(R.id.label).performClick();
        ListView products = a.findViewById(R.id.lvElements);
        // Product rows show their name as the checkbox text; rows keep the order in which products
        // were added.
        assertEquals("Masło extra", rowText(products, 1, R.id.checkbox));
        // Ticking the first product's checkbox is expected to be stored at once as checked.
        products.getChildAt(0).findViewById(R.id.checkbox).performClick();
        DBUserShoppingList obiad = storedLists().get(0);
        List<DBUserShoppingListProduct> stored = storedProducts(obiad);
        assertEquals("Chleb razowy", stored.get(0).item_name);
        assertTrue(stored.get(0).checked);
        assertEquals("Masło extra", stored.get(1).item_name);
        assertEquals(2, stored.get(1).product_id);

        click(a, R.string.btn_edytuj);
        ListView edited = a.findViewById(R.id.lvEditElements);
        shadowOf(edited).populateItems();
        // In edit mode, clicking a row's checkbox is expected to remove that product; the store is
        // later expected to hold one product.
        edited.getChildAt(1).findViewById(R.id.checkbox).performClick();
        ((EditText) a.findViewById(R.id.etNazwaListy)).setText("Obiad niedzielny");
        // Going back saves the edited name, both on screen and in the store.
        click(a, R.string.btn_powrot);
        assertEquals("Obiad niedzielny", openedName(a));
        assertEquals("Obiad niedzielny", storedLists().get(0).list_name);
        assertEquals(1, storedProducts(obiad).size());
        // Reopening the editor must show the saved name, and leaving again without changes must
        // keep it.
        click(a, R.string.btn_edytuj);
        assertEquals("Obiad niedzielny", ((EditText) a.findViewById(R.id.etNazwaListy)).getText().toString());
        click(a, R.string.btn_powrot);
        assertEquals("Obiad niedzielny", storedLists().get(0).list_name);

        click(a, R.string.btn_usun);
        settle(200);
        assertEquals(context.getString(R.string.lista_usun_tresc),
                ((TextView) dialogView(a, R.id.dialogContentText)).getText().toString());
        // The red button confirms deletion; afterwards only the seeded list remains and the screen
        // returns to the lists view.
        dialogView(a, R.id.dialogRedBtn).performClick();
        assertEquals(1, lists.getAdapter().getCount());
        assertEquals("Stara lista", rowText(lists, 0, R.id.nazwa));
        assertEquals(1, storedLists().size());
        assertEquals(View.VISIBLE, visibility(a, R.id.shoppingListView));
        assertEquals(View.GONE, visibility(a, R.id.shoppingListDetailsView));
    }

    @Test
    public void keyboardDoneAddsANewListAndRenamesAnOpenedOne() {
        ShoppingListActivity a = Robolectric.buildActivity(ShoppingListActivity.class).setup().get();
        EditText name = a.findViewById(R.id.etNazwaListy);
        click(a, R.string.btn_nowa_lista);
        name.setText("Obiad");
        // The Done key saves a new list just as the save button does.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Obiad", storedLists().get(0).list_name);

        shadowOf((ListView) a.findViewById(R.id.list)).performItemClick(0);
        click(a, R.string.btn_edytuj);
        name.setText("Kolacja");
        // On an opened list, Done renames it in place: there is still one list, and the details
        // view stays shown.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(1, storedLists().size());
        assertEquals("Kolacja", storedLists().get(0).list_name);
        assertEquals("Kolacja", openedName(a));
        assertEquals(View.VISIBLE, visibility(a, R.id.shoppingListDetailsView));
    }

    @Test
    public void emptyListOrProductNameOnlyWarns() {
        ShoppingListActivity a = Robolectric.buildActivity(ShoppingListActivity.class).setup().get();
        // An empty name only warns with a toast, stores nothing, and leaves the editor open.
        saveNewList(a, "");
        assertEquals(context.getString(R.string.error_nazwa_listy), ShadowToast.getTextOfLatestToast());
        assertEquals(0, storedLists().size());
        assertEquals(View.VISIBLE, visibility(a, R.id.shoppingListEditView));

        ((EditText) a.findViewById(R.id.etNazwaListy)).setText("Zakupy");
        a.findViewById(R.id.buttonSaveList).performClick();
        shadowOf((ListView) a.findViewById(R.id.list)).performItemClick(0);
        // Adding with an empty product field warns, and no product is stored.
        click(a, R.string.btn_dodaj);
        assertEquals(context.getString(R.string.error_nazwa_produktu), ShadowToast.getTextOfLatestToast());
        assertEquals(0, storedProducts(storedLists().get(0)).size());

        // Clears earlier toasts, so the next check only sees toasts shown after this point.
        ShadowToast.reset();
        click(a, R.string.btn_edytuj);
        ((EditText) a.findViewById(R.id.etNazwaListy)).setText("");
        // Blanking an existing list's name and leaving warns and keeps the stored name.
        click(a, R.string.btn_powrot);
        assertEquals(context.getString(R.string.error_nazwa_listy), ShadowToast.getTextOfLatestToast());
        assertEquals("Zakupy", storedLists().get(0).list_name);
    }
}
