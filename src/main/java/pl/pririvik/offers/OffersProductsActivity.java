/*
 * Pages through the offers of one category, one fragment per offer, in a ViewPager. onCreate takes
 * a category index and an offer id from the intent and copies that category out of the shared
 * OffersData.mOffersCategoryEntries. It sets the header icon from the category id and opens on the
 * requested offer. Every page selection marks that offer read in the database and queues it in
 * OffersData.mUnreadOffersToRemove. It also updates the title and the enabled state of the
 * previous and next buttons, which move the pager one page at a time.
 */
package pl.pririvik.offers;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import pl.pririvik.AppPririvik;
import pl.pririvik.R;
import pl.pririvik.base.Config;
import pl.pririvik.database.DBManager;
import pl.pririvik.model.OffersCategoryEntry;
import pl.pririvik.model.ProductOfferEntry;
import pl.mm.TextView_FuturaBold;
import pl.mm.Utils;

public class OffersProductsActivity extends BaseOffersActivity implements
        OffersProductsFragment.OnFragmentInteractionListener {

    private ViewPager mPager;

    private OffersAdapter mAdapter;

    /**
     * Index into OffersData.mOffersCategoryEntries taken from the intent.
     */
    private int mActiveOfferCategoryIndex;
    /**
     * Position of the page on screen, kept in step by handleOnPageSelected and used by the step
     * buttons.
     */
    private int mActiveProductOfferIndex;
    /**
     * Private copy of the chosen category; the pager count and the pages come from it.
     */
    private OffersCategoryEntry mOfferCategory;

    private ImageView mCurrentIcon;
    private TextView_FuturaBold mCurrentName;
    private ImageButton btnPrev;
    private ImageButton btnNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offers_products);

        Intent myIntent = getIntent();
        // Missing extras default to 0: the first category, and an id that usually matches no
        // offer, which leaves the first page selected.
        mActiveOfferCategoryIndex = myIntent.getIntExtra("com_param_active_offer_index",
                0);
        int mActiveProductOfferId = myIntent.getIntExtra(
                "com_param_active_product_offer_id", 0);
        Utils.logE("OffersProductsActivity onCreate "
                + mActiveOfferCategoryIndex + ", " + mActiveProductOfferId);
        btnPrev = (ImageButton) findViewById(R.id.btnPrev);
        btnNext = (ImageButton) findViewById(R.id.btnNext);

        // An index outside the shared list throws IndexOutOfBoundsException here.
        OffersCategoryEntry offerCategoryTemp = OffersData.mOffersCategoryEntries
                .get(mActiveOfferCategoryIndex);
        mOfferCategory = new OffersCategoryEntry();
        mOfferCategory.name = offerCategoryTemp.name;
        mOfferCategory.description = offerCategoryTemp.description;
        mOfferCategory.id = offerCategoryTemp.id;
        mOfferCategory.order = offerCategoryTemp.order;
        mOfferCategory.visible = offerCategoryTemp.visible;
        // The lists are copied, so later changes to the shared category lists do not change the
        // pager's count; the offer objects themselves are shared.
        mOfferCategory.offersIDs = new ArrayList<Integer>(
                offerCategoryTemp.offersIDs);
        mOfferCategory.offers = new ArrayList<ProductOfferEntry>(
                offerCategoryTemp.offers);

        mCurrentIcon = (ImageView) findViewById(R.id.ivCurrentIcon);
        mCurrentName = (TextView_FuturaBold) findViewById(R.id.tvCurrentName);
        // Only the unread and the personalised categories show an icon; every other category hides
        // it.
        if (mOfferCategory.id == Config.OFFERS_CATEGORY_UNREAD_ID) {
            mCurrentIcon.setImageDrawable(mContext.getResources().getDrawable(
                    R.drawable.icon_offers_unread));
            mCurrentIcon.setVisibility(View.VISIBLE);
        } else if (mOfferCategory.id == Config.OFFERS_CATEGORY_4U_ID) {
            mCurrentIcon.setVisibility(View.VISIBLE);
            mCurrentIcon.setImageDrawable(mContext.getResources().getDrawable(
                    R.drawable.icon_offers_4u));
        } else {
            mCurrentIcon.setVisibility(View.GONE);
        }

        mAdapter = new OffersAdapter(getSupportFragmentManager());
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        // Keeps one page on each side of the current one alive.
        mPager.setOffscreenPageLimit(1);
        mAdapter.notifyDataSetChanged();
        mPager.setOnPageChangeListener(pageChangeListener);
        // Finds the offer whose id matches the intent; if none matches the index stays 0.
        int pOfferIndex = 0;
        for (ProductOfferEntry pe : mOfferCategory.offers) {
            if (Integer.valueOf(pe.getId()).intValue() == mActiveProductOfferId) {
                pOfferIndex = mOfferCategory.offers.indexOf(pe);
                break;
            }
        }
        Utils.logE("pOfferIndex " + pOfferIndex);
        mActiveProductOfferIndex = pOfferIndex;
        mPager.setCurrentItem(mActiveProductOfferIndex, false);
        // The pager is already on item 0, so setting it to 0 raises no selection event; the call
        // is made here so the first offer is still marked read and titled.
        if (mActiveProductOfferIndex == 0) {
            pageChangeListener.onPageSelected(mActiveProductOfferIndex);
        }

        // With one offer or none there is nowhere to step, so both buttons are hidden.
        if (mAdapter.getCount() <= 1) {
            btnPrev.setVisibility(View.GONE);
            btnNext.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Get tracker.
        Tracker t = ((AppPririvik) getApplication()).getDefaultTracker();
        t.setScreenName(getString(R.string.pl_pririvik_offers_offers));
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            Utils.logE("onPageSelected " + position);
            handleOnPageSelected(position);
        }
    };

    private void handleOnPageSelected(int position) {
        Utils.logE("handleOnPageSelected " + position);
        // Stored first so the step buttons move from the page actually shown.
        mActiveProductOfferIndex = position;

        ProductOfferEntry pEntry = mOfferCategory.offers.get(position);
        // Runs on every selection, revisits included, so the same offer can be written and queued
        // more than once.
        setOfferAsRead(pEntry);

        mCurrentName.setText(pEntry.getOffer_name().toUpperCase());
        // First page disables previous and last page disables next; a single offer matches the
        // first branch, but its buttons are hidden anyway.
        if (position == 0) {
            btnPrev.setEnabled(false);
            btnNext.setEnabled(true);
        } else if (position == mOfferCategory.offers.size() - 1) {
            btnPrev.setEnabled(true);
            btnNext.setEnabled(false);
        } else {
            btnPrev.setEnabled(true);
            btnNext.setEnabled(true);
        }
    }

    /**
     * Takes a View, so it can be bound as a click handler; handleOnPageSelected then refreshes the
     * state.
     */
    public void goPreviousOffer(View v) {
        if (mActiveProductOfferIndex > 0) {
            mActiveProductOfferIndex -= 1;
            mPager.setCurrentItem(mActiveProductOfferIndex, true);
        }
    }

    public void goNextOffer(View v) {
        // Moves one page forward with animation; on the last page handleOnPageSelected has already
        // disabled the next button.
        if (mActiveProductOfferIndex < mOfferCategory.offers.size()) {
            mActiveProductOfferIndex += 1;
            mPager.setCurrentItem(mActiveProductOfferIndex, true);
        }
    }

    private void setOfferAsRead(ProductOfferEntry pEntry) {
        // A new DBManager is opened and closed for each offer marked read.
        DBManager dbManager = new DBManager(this);
        dbManager.addReadOffer(pEntry.getId());
        dbManager.close();
        OffersData.mUnreadOffersToRemove.add(pEntry);
    }

    /**
     * Builds one OffersProductsFragment per offer in the copied category from its products,
     * external flag, URL and mobile image.
     */
    public class OffersAdapter extends FragmentPagerAdapter {
        public OffersAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mOfferCategory.offers.size();
        }

        @Override
        public Fragment getItem(int position) {
            ProductOfferEntry pEntry = mOfferCategory.offers.get(position);
            return OffersProductsFragment.newInstance(pEntry.getProducts(),
                    pEntry.getExternal_offer(), pEntry.getUrl(),
                    pEntry.getImg_mobile());
        }
    }

    @Override
    public void onFragmentInteraction(int action) {
    }
}
