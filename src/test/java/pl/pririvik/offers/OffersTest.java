/*
 * Walks through the offers screens as a user would: the categories list, the paged OffersActivity
 * and the per-offer OffersProductsActivity. They run against the ShopServer stub, whose answers
 * some tests replace. Every activity is started through start, which records its controller so
 * leaveScreens can tear each one down after the test and allow image downloads again. Most tests
 * first open the categories screen and wait for its progress to hide, because they then read the
 * static OffersData collections filled by that load or open the pager screens. Read state and cart
 * contents are checked directly in the database through short-lived DBManager instances.
 */
package pl.pririvik.offers;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.mm.FullWidthImageView;
import pl.mm.MMOAuth;
import pl.mm.Utils;
import pl.pririvik.LoginActivity;
import pl.pririvik.PririvikTestBase;
import pl.pririvik.R;
import pl.pririvik.WebActivity;
import pl.pririvik.database.DBManager;
import pl.pririvik.model.DBUserShoppingList;
import pl.pririvik.model.DBUserShoppingListProduct;
import pl.pririvik.model.OffersCategoryEntry;
import pl.pririvik.model.ProductOfferEntry;
import pl.pririvik.product.ProductActivity;
import pl.pririvik.settings.SettingsOfferActivity;
import stubserver.ShopServer;

import static org.junit.Assert.assertEquals;
import static pl.pririvik.Views.row;
import static pl.pririvik.Views.text;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 9-11: offer categories, the offers pager with its 4U page, and an offer's products. */
public class OffersTest extends PririvikTestBase {

    // Pages as the server's data sorts them: 0 unread, 1 4U, 2 "Oferta tygodnia" (101, 102), 3 "Świeże produkty"
    // (103, 104; 108 has expired), 4 "Hit dnia" (id 5: 105), 5 "Gazetki i chemia" (106 external, 107).

    private final List<ActivityController<?>> screens = new ArrayList<>();

    /**
     * Runs the activity through the full setup lifecycle and records its controller, so
     * leaveScreens can destroy it. A screen built with Robolectric.buildActivity directly would
     * escape that teardown.
     */
    private <T extends FragmentActivity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** The user leaves the screens, so answers and images still under way reach no window of a later test. */
    @After
    public void leaveScreens() {
        // Each recorded controller is paused, stopped and destroyed in that order, the sequence a
        // leaving user produces.
        for (ActivityController<?> controller : screens)
            controller.pause().stop().destroy();
        // ImageLoader is a shared singleton, so the denyNetworkDownloads(true) set by the image
        // test would otherwise carry into later tests.
        ImageLoader.getInstance().denyNetworkDownloads(false);
    }

    /** Opens the categories screen as the user does and waits until the offers are sorted into it. */
    private OffersCategoriesActivity categories(Intent intent) {
        OffersCategoriesActivity a = start(OffersCategoriesActivity.class, intent);
        // Returns only after the activity's progress flag clears, so callers may read OffersData
        // or open pager screens right away.
        waitFor(() -> !a.isProgressVisible);
        return a;
    }

    /**
     * The category index picks the pager page, and the offer id picks the offer within it for
     * OffersProductsActivity; OffersActivity callers pass 0.
     */
    private <T extends FragmentActivity> T open(Class<T> screen, int categoryIndex, int offerId) {
        return start(screen, new Intent(context, screen).putExtra("com_param_active_offer_index", categoryIndex)
                .putExtra("com_param_active_product_offer_id", offerId));
    }

