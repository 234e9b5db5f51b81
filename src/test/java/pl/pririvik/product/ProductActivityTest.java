/*
 * Robolectric tests for the product screen. Each test builds the activity from an intent carrying
 * a product id, then waits for the asynchronous load to fill the views. It then checks the
 * rendered fields and what taps start, store or share. The main test follows one product through
 * its recipes, video, zoom, adding to the list and sharing, then opens a second product without a
 * promo. The other tests cover a product without a promo price, the price date window and an
 * unknown id.
 */
package pl.pririvik.product;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Date;

import pl.pririvik.PririvikTestBase;
import pl.pririvik.R;
import pl.pririvik.Views;
import pl.pririvik.database.DBManager;
import pl.pririvik.model.DBUserShoppingListProduct;
import pl.pririvik.recipes.RecipeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.pririvik.Views.click;
import static pl.pririvik.Views.text;
import static pl.pririvik.Views.visibility;

public class ProductActivityTest extends PririvikTestBase {

    /**
     * Runs before every test and clears the file-provider roots left by an earlier test, so the
     * share URI below is built as a fresh process would build it.
     */
    @Before
    public void newProcessFileRoots() throws ReflectiveOperationException {
        Views.forgetFileProviderRoots();
    }

    /**
     * setup() takes the activity through create, start and resume, so loading has begun when this
     * returns. Callers must still wait for the views to fill.
     */
    private ProductActivity open(int productId) {
        Intent intent = new Intent(context, ProductActivity.class).putExtra("com_param_productid", productId);
        return Robolectric.buildActivity(ProductActivity.class, intent).setup().get();
    }

