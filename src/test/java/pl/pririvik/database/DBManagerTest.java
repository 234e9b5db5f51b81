/*
 * Exercises DBManager against the test context's database. It checks when a shopping list's status
 * changes as the list and its products are edited. It also checks how a list set to status 2 drops
 * out of the visible lists, counts and product queries, yet stays stored until it is removed.
 */
package pl.pririvik.database;

import org.junit.Test;

import java.util.ArrayList;

import pl.pririvik.PririvikTestBase;
import pl.pririvik.model.DBUserShoppingList;
import pl.pririvik.model.DBUserShoppingListProduct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DBManagerTest extends PririvikTestBase {

    /**
     * Builds a product with only a name and the local id of its list; every other field keeps its
     * default.
     */
    private DBUserShoppingListProduct product(String name, int listLocalId) {
        DBUserShoppingListProduct p = new DBUserShoppingListProduct();
        p.item_name = name;
        p.shopping_list_id_local = listLocalId;
        return p;
    }

    /**
     * Scans getAllShoppingLists for the local id and returns -1 when no list matches, so a missing
     * list fails the status assertion instead of throwing.
     */
    private int status(DBManager db, int localId) {
        for (DBUserShoppingList l : db.getAllShoppingLists())
            if (l.localId == localId)
                return l.status;
        return -1;
    }

    @Test
    public void editsMarkListForSending() {
        DBManager db = new DBManager(context);
        db.addNewShoppingList(new DBUserShoppingList(1000, 1, 1, "Serwer", "2024-01-01 10:00:00", "2024-01-01 10:00:00"));
        int list = db.getShoppingListLocalId(1000);
        assertEquals(0, status(db, list));

        // Adding with the flag false leaves the status at 0, while the next add with true raises
        // it to 1.
        db.addNewShoppingListProduct(product("Mleko", list), false);
        assertEquals(0, status(db, list));
        db.addNewShoppingListProduct(product("Chleb", list), true);
        assertEquals(1, status(db, list));
        int chleb = db.getIdLastShoppingListProduct(list);

        // Each edit below is preceded by a reset to 0 through the server id 1000, so each
        // following assertion of 1 shows that this one edit alone set the status.
        db.setShoppingListStatus(1000, 0);
        db.setProductAsChecked(list, chleb, true);
        assertEquals(1, status(db, list));
        // Index 1 is expected to hold Chleb, the second product added.
        assertTrue(db.getShoppingListProductsByLocalId(list).get(1).checked);

        db.setShoppingListStatus(1000, 0);
        db.updateShoppingListName(list, "Nowa");
        assertEquals(1, status(db, list));
        assertEquals("Nowa", db.getAllShoppingLists().get(0).list_name);

        db.setShoppingListStatus(1000, 0);
        db.removeOneShoppingListProductsByLocalId(list, chleb);
        assertEquals(1, status(db, list));
        assertEquals(1, db.getShoppingListProductsByLocalId(list).size());
    }

    @Test
    public void deletedListsAreHiddenAndNotCounted() {
        DBManager db = new DBManager(context);
        db.addNewShoppingList(new DBUserShoppingList(1000, 1, 1, "Starsza", "2024-01-01 10:00:00", "2024-01-01 10:00:00"));
        DBUserShoppingList mine = new DBUserShoppingList();
        mine.list_name = "Nowsza";
        mine.creation_date = "2024-02-01 10:00:00";
        db.addNewShoppingList(mine, 1);
        DBUserShoppingList newest = db.getLastShoppingList();
        assertEquals("Nowsza", newest.list_name);
        db.addNewShoppingListProduct(product("Mleko", newest.localId), true);
        db.addNewShoppingListProduct(product("Chleb", newest.localId), true);
        assertEquals(2, db.countActiveShoppingLists());
        assertEquals(2, db.getLastShoppingListProductsCount());

        // After status 2, getShoppingLists, countActiveShoppingLists, getLastShoppingList and the
        // product queries skip the list, while getAllShoppingLists still returns both rows until
        // removeShoppingListByLocalId deletes it.
        db.setShoppingListStatusByLocalId(newest.localId, 2);
        assertEquals(0, db.getShoppingListProductsByLocalId(newest.localId).size());
        ArrayList<DBUserShoppingList> shown = db.getShoppingLists();
        assertEquals(1, shown.size());
        assertEquals("Starsza", shown.get(0).list_name);
        assertEquals(2, db.getAllShoppingLists().size());
        assertEquals(1, db.countActiveShoppingLists());
        assertEquals("Starsza", db.getLastShoppingList().list_name);
        assertEquals(0, db.getLastShoppingListProductsCount());

        db.removeShoppingListByLocalId(newest.localId);
        assertEquals(1, db.getAllShoppingLists().size());
    }
}