    /**
     * Uses the tag FragmentPagerAdapter gives its pages, android:switcher: followed by the pager's
     * view id and the position; the result is null if that page has not been created.
     */
    private static Fragment page(FragmentActivity a, int position) {
        return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    private static ListView list(Fragment page, int id) {
        return page.getView().findViewById(id);
    }

    /**
     * Opens and closes its own DBManager per check, so what the screens wrote is seen without
     * keeping a connection open.
     */
    private boolean read(String offerId) {
        DBManager db = new DBManager(context);
        boolean read = db.isOfferRead(offerId);
        db.close();
        return read;
    }

    /**
     * Counts products in the last shopping list, the one add-to-basket is expected to fill.
     */
    private int cartCount() {
        DBManager db = new DBManager(context);
        int count = db.getLastShoppingListProductsCount();
        db.close();
        return count;
    }

    @Test
    public void categoriesShowUnreadFourUAndServerCategoriesCartCounterAndOpenPager() {
        // Seeds one list with two products so that the cart button has a count of 2 to show.
        DBManager db = new DBManager(context);
        DBUserShoppingList list = new DBUserShoppingList(0, 0, 1, "Moja lista", "2024-05-01 10:00:00", null);
        db.addNewShoppingList(list, 1);
        for (int i = 1; i <= 2; i++) {
            DBUserShoppingListProduct p = new DBUserShoppingListProduct();
            p.id = i;
            p.item_name = "produkt " + i;
            p.shopping_list_id_local = db.getLastShoppingList().localId;
            db.addNewShoppingListProduct(p, false);
        }
        db.close();

        OffersCategoriesActivity a = categories(null);
        ListView lv = a.findViewById(R.id.lvCategories);
        // There are six rows: the two fixed pages, unread and for-you, followed by the four server
        // categories.
        assertEquals(6, lv.getCount());
        String[] names = {"NIEPRZECZYTANE", "DLA CIEBIE", "OFERTA TYGODNIA", "ŚWIEŻE PRODUKTY", "HIT DNIA", "GAZETKI I CHEMIA"};
        for (int i = 0; i < 6; i++)
            assertEquals(names[i], text(row(lv, i), R.id.name));
        // The unread row counts offers 101 to 107, which is 7, because the expired 108 is left
        // out. The OFERTA TYGODNIA row counts its offers 101 and 102.
        assertEquals("7", text(row(lv, 0), R.id.btnUnread));
        assertEquals("2", text(row(lv, 2), R.id.btnUnread));
        assertEquals("2", text(a, R.id.cartBtn));
        // row 0's view, scrolled away and reused for another category, is no longer yellow
        View reused = lv.getAdapter().getView(3, row(lv, 0), lv).findViewById(R.id.category_row_item);
        assertEquals(context.getColor(R.color.pririvik_bg), ((ColorDrawable) reused.getBackground()).getColor());

        // Clicking row 3 opens the pager at index 3, so list rows and pager pages share positions.
        row(lv, 3).findViewById(R.id.category_row_item).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(OffersActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(3, started.getIntExtra("com_param_active_offer_index", -1));
    }

    @Test
    public void offerIdExtraOpensThatOfferAtOnceAndExternalOneInWebMarkedRead() {
        // An offerId extra bypasses the list: offer 104 is found in category index 3, and its
        // products screen opens at once.
        OffersCategoriesActivity a = categories(new Intent().putExtra("offerId", "104"));
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(OffersProductsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(3, started.getIntExtra("com_param_active_offer_index", -1));
        assertEquals(104, started.getIntExtra("com_param_active_product_offer_id", -1));

        // Offer 106 is external, so its url opens in WebActivity, and it is stored as read and
        // queued in mUnreadOffersToRemove.
        OffersCategoriesActivity b = categories(new Intent().putExtra("offerId", "106"));
        started = shadowOf(b).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://www.shop.example/gazetka", started.getStringExtra("url"));
        assertTrue(read("106"));
        assertEquals("106", OffersData.mUnreadOffersToRemove.get(0).getId());
    }

    @Test
    public void offersAreSortedIntoCategoriesAndUnreadOnesCollected() {
        DBManager db = new DBManager(context);
        // Marking 101 read before the load shows that read offers leave the unread page but stay
        // in their own category.
        db.addReadOffer("101");
        db.close();
        categories(null);

        List<String> ids = new ArrayList<>();
        // Each category is flattened to its id and offer ids, so one string fixes the order of
        // both categories and offers.
        for (OffersCategoryEntry c : OffersData.mOffersCategoryEntries) {
            StringBuilder sb = new StringBuilder(c.id + ":");
            for (ProductOfferEntry o : c.offers) sb.append(o.getId()).append(' ');
            ids.add(sb.toString().trim());
        }
        // read 101 is not unread; the expired 108 is nowhere
        assertEquals("[-1:102 103 104 105 106 107, -2:, 1:101 102, 2:103 104, 5:105, 3:106 107]", ids.toString());
        // Image paths in the answer are expected back joined onto the answer's CDN base.
        assertEquals("https://www.retailer.example/cdn/offers/103.png", OffersData.mOffersCategoryEntries.get(3).offers.get(0).getImg_mobile());
        assertFalse(OffersData.mUnreadOffersIDs.contains("101"));
    }

    @Test
    public void offerValidityByEndDate() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Null, the text null and an empty string all count as no end date, so each one is valid.
        assertTrue(OffersData.isOfferStillValid(null));
        assertTrue(OffersData.isOfferStillValid("null"));
        assertTrue(OffersData.isOfferStillValid(""));
        assertTrue(OffersData.isOfferStillValid("2099-12-31 23:59:59"));
        assertTrue(OffersData.isOfferStillValid(new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " 23:59:59"));
        assertFalse(OffersData.isOfferStillValid(f.format(new Date(System.currentTimeMillis() - 2 * 86400000L))));
        assertFalse(OffersData.isOfferStillValid("2020-01-31 23:59:59"));
        // Two days back is past regardless of the time of day, and a date in day.month.year form
        // is rejected, so text not in yyyy-MM-dd HH:mm:ss counts as invalid.
        assertFalse(OffersData.isOfferStillValid("31.12.2099"));
    }

    @Test
    public void pagerShowsCategoryPagesWithOfferRowsAndOpensOffers() {
        categories(null);
        DBManager db = new DBManager(context);
        // Offer 102 is marked read only after the categories load, yet its row is still expected
        // without the unread badge.
        db.addReadOffer("102");
        db.close();
        OffersActivity a = open(OffersActivity.class, 2, 0);
        ImageButton prev = a.findViewById(R.id.btnPrev), next = a.findViewById(R.id.btnNext);
        assertEquals("OFERTA TYGODNIA", text(a, R.id.tvCurrentName));
        assertEquals(View.VISIBLE, a.findViewById(R.id.ivCurrentIcon).getVisibility());
        // Page 2 has pages on both sides, so both arrows are enabled.
        assertTrue(prev.isEnabled() && next.isEnabled());

        ListView offers = list(page(a, 2), R.id.lvOffers);
        // Polls for the page's adapter, the sign that its offers have been loaded.
        waitFor(() -> offers.getAdapter() != null);
        View first = row(offers, 0);
        assertEquals("NABIAŁ W SUPER CENACH", text(first, R.id.name));
        assertTrue(first.findViewById(R.id.ivImgMobile) instanceof FullWidthImageView);
        assertEquals(View.VISIBLE, first.findViewById(R.id.ivImgMobile).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.imgUnread).getVisibility());
        assertEquals(View.GONE, row(offers, 1).findViewById(R.id.imgUnread).getVisibility());
        // promo products 1 and 2 were fetched by id
        assertEquals(View.VISIBLE, first.findViewById(R.id.ivPromoProducts).getVisibility());
        assertEquals("Masło extra", ((ProductOfferEntry) offers.getAdapter().getItem(0)).getPromoProduct2Entry().getProduct_name());

        // A normal offer row opens its products screen with the category index and the offer id as
        // int extras.
        first.performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(OffersProductsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("com_param_active_offer_index", -1));
        assertEquals(101, started.getIntExtra("com_param_active_product_offer_id", -1));

        // category id 5 shows the products of its first offer
        next.performClick();
        // Two Next clicks move from page 2 past page 3 to page 4.
        next.performClick();
        assertEquals("HIT DNIA", text(a, R.id.tvCurrentName));
        ListView products = list(page(a, 4), R.id.lvList);
        // The category with id 5 lists products in lvList instead of offers, and three are
        // expected once loaded.
        waitFor(() -> products.getCount() == 3);
        assertEquals("MAKARON SPAGHETTI", text(row(products, 0), R.id.name));

        // the last page: an external offer opens in WebActivity
        next.performClick();
        assertEquals("GAZETKI I CHEMIA", text(a, R.id.tvCurrentName));
        assertFalse(next.isEnabled());
        ListView last = list(page(a, 5), R.id.lvOffers);
        waitFor(() -> last.getAdapter() != null);
        // Clicking the external offer 106 here behaves like its offerId extra: it opens
        // WebActivity and is marked read.
        row(last, 0).performClick();
        started = shadowOf(a).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://www.shop.example/gazetka", started.getStringExtra("url"));
        assertTrue(read("106"));
    }

    @Test
    public void fourUPageLoggedOutOffersLogin() {
        categories(null);
        // When logged out, page 1 holds the login fragment instead of the personalised list.
        OffersActivity a = open(OffersActivity.class, 1, 0);
        assertEquals("DLA CIEBIE", text(a, R.id.tvCurrentName));
        Fragment own = page(a, 1);
        assertTrue(own instanceof OffersOwnLoginFragment);
        own.getView().findViewById(R.id.btnLogin).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fourUPageLoggedInListsPersonalisedOffersEightAtATime() {
        login();
        // the user switches on every category in the offer settings, food and then household: all 17 products match
        SettingsOfferActivity settings = start(SettingsOfferActivity.class, null);
        ListView toggles = settings.findViewById(R.id.list);
        // The first pass expects 5 food toggles and the second, after next, 2 household ones. Only
        // unchecked toggles are clicked, so none is switched off.
        for (int count : new int[] {5, 2}) {
            if (count == 2) settings.findViewById(R.id.next).performClick();
            waitFor(() -> toggles.getCount() == count);
            for (int i = 0; i < count; i++) {
                View toggle = row(toggles, i).findViewById(R.id.toggle);
                if (!((ToggleButton) toggle).isChecked()) toggle.performClick();
            }
        }
        // Sending finishes the settings screen; waiting for that keeps the offers load from
        // starting before the choices are sent.
        settings.goToSettingsSend(null);
        waitFor(settings::isFinishing);

        categories(null);
        // opened on the unread page, the 4U page loads its offers in the background; shown, it lists the first 8
        OffersActivity a = open(OffersActivity.class, 0, 0);
        Fragment own = page(a, 1);
        assertTrue(own instanceof OffersOwnFragment);
        // All 17 personalised offers load while page 1 is off screen, yet its adapter stays empty
        // until the page is shown.
        waitFor(() -> OffersData.mPersonalisedOffers.size() == 17);
        ListView lv = list(own, R.id.lvList);
        assertEquals(0, lv.getAdapter().getCount());
        a.findViewById(R.id.btnNext).performClick();
        assertEquals("DLA CIEBIE", text(a, R.id.tvCurrentName));
        assertEquals(8, lv.getAdapter().getCount());
        // scrolled near the end, the list takes the next 8, then the remaining 1
        lv.setSelection(7);
        waitFor(() -> lv.getAdapter().getCount() == 16);
        lv.setSelection(15);
        waitFor(() -> lv.getAdapter().getCount() == 17);
        assertEquals("MLEKO 3,2%", text(row(lv, 0), R.id.name));
        // a null promo price is no promotion: the regular price shows alone
        View cube = row(lv, 16);
        assertEquals("KOSTKA DO WC", text(cube, R.id.name));
        assertEquals("5.99", text(cube, R.id.price));
        assertEquals(View.GONE, cube.findViewById(R.id.promo_price).getVisibility());
        // back on the screen, the partial last page is not appended again
        screens.get(screens.size() - 1).pause().stop().restart().start().resume();
        assertEquals(17, lv.getAdapter().getCount());

        // The product goes into the last list, which was empty here, and the cart button updates
        // to match.
        row(lv, 0).findViewById(R.id.btnAddToBasket).performClick();
        assertEquals(1, cartCount());
        assertEquals("1", text(a, R.id.cartBtn));
        row(lv, 0).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), started.getComponent().getClassName());
        // The product screen receives the row's product id, which is 1 for the first row.
        assertEquals(1, started.getIntExtra("com_param_productid", -1));
    }