    @Test
    public void productPageShowsTheProductAndItsActions() {
        ProductActivity a = open(1);
        // The product arrives asynchronously, so every assertion waits until the container becomes
        // visible.
        waitFor(() -> a.findViewById(R.id.productContainer).getVisibility() == View.VISIBLE);
        assertEquals("MLEKO 3,2%", text(a, R.id.product_title));
        assertEquals("2.99", text(a, R.id.price));
        // promo_price holds the higher amount (3.49) drawn struck through, while price holds the
        // amount that applies (2.99).
        assertEquals("3.49", text(a, R.id.promo_price));
        assertTrue((((TextView) a.findViewById(R.id.promo_price)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("1 l", text(a, R.id.amount));
        assertEquals("Hit tygodnia", text(a, R.id.promo_text));
        assertEquals("Cena za litr: 2,99 zł", text(a, R.id.tvProductOffersPricePerKg));
        assertEquals("oferta ważna od 01.01 do 31.12.2099", text(a, R.id.tvProductOffersTime));
        assertEquals("CENA PRZY ZAKUPIE 2 SZT.", text(a, R.id.tvProductOffers));
        // linearLayout2 holds the multi-buy price (2.79 when buying 2). It is visible here and
        // gone for product 8 below.
        assertEquals(View.VISIBLE, visibility(a, R.id.linearLayout2));
        assertEquals("2.79", text(a, R.id.price_multi));
        assertTrue(Views.page(a.findViewById(R.id.wvOpis)).contains("Mleko świeże, pasteryzowane"));
        ViewGroup certificates = a.findViewById(R.id.certificates);
        assertEquals("Produkt polski", ((TextView) certificates.getChildAt(0).findViewById(R.id.title)).getText().toString());
        // recipes using the product: Kurczak curry, Sernik, Naleśniki z jabłkami, Racuchy z jabłkami
        ViewGroup recipes = a.findViewById(R.id.recipesTable);
        // These are the four recipes named in the comment above, in that order.
        assertEquals(4, recipes.getChildCount());
        TextView firstRecipe = recipes.getChildAt(0).findViewById(R.id.name);
        assertEquals("Kurczak curry", firstRecipe.getText().toString());
        // Tapping a recipe name starts RecipeActivity with that recipe's id, which is 7 for the
        // first one.
        firstRecipe.performClick();
        Intent recipe = shadowOf(a).getNextStartedActivity();
        assertEquals(RecipeActivity.class.getName(), recipe.getComponent().getClassName());
        assertEquals(7, recipe.getIntExtra("com_param_recipeid", 0));
        ((ViewGroup) a.findViewById(R.id.videos)).getChildAt(0).findViewById(R.id.imagePlay).performClick();
        // The play button on the first video starts an activity whose data is the video URL.
        Intent video = shadowOf(a).getNextStartedActivity();
        assertEquals(Uri.parse("https://www.retailer.example/cdn/video/1.mp4"), video.getData());

        // zoomView and nozoomView always swap together, so opening and closing the zoom must flip
        // both of them.
        a.findViewById(R.id.zoomBtn).performClick();
        assertEquals(View.VISIBLE, visibility(a, R.id.zoomView));
        assertEquals(View.GONE, visibility(a, R.id.nozoomView));
        a.findViewById(R.id.zoomCloseBtn).performClick();
        assertEquals(View.GONE, visibility(a, R.id.zoomView));
        assertEquals(View.VISIBLE, visibility(a, R.id.nozoomView));

        // Adding stores the product in the last shopping list at 2.99, the applying price, not the
        // struck 3.49. The cart badge then counts one item.
        a.findViewById(R.id.addProductBtn).performClick();
        DBManager db = new DBManager(context);
        DBUserShoppingListProduct stored = db.getShoppingListProductsByLocalId(db.getLastShoppingList().localId).get(0);
        db.close();
        assertEquals("MLEKO 3,2%", stored.item_name);
        assertEquals(2.99f, stored.price, 0.001f);
        assertEquals("1", text(a, R.id.cartBtn));

        // Sharing starts a chooser that wraps an ACTION_SEND intent. The inner intent carries text
        // with the product number and a content URI to a JPEG in cache/images. It also carries a
        // read-grant flag so the receiving app can open that URI.
        click(a, R.string.btn_udostepnij);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Zobacz ten produkt w aplikacji Pririvik (nr 1)", share.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://pl.pririvik.fileprovider/images/image.jpeg", image.toString());
        // A non-empty file proves the image was actually written, not just named in the URI.
        assertTrue(new File(new File(a.getCacheDir(), "images"), "image.jpeg").length() > 0);
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // a product without promo or dates shows its availability instead of the offer period
        ProductActivity b = open(8);
        // Product 8 is judged ready by a non-empty title rather than by container visibility.
        waitFor(() -> text(b, R.id.product_title).length() > 0);
        assertEquals("18.99", text(b, R.id.price));
        assertEquals(View.GONE, visibility(b, R.id.promo_price));
        assertEquals("Tylko w wybranych sklepach", text(b, R.id.tvProductOffersTime));
        assertEquals(View.GONE, visibility(b, R.id.linearLayout2));
    }

    @Test
    public void productWithoutPromoPriceGoesToTheListAtItsPrice() {
        // Product 17 has no promo, so the stored price equals the shown 5.99.
        ProductActivity a = open(17);
        waitFor(() -> text(a, R.id.product_title).length() > 0);
        assertEquals("5.99", text(a, R.id.price));
        a.findViewById(R.id.addProductBtn).performClick();
        DBManager db = new DBManager(context);
        DBUserShoppingListProduct stored = db.getShoppingListProductsByLocalId(db.getLastShoppingList().localId).get(0);
        db.close();
        assertEquals(5.99f, stored.price, 0.001f);
    }

    @Test
    public void priceCountsFromItsStartToItsEndInclusive() {
        // Windows are one minute either side of now. From now−60000 to now+60000 is valid. A
        // window that ended a minute ago is invalid, and so is one that starts in a minute.
        long now = System.currentTimeMillis();
        assertTrue(ProductActivity.isProductPriceStillValid(new Date(now - 60000), new Date(now + 60000)));
        assertFalse(ProductActivity.isProductPriceStillValid(new Date(now - 120000), new Date(now - 60000)));
        assertFalse(ProductActivity.isProductPriceStillValid(new Date(now + 60000), new Date(now + 120000)));
    }

    @Test
    public void unknownProductClosesWithAToast() {
        // Id 999 is unknown. The activity finishes, shows the error toast and never fills the
        // title.
        ProductActivity a = open(999);
        waitFor(a::isFinishing);
        assertEquals(context.getString(R.string.error_brak_przepisu), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(a, R.id.product_title));
    }
}
