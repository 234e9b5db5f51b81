/*
 * Robolectric tests for the recipe list and the recipe page. The list loads pages of 20 rows and
 * fetches the next page when scrolled to its end, reaching 25 rows in all. It also has a
 * favourites mode, a filter panel whose categories can be narrowed by typing, and a search whose
 * result text uses the count. The page shows one recipe, sends ticked ingredients to the shopping
 * list, shares the recipe and marks it favourite. Static favourites and file-provider roots are
 * reset before each test. Later tests cover abandoned answers, caching, image reuse in rows,
 * warnings, logged-out, rejected and offline cases.
 */
package pl.pririvik.recipes;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import com.nostra13.universalimageloader.core.ImageLoader;

import pl.mm.UrlFetcher;
import pl.pririvik.PririvikTestBase;
import pl.pririvik.R;
import pl.pririvik.Views;
import pl.pririvik.database.DBManager;
import pl.pririvik.dialog.CustomAlertDialog;
import pl.pririvik.model.DBUserShoppingListProduct;
import pl.pririvik.model.RecipesEntry;
import pl.pririvik.model.User;
import pl.pririvik.product.ProductActivity;
import stubserver.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.pririvik.Views.click;
import static pl.pririvik.Views.dialogView;
import static pl.pririvik.Views.row;
import static pl.pririvik.Views.text;
import static pl.pririvik.Views.visibility;

public class RecipesTest extends PririvikTestBase {

    /**
     * User.favouriteRecipes is static and outlives activities. Without clearing it, a favourite
     * added in one test would mark rows and hide buttons in the next.
     */
    @Before
    public void newProcessState() throws ReflectiveOperationException {
        User.favouriteRecipes.clear();
        Views.forgetFileProviderRoots();
    }

    private RecipesActivity openList() {
        return Robolectric.buildActivity(RecipesActivity.class).setup().get();
    }

    private RecipeActivity openRecipe(int id) {
        return Robolectric.buildActivity(RecipeActivity.class,
                new Intent(context, RecipeActivity.class).putExtra("com_param_recipeid", id)).setup().get();
    }

    /**
     * Reads the adapter count rather than the child count, so rows not yet laid out still count.
     */
    private static int count(ListView list) {
        return list.getAdapter().getCount();
    }