    @Test
    public void offerProductsPagesListProductsMarkReadAddAndOpen() {
        categories(null);
        // Offer 102 is the second offer of category 2, so page 1 opens, and only that offer is
        // marked read.
        OffersProductsActivity a = open(OffersProductsActivity.class, 2, 102);
        assertEquals("PIECZYWO PROSTO Z PIECA", text(a, R.id.tvCurrentName));
        assertTrue(read("102"));
        assertFalse(read("101"));

        ListView lv = list(page(a, 1), R.id.lvList);
        waitFor(() -> lv.getCount() == 2);
        View bread = row(lv, 0), roll = row(lv, 1);
        assertEquals("CHLEB ŻYTNI", text(bread, R.id.name));
        assertEquals("500 g", text(bread, R.id.amount));
        assertEquals("3.99", text(bread, R.id.price));
        assertEquals("4.49", text(bread, R.id.promo_price));
        assertEquals(View.GONE, bread.findViewById(R.id.price_multi_area).getVisibility());
        // multi-pack: price per piece and the tip
        assertEquals(View.VISIBLE, roll.findViewById(R.id.price_multi_area).getVisibility());
        assertEquals("0.35", text(roll, R.id.price_multi));
        assertEquals("Cena przy zakupie 10 szt.", text(roll, R.id.price_multi_text));

        // The toast names the list that the product went into.
        roll.findViewById(R.id.btnAddToBasket).performClick();
        assertEquals(1, cartCount());
        assertEquals("Dodano produkt do listy Moja lista", ShadowToast.getTextOfLatestToast());
        bread.performClick();
        // The bread row opens the product screen with product id 4.
        assertEquals(4, shadowOf(a).getNextStartedActivity().getIntExtra("com_param_productid", -1));

        // Moving back shows offer 101, which is marked read only now that its page is shown.
        a.goPreviousOffer(null);
        assertEquals("NABIAŁ W SUPER CENACH", text(a, R.id.tvCurrentName));
        assertTrue(read("101"));
        ListView milk = list(page(a, 0), R.id.lvList);
        waitFor(() -> milk.getCount() == 3);
        // The first dairy product carries both a promo text and a multi-pack tip.
        assertEquals("Hit tygodnia", text(row(milk, 0), R.id.promo_text));
        assertEquals("Cena przy zakupie 2 szt.", text(row(milk, 0), R.id.price_multi_text));
    }

