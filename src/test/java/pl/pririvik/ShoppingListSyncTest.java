/*
 * Tests of MainActivity's shopping-list sync, each run by putting lists into the local database
 * through DBManager and then driving the activity through resume cycles. The tests use status 1
 * for a list to send, 2 for one to delete and 0 for one in step with the server. A Volley event
 * listener records the URL of each finished request, and waitFor polls those counts until the
 * expected calls are answered before checking the database. ShopServer.replaceAnswer swaps an
 * endpoint's body to make calls fail, and a null answer restores it.
 */
package pl.pririvik;

import android.content.Context;
import android.net.ConnectivityManager;

import com.android.volley.RequestQueue;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pl.mm.MMOAuth;
import pl.mm.MMVolley;
import pl.mm.Utils;
import pl.pririvik.database.DBManager;
import pl.pririvik.model.DBUserShoppingList;
import pl.pririvik.model.DBUserShoppingListProduct;
import stubserver.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity's shopping-list sync on resume, against the stand-in server. */
public class ShoppingListSyncTest extends PririvikTestBase {

    /**
     * Copy-on-write because the queue listener may add entries while the test thread reads them
     * through answered.
     */
    private final List<String> finished = new CopyOnWriteArrayList<>();
    private DBManager db;

    @Before
    public void watchQueue() {
        db = new DBManager(context);
        // The queue comes from MMVolley's static getter, the same one the app's sync uses.
        MMVolley.getRequestQueue().addRequestEventListener((request, event) -> {
            // REQUEST_FINISHED also fires for failed requests, so the counts below include calls
            // answered with an error.
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED)
                finished.add(request.getUrl());
        });
    }

    /** Answered calls to /api/mobile/path so far. */
    private int answered(String path) {
        // Matching "/api/mobile/<path>?" makes the path end at the query: "shoppinglist" would not
        // count a call to shoppinglists.
        int n = 0;
        for (String url : finished)
            if (url.contains("/api/mobile/" + path + "?"))
                n++;
        return n;
    }

    /** A list as ShoppingListActivity makes it (status 1), with one typed product. */
    private void newLocalList(String name, String product) {
        DBUserShoppingList list = new DBUserShoppingList();
        list.list_name = name;
        list.creation_date = "2024-05-01 10:00:00";
        // Status 1 marks the list as not yet sent.
        db.addNewShoppingList(list, 1);
        DBUserShoppingListProduct p = new DBUserShoppingListProduct();
        p.item_name = product;
        // Links the product to the list just inserted, by the list's local id.
        p.shopping_list_id_local = db.getLastShoppingList().localId;
        db.addNewShoppingListProduct(p, true);
    }

    private DBUserShoppingList onlyList() {
        ArrayList<DBUserShoppingList> lists = db.getAllShoppingLists();
        // Exactly one list is expected; the test fails otherwise.
        assertEquals(1, lists.size());
        return lists.get(0);
    }

    @Test
    public void resumePostsNewListAndLaterDownloadReplacesLocal() {
        login();
        newLocalList("Weekend", "Mleko");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The first resume uploads the new list; one answered shoppinglists call means the reply
        // has been handled.
        waitFor(() -> answered("shoppinglists") == 1);

        DBUserShoppingList synced = onlyList();
        assertEquals("Weekend", synced.list_name);
        // A non-zero id is the one the server gave; status 0 means nothing is left to send.
        assertNotEquals(0, synced.id);
        assertEquals(0, synced.status);
        ArrayList<DBUserShoppingListProduct> items = db.getShoppingListProductsByLocalId(synced.localId);
        assertEquals("Mleko", items.get(0).item_name);
        assertNotEquals(0, items.get(0).id);

        // sent again after an edit: the typed product still has no catalogue product
        db.setShoppingListStatusByLocalId(synced.localId, 1);
        // Pausing and resuming repeats the sync, which sends the list again because its status is
        // back at 1.
        main.pause().resume();
        waitFor(() -> answered("shoppinglists") == 2);
        // The typed product still has product_id 0 after the second upload.
        assertEquals(0, db.getShoppingListProductsByLocalId(onlyList().localId).get(0).product_id);

        // local copies are dropped; the next resume downloads the server's lists in their place
        db.clearDatabase();
        // A list under server id 999 that the server does not hold: after the next resume only
        // "Weekend" remains, so the download replaces local lists.
        DBUserShoppingList stale = new DBUserShoppingList(999, 1, 0, "Stara", "2020-01-01 00:00:00", "2020-01-01 00:00:00");
        db.addNewShoppingList(stale);
        main.pause().resume();
        waitFor(() -> answered("shoppinglists") == 3);
        DBUserShoppingList downloaded = onlyList();
        assertEquals("Weekend", downloaded.list_name);
        // The downloaded list keeps the server id from the first upload.
        assertEquals(synced.id, downloaded.id);
        assertEquals("Mleko", db.getShoppingListProductsByLocalId(downloaded.localId).get(0).item_name);
    }

    /** "Weekend" synced and then marked for deletion (status 2), beside a new local list "Szkic". */
    private ActivityController<MainActivity> syncedListMarkedForDeletionBesideNewOne() {
        login();
        newLocalList("Weekend", "Mleko");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> answered("shoppinglists") == 1);
        // Status 2 on a list that has a server id needs a deleteshoppinglist call before it can
        // go.
        db.setShoppingListStatusByLocalId(onlyList().localId, 2);
        newLocalList("Szkic", "Chleb");
        return main;
    }

    @Test
    public void deletedListsGoFromServerThenLocallyAndUnsentOnesAtOnce() {
        ActivityController<MainActivity> main = syncedListMarkedForDeletionBesideNewOne();
        // Szkic was never sent, so marking it for deletion should need no server call.
        db.setShoppingListStatusByLocalId(db.getLastShoppingList().localId, 2);

        main.pause().resume();
        // the unsent list goes on the sync's own thread, which may still be running when the delete is answered
        waitFor(() -> answered("deleteshoppinglist") == 1 && db.getAllShoppingLists().isEmpty());
        // the server forgot it too: the next download brings nothing back
        main.pause().resume();
        // The second resume downloads only; the count of delete calls staying at one shows Szkic
        // never reached deleteshoppinglist.
        waitFor(() -> answered("shoppinglists") == 2);
        assertEquals(0, db.getAllShoppingLists().size());
        assertEquals(1, answered("deleteshoppinglist"));
    }

    @Test
    public void listWaitingForItsDeletionOutlivesAnUploadReply() {
        ActivityController<MainActivity> main = syncedListMarkedForDeletionBesideNewOne();
        // A non-JSON body makes the delete call fail.
        ShopServer.replaceAnswer("deleteshoppinglist", "<html>Service unavailable</html>");
        main.pause().resume();
        // the delete fails, and the upload reply still lists "Weekend"
        waitFor(() -> answered("shoppinglists") == 2 && answered("deleteshoppinglist") == 1);
        settle(200);
        // Weekend keeps status 2 for the next try, while Szkic was uploaded and is at status 0.
        assertEquals(2, db.getAllShoppingLists().size());
        for (DBUserShoppingList list : db.getAllShoppingLists())
            assertEquals(list.list_name.equals("Weekend") ? 2 : 0, list.status);

        // A null answer restores the endpoint's normal reply, so the retried delete goes through.
        ShopServer.replaceAnswer("deleteshoppinglist", null);
        main.pause().resume();
        waitFor(() -> answered("deleteshoppinglist") == 2);
        assertEquals("Szkic", onlyList().list_name);
    }

    @Test
    public void failedAnswersKeepLocalChanges() {
        // a token the server does not know: every call gets HTTP 401
        Utils.getPrefs(context).edit().putString(MMOAuth.PREF_KEY_TOKEN, "unknown").commit();
        newLocalList("Weekend", "Mleko");
        // A list with server id 1234 already marked for deletion, so the first sync makes both an
        // upload and a delete call.
        db.addNewShoppingList(new DBUserShoppingList(1234, 1, 0, "Stara", "2020-01-01 00:00:00", "2020-01-01 00:00:00"), 2);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Both calls get HTTP 401 and must leave the database untouched.
        waitFor(() -> answered("shoppinglists") == 1 && answered("deleteshoppinglist") == 1);
        ArrayList<DBUserShoppingList> lists = db.getAllShoppingLists();
        assertEquals(2, lists.size());
        assertEquals(1, lists.get(0).status);
        assertEquals(2, lists.get(1).status);
        assertEquals(1, db.getShoppingListProductsByLocalId(lists.get(0).localId).size());

        // a failed download leaves the local lists as they are
        db.setShoppingListStatusByLocalId(lists.get(0).localId, 0);
        db.setShoppingListStatus(1234, 0);
        main.pause().resume();
        waitFor(() -> answered("shoppinglists") == 2);
        assertEquals(2, db.getAllShoppingLists().size());
    }

    @Test
    public void offlineNothingIsSent() {
        login();
        newLocalList("Weekend", "Mleko");
        // Only created, so the network can be removed before start and resume trigger the sync.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create();
        shadowOf((ConnectivityManager) main.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main.start().resume();
        settle(1000);
        // No request finished at all, not even a failed one.
        assertTrue(finished.isEmpty());
        DBUserShoppingList list = onlyList();
        assertEquals(1, list.status);
        // Still status 1 with no server id: the list waits for a later sync.
        assertEquals(0, list.id);
    }
}