    private static String name(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.name)).getText().toString();
    }

    /** Scrolls the list to its last row, as a finger would. */
    private static void scrollToEnd(ListView list) {
        // With 20 rows this selects index 19. populateItems then lays the rows out, which is what
        // makes the list ask for the next page.
        list.setSelection(count(list) - 1);
        shadowOf(list).populateItems();
    }

    /**
     * The term goes in unchanged; any trimming is left to the activity.
     */
    private void search(RecipesActivity a, String term) {
        ((EditText) a.findViewById(R.id.searchEditTextList)).setText(term);
        click(a, R.string.btn_szukaj);
    }

    @Test
    @Config(qualifiers = "pl")
    public void recipesListPagesFiltersSearchesAndShowsFavourites() {
        // Recipe 21 is marked favourite first, so that it shows the favourite marker when it
        // appears as row 20 of the list.
        login();
        RecipeActivity szarlotka = openRecipe(21);
        waitFor(() -> visibility(szarlotka, R.id.btnAddToFavs) == View.VISIBLE);
        szarlotka.findViewById(R.id.btnAddToFavs).performClick();
        waitFor(() -> visibility(szarlotka, R.id.btnAddToFavs) == View.GONE);

        RecipesActivity a = openList();
        ListView list = a.findViewById(R.id.lvList);
        // The first page has 20 rows; scrolling to the end appends the 5 rows of page 2.
        waitFor(() -> count(list) == 20);
        assertEquals("ROSÓŁ Z KURCZAKA", name(list, 0));
        scrollToEnd(list);
        waitFor(() -> count(list) == 25);
        assertEquals("SZARLOTKA", name(list, 20));
        assertEquals(View.VISIBLE, row(list, 20).findViewById(R.id.fav).getVisibility());

        // Favourites mode lists only the one marked recipe and disables the filter button. Leaving
        // the mode restores the 20 rows and enables the button again.
        a.findViewById(R.id.showFavbtn).performClick();
        waitFor(() -> count(list) == 1);
        assertEquals("SZARLOTKA", name(list, 0));
        assertFalse(a.findViewById(R.id.btn_show_filters).isEnabled());
        a.findViewById(R.id.hideFavbtn).performClick();
        waitFor(() -> count(list) == 20);
        assertTrue(a.findViewById(R.id.btn_show_filters).isEnabled());

        // main ingredient, the filter list narrowed by typing
        a.findViewById(R.id.btn_show_filters).performClick();
        // Row 1 opens a category with 7 entries. Typing "mak" narrows it to one entry, and picking
        // that entry loads 3 recipes and hides the filter panel.
        ListView filters = a.findViewById(R.id.lvRecipesFiltersListView);
        row(filters, 1).performClick();
        assertEquals(7, count(filters));
        ((EditText) a.findViewById(R.id.filterEditTextList)).setText("mak");
        waitFor(() -> count(filters) == 1);
        assertEquals("Makaron", name(filters, 0));
        row(filters, 0).performClick();
        waitFor(() -> count(list) == 3);
        assertEquals("SPAGHETTI BOLOGNESE", name(list, 0));
        assertEquals(View.GONE, visibility(a, R.id.llFilters));

        // Back returns to the category list. Clearing the typed text brings all 7 entries back, so
        // the earlier narrowing does not stick.
        a.findViewById(R.id.btn_show_filters).performClick();
        a.findViewById(R.id.btnRecipesFiltersBack).performClick();
        row(filters, 1).performClick();
        ((EditText) a.findViewById(R.id.filterEditTextList)).setText("");
        waitFor(() -> count(filters) == 7);
        a.findViewById(R.id.btnRecipesFiltersBack).performClick();
        // "Show all" drops the chosen filter, and the list returns to its first 20 rows.
        click(a, R.string.btn_pokaz_wszystkie);
        waitFor(() -> count(list) == 20);

        a.findViewById(R.id.btn_show_filters).performClick();
        // Row 3 is the search entry. Searching "sałatka" finds 5 recipes, and tapping the first
        // one starts RecipeActivity with id 16.
        row(filters, 3).performClick();
        search(a, "sałatka");
        waitFor(() -> count(list) == 5);
        assertEquals("Znaleziono 5 przepisów \"sałatka\".", text(a, R.id.tvWyniki));
        row(list, 0).performClick();
        Intent recipe = shadowOf(a).getNextStartedActivity();
        assertEquals(RecipeActivity.class.getName(), recipe.getComponent().getClassName());
        assertEquals(16, recipe.getIntExtra("com_param_recipeid", 0));
    }

    @Test
    public void recipePageShowsTheRecipeSharesItAndSavesTickedIngredientsAndTheFavourite() {
        // The favourite button only shows once the favourite state is known, so the wait covers
        // both the ingredients and that state.
        login();
        RecipeActivity a = openRecipe(1);
        LinearLayout ingredients = a.findViewById(R.id.lList);
        waitFor(() -> ingredients.getChildCount() == 3 && visibility(a, R.id.btnAddToFavs) == View.VISIBLE);
        assertEquals("ROSÓŁ Z KURCZAKA", text(a, R.id.tvName));
        // The info fields join each value and its unit with a newline.
        assertEquals("12.50\nzł", text(a, R.id.tvInfo1));
        assertEquals("6", text(a, R.id.tvInfo2));
        assertEquals("120\nmin", text(a, R.id.tvInfo3));
        assertEquals("250\nkcal", text(a, R.id.tvInfo4));
        assertTrue(Views.page(a.findViewById(R.id.wvPrzyrzadzanie)).contains("Klasyczny niedzielny rosół"));
        // Only the first and third ingredients are ticked, so only those two reach the list. Each
        // one is renamed from "name - amount" to "name (amount)": "Filet z kurczaka - 500 g" is
        // stored as "Filet z kurczaka (500 g)". They keep their order, and the cart badge shows 2.
        CheckBox chicken = ingredients.getChildAt(0).findViewById(R.id.checkbox);
        CheckBox onion = ingredients.getChildAt(2).findViewById(R.id.checkbox);
        assertEquals("Filet z kurczaka - 500 g", chicken.getText().toString());
        chicken.performClick();
        onion.performClick();
        click(a, R.string.btn_do_listy);
        DBManager db = new DBManager(context);
        List<String> names = new ArrayList<>();
        for (DBUserShoppingListProduct p : db.getShoppingListProductsByLocalId(db.getLastShoppingList().localId))
            names.add(p.item_name);
        db.close();
        assertEquals(List.of("Filet z kurczaka (500 g)", "Cebula (1 szt.)"), names);
        assertEquals("Dodano produkty do listy Moja lista", ShadowToast.getTextOfLatestToast());
        assertEquals("2", text(a, R.id.cartBtn));

        // Sharing attaches the recipe image, so the test waits until the image has loaded.
        waitFor(() -> ((ImageView) a.findViewById(R.id.image)).getDrawable() != null);
        click(a, R.string.btn_udostepnij);
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Zobacz ten przepis w aplikacji Pririvik (nr 1)", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("content://pl.pririvik.fileprovider/images/image.jpeg"), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // The first tap stores the favourite and hides the button. A second tap on the hidden
        // button still fires and only warns that the recipe is already added.
        a.findViewById(R.id.btnAddToFavs).performClick();
        waitFor(() -> visibility(a, R.id.btnAddToFavs) == View.GONE);
        assertEquals(context.getString(R.string.przepis_dodano), ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.btnAddToFavs).performClick();
        assertEquals(context.getString(R.string.przepis_juz_dodany), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "pl")
    public void recipeQueriesCarryThePageTheChosenFilterAndTheTrimmedName() {
        // A second scroll at 25 rows waits 500 ms, and the count stays at 25, so nothing more is
        // appended past the last page.
        RecipesActivity a = openList();
        ListView list = a.findViewById(R.id.lvList);
        ListView filters = a.findViewById(R.id.lvRecipesFiltersListView);
        waitFor(() -> count(list) == 20);
        scrollToEnd(list);
        waitFor(() -> count(list) == 25);
        assertEquals("RACUCHY Z JABŁKAMI", name(list, 24));
        scrollToEnd(list);
        settle(500);
        assertEquals(25, count(list));

        // Row 0 opens the type category, and row 2 in it picks the salads type, which has 5
        // recipes.
        a.findViewById(R.id.btn_show_filters).performClick();
        row(filters, 0).performClick();
        row(filters, 2).performClick(); // type: Sałatki
        waitFor(() -> count(list) == 5);
        assertEquals("SAŁATKA GRECKA", name(list, 0));

        // Back and row 2 open the cuisine category, and row 2 in it picks the Asian cuisine, which
        // has 3 recipes.
        a.findViewById(R.id.btn_show_filters).performClick();
        a.findViewById(R.id.btnRecipesFiltersBack).performClick();
        row(filters, 2).performClick();
        row(filters, 2).performClick(); // cuisine: Azjatycka
        waitFor(() -> count(list) == 3);
        assertEquals("ZUPA MISO", name(list, 0));

        a.findViewById(R.id.btn_show_filters).performClick();
        a.findViewById(R.id.btnRecipesFiltersBack).performClick();
        row(filters, 3).performClick();
        // The surrounding spaces are trimmed but the inner one is kept, so the result text quotes
        // "sałatka z". The result text also changes its wording with the count: 2, then 1.
        search(a, "  sałatka z ");
        waitFor(() -> count(list) == 2);
        assertEquals("Znaleziono 2 przepisy \"sałatka z\".", text(a, R.id.tvWyniki));
        search(a, "szarlotka");
        waitFor(() -> count(list) == 1);
        assertEquals("Znaleziono 1 przepis \"szarlotka\".", text(a, R.id.tvWyniki));
    }

    @Test
    @Config(qualifiers = "pl")
    public void answersForAListGivenUpReachNeitherTheNewListNorItsCache() {
        // Page 2 is still loading when a filter is chosen. After loading ends, the list holds only
        // the 5 filtered rows, so the late page-2 answer was dropped.
        RecipesActivity a = openList();
        ListView list = a.findViewById(R.id.lvList);
        ListView filters = a.findViewById(R.id.lvRecipesFiltersListView);
        waitFor(() -> count(list) == 20);
        scrollToEnd(list); // page 2 still under way when a filter is picked
        a.findViewById(R.id.btn_show_filters).performClick();
        row(filters, 0).performClick();
        row(filters, 2).performClick(); // type: Sałatki
        waitFor(() -> !a.isProgressVisible);
        settle(500);
        assertEquals(5, count(list));

        // a search first reloads the list as it was, here no longer cached
        UrlFetcher.initUrlFetcher(context).removeElement("https://www.retailer.example/api/mobile/recipes?page=1&page_size=20&locale=pl&filter[type]=3");
        // With the filtered page removed from the fetcher's cache, the search first reloads that
        // page and then shows its single match.
        a.findViewById(R.id.btn_show_filters).performClick();
        a.findViewById(R.id.btnRecipesFiltersBack).performClick();
        row(filters, 3).performClick();
        search(a, "szarlotka");
        waitFor(() -> !a.isProgressVisible);
        settle(500);
        assertEquals(1, count(list));
        assertEquals("SZARLOTKA", name(list, 0));
        // The repeated search is answered from the cache at once, so no wait is needed before the
        // count.
        search(a, "szarlotka"); // now from the cache
        assertEquals(1, count(list));
    }

    @Test
    public void aRowDrawnAgainAfterAFailedImageShowsItsImage() {
        RecipesActivity a = openList();
        ListView list = a.findViewById(R.id.lvList);
        // The adapter is built directly, with no server list. The first entry's image URL fails to
        // load, and the second one loads.
        RecipesArrayAdapter adapter = new RecipesArrayAdapter(a, 0, List.of(
                new RecipesEntry("Bez zdjęcia", "", "0", 1, 0, 0, 0, "https://www.retailer.example/brak.png"),
                new RecipesEntry("Ze zdjęciem", "", "0", 2, 0, 0, 0, "https://www.retailer.example/cdn/recipes/2.png")),
                ImageLoader.getInstance());
        // A failed image leaves the view INVISIBLE. Reusing that row for the second entry must
        // show the new image and make the view VISIBLE again.
        View row = adapter.getView(0, null, list);
        ImageView image = row.findViewById(R.id.image);
        waitFor(() -> image.getVisibility() == View.INVISIBLE);
        adapter.getView(1, row, list);
        waitFor(() -> image.getDrawable() != null);
        assertEquals(View.VISIBLE, image.getVisibility());
    }

    @Test
    public void emptySearchAndNothingTickedOnlyWarn() {
        // A blank search only warns: the 20 rows stay and the result text stays hidden. Saving
        // with nothing ticked also only warns and creates no shopping list.
        RecipesActivity a = openList();
        ListView list = a.findViewById(R.id.lvList);
        waitFor(() -> count(list) == 20);
        a.findViewById(R.id.btn_show_filters).performClick();
        row(a.findViewById(R.id.lvRecipesFiltersListView), 3).performClick();
        search(a, "   ");
        settle(300);
        assertEquals(context.getString(R.string.wpisz_nazwe), ShadowToast.getTextOfLatestToast());
        assertEquals(20, count(list));
        assertEquals(View.GONE, visibility(a, R.id.tvWyniki));

        RecipeActivity recipe = openRecipe(1);
        waitFor(() -> ((LinearLayout) recipe.findViewById(R.id.lList)).getChildCount() == 3);
        click(recipe, R.string.btn_do_listy);
        assertEquals(context.getString(R.string.zaznacz_skladniki), ShadowToast.getTextOfLatestToast());
        DBManager db = new DBManager(context);
        assertNull(db.getLastShoppingList());
        db.close();
    }

    @Test
    public void loggedOutFavouritesAskForLogin() {
        // While logged out, favourites mode shows a dialog tagged "Dialog", the button stays
        // visible and the list keeps its 20 rows.
        RecipesActivity a = openList();
        ListView list = a.findViewById(R.id.lvList);
        waitFor(() -> count(list) == 20);
        a.findViewById(R.id.showFavbtn).performClick();
        settle(300);
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("Dialog") instanceof CustomAlertDialog);
        assertEquals(View.VISIBLE, visibility(a, R.id.showFavbtn));
        assertEquals(20, count(list));

        // Opening a recipe while logged out shows no dialog at first. The dialog only appears when
        // the favourite button is tapped, asking the user to log in.
        RecipeActivity recipe = openRecipe(1);
        waitFor(() -> ((LinearLayout) recipe.findViewById(R.id.lList)).getChildCount() == 3);
        settle(300);
        assertNull(dialogView(recipe, R.id.dialogHeaderText));
        assertEquals(View.VISIBLE, visibility(recipe, R.id.btnAddToFavs));
        recipe.findViewById(R.id.btnAddToFavs).performClick();
        settle(200);
        assertEquals(context.getString(R.string.musisz_sie_zalogowac),
                ((TextView) dialogView(recipe, R.id.dialogContentText)).getText().toString());
    }

    @Test
    public void failedFavouriteAnswerLeavesTheRecipeUnmarked() {
        // The session is created and then the server is reset, so the stored token is rejected.
        login();
        ShopServer.reset(); // the server no longer knows the token: 401
        RecipeActivity a = openRecipe(1);
        waitFor(() -> ((LinearLayout) a.findViewById(R.id.lList)).getChildCount() == 3);
        settle(500);
        // Both taps wait for the progress indicator to go away. Neither shows a success or an
        // already-added toast, and recipe 1 never enters the favourites.
        for (int i = 0; i < 2; i++) {
            a.findViewById(R.id.btnAddToFavs).performClick();
            waitFor(() -> !a.isProgressVisible);
        }
        assertFalse(ShadowToast.showedToast(context.getString(R.string.przepis_dodano)));
        assertFalse(ShadowToast.showedToast(context.getString(R.string.przepis_juz_dodany)));
        assertFalse(User.favouriteRecipes.contains(1));
    }

    @Test
    public void withoutNetworkTheScreensOfferTheNetworkSettings() {
        // With no active network, all three screens show the no-internet dialog and load nothing.
        // The product dialog's red button opens the Wi-Fi settings.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        RecipesActivity list = openList();
        RecipeActivity recipe = openRecipe(1);
        ProductActivity product = Robolectric.buildActivity(ProductActivity.class,
                new Intent(context, ProductActivity.class).putExtra("com_param_productid", 1)).setup().get();
        settle(300);
        for (FragmentActivity screen : List.of(list, recipe, product))
            assertEquals(context.getString(R.string.brak_internetu),
                    ((TextView) dialogView(screen, R.id.dialogHeaderText)).getText().toString());
        assertEquals(0, count(list.findViewById(R.id.lvList)));
        assertEquals("", text(recipe, R.id.tvName));
        assertEquals("", text(product, R.id.product_title));
        dialogView(product, R.id.dialogRedBtn).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(product).getNextStartedActivity().getAction());
    }
}