    @Test
    public void externalOfferBannerOpensItsUrl() {
        categories(null);
        OffersProductsActivity a = open(OffersProductsActivity.class, 5, 106);
        assertEquals("GAZETKA ONLINE", text(a, R.id.tvCurrentName));
        // Clicking an external offer's banner opens WebActivity with the offer's url.
        page(a, 0).getView().findViewById(R.id.ivImgMobile).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://www.shop.example/gazetka", started.getStringExtra("url"));
    }

    @Test
    public void noNetworkWarnsAndFailedServerAnswerShowsError() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is saved so connectivity can be restored for the second half.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        OffersCategoriesActivity offline = start(OffersCategoriesActivity.class, null);
        settle(200);
        // Offline, only the two fixed rows are listed, the no-internet dialog is under the tag
        // Dialog, and the progress is hidden.
        assertEquals(2, ((ListView) offline.findViewById(R.id.lvCategories)).getCount());
        DialogFragment dialog = (DialogFragment) offline.getSupportFragmentManager().findFragmentByTag("Dialog");
        assertEquals("Brak internetu", text(dialog.getDialog().getWindow().getDecorView(), R.id.dialogHeaderText));
        assertFalse(offline.isProgressVisible);
        // only the two fixed pages: Next on the second stays there, so one Prev goes back to the first
        OffersActivity two = open(OffersActivity.class, 1, 0);
        two.findViewById(R.id.btnNext).performClick();
        two.findViewById(R.id.btnPrev).performClick();
        assertEquals("NIEPRZECZYTANE", text(two, R.id.tvCurrentName));
        shadowOf(cm).setActiveNetworkInfo(online);

