/*
 * Lists offer categories vertically, bound to OffersData.mOffersCategoryEntries, and opens
 * OffersActivity at the tapped category index. On creation it starts a chain of calls. First
 * loadProductOffersCategoryData runs, then the categories callback calls loadProductOffersData.
 * Finally the product-offers callback refreshes the list and, if the intent carried an "offerId"
 * extra, searches for that offer and opens it.
 */
package pl.pririvik.offers;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;

import pl.pririvik.AppPririvik;
import pl.pririvik.R;
import pl.pririvik.base.Config;
import pl.pririvik.database.DBManager;
import pl.pririvik.model.OffersCategoryEntry;
import pl.pririvik.model.ProductOfferEntry;
import pl.mm.Utils;

/**
 * Activity that displays categories in the form on a vertical list
 *
 */
public class OffersCategoriesActivity extends BaseOffersActivity {

    private String offerId;
    private OffersCategoriesArrayAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_offers_categories);

        // Optional; it is null when the extra is absent, and then the search after download is
        // skipped.
        offerId = getIntent().getStringExtra("offerId");

        ListView lvCategories = (ListView) findViewById(R.id.lvCategories);

        ImageLoader mImageLoader = ImageLoader.getInstance();

        // The adapter is given the list object that OffersData holds at this moment, and
        // notifyDataSetChanged later redraws from that list.
        mAdapter = new OffersCategoriesArrayAdapter(this,
                0, OffersData.mOffersCategoryEntries, mImageLoader);
        lvCategories.setAdapter(mAdapter);

        loadProductOffersCategoryData();
        updateShoppingListCounter();
    }

    @Override
    protected void onStart() {
        super.onStart();

        AppPririvik application = (AppPririvik) getApplication();
        Tracker tracker = application.getDefaultTracker();
        // The tracker is checked for null before the screen view is sent.
        if (tracker != null) {
            tracker.setScreenName(getString(R.string.pl_pririvik_offers_categories));
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public void updateShoppingListCounter() {
        try {
            Button btn = ((Button) this.findViewById(R.id.cartBtn));
            DBManager mDBManager = new DBManager(this);
            btn.setText(String.valueOf(mDBManager.getLastShoppingListProductsCount()));
            mDBManager.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handleOffersCategoriesDataDownloaded(int iStatus) {
        super.handleOffersCategoriesDataDownloaded(iStatus);

        loadProductOffersData();
    }

    /**
     * After the search, offerId is set to null so a later download does not open the offer again.
     * Example: offerId "42", found in a non-external offer of the category at index 3, starts
     * OffersProductsActivity with index 3 and offer id 42.
     */
    @Override
    public void handleProductOffersDataDownloaded(int iStatus) {
        super.handleProductOffersDataDownloaded(iStatus);

        toggleProgressVisibility(false);
        mAdapter.notifyDataSetChanged();

        if (!TextUtils.isEmpty(offerId)) {
            for (int j = 0; j < OffersData.mOffersCategoryEntries.size(); j++) {
                OffersCategoryEntry entry = OffersData.mOffersCategoryEntries.get(j);

                // skip the unread (-1) and personal (-2) offer categories
                if (entry.id != Config.OFFERS_CATEGORY_UNREAD_ID && entry.id != Config.OFFERS_CATEGORY_4U_ID) {
                    for (int i = 0; i < entry.offers.size(); i++) {
                        ProductOfferEntry offerEntry = entry.offers.get(i);
                        Log.e("OFFER", offerEntry.getId() + " == " + offerId);
                        if (TextUtils.equals(offerEntry.getId(), "" + offerId)) {
                            // External offers open in the browser, are stored as read and are
                            // queued for removal from the unread category; then the search stops.
                            if(TextUtils.equals(offerEntry.getExternal_offer(), "1")) {
                                Utils.openWeb(offerEntry.getUrl(), this);

                                DBManager mDBManager = new DBManager(this);
                                mDBManager.addReadOffer(offerEntry.getId());
                                mDBManager.close();
                                OffersData.mUnreadOffersToRemove.add(offerEntry);
                                offerId = null;
                                return;
                            }

                            Intent intent = new Intent(this, OffersProductsActivity.class);
                            intent.putExtra("com_param_active_offer_index", j);
                            intent.putExtra("com_param_active_product_offer_id", Integer.valueOf(offerEntry.getId()));
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        }
                    }
                }
            }
            offerId = null;
        }
    }

    /**
     * position is the row in the category list, which is the same list OffersActivity pages
     * through, so it is used directly as the page index.
     */
    public void handleRedirection(int position) {
        Intent i = new Intent(this, OffersActivity.class);
        i.putExtra("com_param_active_offer_index", position);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
}