        // a token the server does not know: the personalised offers answer 401
        Utils.getPrefs(context).edit().putString(MMOAuth.PREF_KEY_TOKEN, "unknown").commit();
        categories(null);
        OffersActivity a = open(OffersActivity.class, 1, 0);
        // Polls for the for-you page's no-offers text, which appears once the personalised request
        // fails.
        waitFor(() -> page(a, 1).getView().findViewById(R.id.tvNoOffers).getVisibility() == View.VISIBLE);
        assertEquals("Błąd pobierania danych", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isProgressVisible);
    }

    /** Offline, an offer's promo products can't be fetched, and its page lists the offers without them. */
    @Test
    public void offlinePageListsItsOffersWithoutPromoProducts() {
        categories(null);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // No wait is needed: offline, the page's two offers are listed immediately, without the
        // promo products image.
        ListView offers = list(page(open(OffersActivity.class, 2, 0), 2), R.id.lvOffers);
        assertEquals(2, offers.getCount());
        assertEquals(View.GONE, row(offers, 0).findViewById(R.id.ivPromoProducts).getVisibility());
    }

    /** Images can't be downloaded, so each row's image fails and is hidden; a row reused for the next item shows it again. */
    @Test
    public void imageHiddenByAFailedLoadIsShownInTheReusedRow() {
        login();
        categories(null);
        ImageLoader images = ImageLoader.getInstance();
        // Clearing both caches and denying downloads makes every image load fail, since no cached
        // copy is left to use.
        images.clearMemoryCache();
        images.clearDiskCache();
        images.denyNetworkDownloads(true);
        OffersActivity a = open(OffersActivity.class, 1, 0);
        ListView own = list(page(a, 1), R.id.lvList), offers = list(page(a, 2), R.id.lvOffers);
        // Three lists are gathered: the for-you products, the offers of category 2, and the
        // products of offer 101.
        ListView products = list(page(open(OffersProductsActivity.class, 2, 101), 0), R.id.lvList);
        waitFor(() -> own.getCount() > 1 && offers.getAdapter() != null && products.getCount() > 1);
        ListView[] lists = {own, offers, products};
        View[] rows = {row(own, 0), row(offers, 0), row(products, 0)};
        waitFor(() -> rows[0].findViewById(R.id.image).getVisibility() == View.GONE
                && rows[1].findViewById(R.id.image).getVisibility() == View.GONE
                && rows[2].findViewById(R.id.image).getVisibility() == View.GONE);
        images.denyNetworkDownloads(false);
        for (int i = 0; i < 3; i++)
            assertEquals(View.VISIBLE, lists[i].getAdapter().getView(1, rows[i], lists[i]).findViewById(R.id.image).getVisibility());
    }

    /** A success with a null array, or a failed result, still ends each load: progress hides, lists appear. */
    @Test
    public void answersWithNullArraysOrFailuresStillEndLoading() {
        login();
        // no server categories: the progress hides (categories() waits for it) over the two fixed rows
        ShopServer.replaceAnswer("offercategories", "{\"result\":0,\"productoffercategories\":null}");
        assertEquals(2, ((ListView) categories(null).findViewById(R.id.lvCategories)).getCount());
        ShopServer.replaceAnswer("offercategories", null);
        categories(null);
        // the personalised offers fail and the promo products come back null
        ShopServer.replaceAnswer("personalisedoffer", "{\"result\":1}");
        ShopServer.replaceAnswer("products", "{\"result\":0,\"cdn_base\":\"https://www.retailer.example/cdn/\",\"products\":null}");
        OffersActivity a = open(OffersActivity.class, 1, 0);
        ListView offers = list(page(a, 2), R.id.lvOffers);
        waitFor(() -> page(a, 1).getView().findViewById(R.id.tvNoOffers).getVisibility() == View.VISIBLE
                && offers.getAdapter() != null);
        assertFalse(a.isProgressVisible);
        // Both offers of category 2 still appear even without their promo products.
        assertEquals(2, offers.getCount());
    }

    /** In the products answer, bread has no promo price and the roll's name is an object: bread is listed at its price. */
    @Test
    public void productWithoutPromoPriceListedAndMistypedOneSkipped() {
        categories(null);
        // The same replaced answer serves both screens opened below, so it is set before either
        // one opens.
        ShopServer.replaceAnswer("products", "{\"result\":0,\"cdn_base\":\"https://www.retailer.example/cdn/\",\"products\":["
                + "{\"id\":4,\"product_name\":\"Chleb żytni\",\"category\":12,\"price\":4.49,\"price_promo\":null,\"product_amount\":\"500 g\",\"img2x2\":\"products/4.png\",\"date_from\":\"2024-01-01 00:00:00\",\"date_to\":\"2099-12-31 23:59:59\",\"product_promo_text\":null,\"product_promo_tip\":null,\"price_pack_promo_single\":null,\"product_description\":\"Chleb na naturalnym zakwasie.\",\"properties\":[],\"certificates\":[],\"video\":[]},"
                + "{\"id\":5,\"product_name\":{\"pl\":\"Bułka kajzerka\"},\"category\":12,\"price\":0.59,\"price_promo\":0.39,\"product_amount\":\"50 g\",\"img2x2\":\"products/5.png\",\"date_from\":\"2024-01-01 00:00:00\",\"date_to\":\"2099-12-31 23:59:59\",\"product_promo_text\":null,\"product_promo_tip\":\"Cena przy zakupie 10 szt.\",\"price_pack_promo_single\":0.35,\"product_description\":\"Pieczona kilka razy dziennie.\",\"properties\":[],\"certificates\":[],\"video\":[]}]}");
        ListView lv = list(page(open(OffersProductsActivity.class, 2, 102), 1), R.id.lvList);
        // Only one row is expected: the roll with the mistyped name is skipped, and the rest of
        // the answer is still listed.
        waitFor(() -> lv.getCount() == 1);
        assertEquals("CHLEB ŻYTNI", text(row(lv, 0), R.id.name));
        // With price_promo null, the price field shows the regular 4.49.
        assertEquals("4.49", text(row(lv, 0), R.id.price));
        // the category page's promo products come from the same answer
        ListView offers = list(page(open(OffersActivity.class, 2, 0), 2), R.id.lvOffers);
        waitFor(() -> offers.getAdapter() != null);
        // Offer 102, at position 1, takes its first promo product from the replaced answer, with
        // the name in the answer's own casing.
        assertEquals("Chleb żytni", ((ProductOfferEntry) offers.getAdapter().getItem(1)).getPromoProduct1Entry().getProduct_name());
    }
}
