/*
 * Shows offer categories as swipeable pages in a ViewPager, one page per entry in the shared
 * OffersData.mOffersCategoryEntries list, with a header icon, a title and previous/next buttons
 * that follow the selected page. onCreate builds the pager and jumps to the index passed in the
 * intent. It also removes offers queued in OffersData.mUnreadOffersToRemove from the unread
 * category. Page selection goes through handleOnPageSelected, which also updates
 * mActiveOfferIndex, the index used by the arrow buttons and by handleRedirection. Fragments
 * report back through onFragmentInteraction codes, and the personalised-offers download result is
 * passed to the page fragment only when that fragment is an OffersOwnFragment.
 */
package pl.pririvik.offers;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import pl.pririvik.AppPririvik;
import pl.pririvik.LoginActivity;
import pl.pririvik.R;
import pl.pririvik.base.Config;
import pl.pririvik.database.DBManager;
import pl.pririvik.model.OffersCategoryEntry;
import pl.pririvik.model.ProductOfferEntry;
import pl.mm.MMOAuth;
import pl.mm.TextView_FuturaBold;
import pl.mm.Utils;

/**
 * Main activity responsible for displaying offers_activity list and product details
 *
 */
public class OffersActivity extends BaseOffersActivity implements
        OffersListFragment.OnFragmentInteractionListener,
        OffersOwnLoginFragment.OnFragmentInteractionListener,
        OffersOwnFragment.OnFragmentInteractionListener,
        OffersProductsFragment.OnFragmentInteractionListener {

    private ViewPager mPager;
    private ImageView mCurrentIcon;
    private TextView_FuturaBold mCurrentName;
    private OffersCategoriesAdapter mAdapter;
    /**
     * Index of the selected category page, kept equal to the pager's current item by
     * handleOnPageSelected; handleRedirection reads it to pick the category whose offers were
     * tapped.
     */
    private int mActiveOfferIndex;
    private ImageButton btnPrev;
    private ImageButton btnNext;
    /**
     * Routes page changes to handleOnPageSelected; it is kept as a field so onCreate can invoke it
     * directly for page 0.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            Utils.logE("OffersActivity onPageSelected");
            handleOnPageSelected(position);

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

        @Override
        public void onPageScrollStateChanged(int state) { }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offers);
        mActiveOfferIndex = getIntent().getIntExtra("com_param_active_offer_index", 0);

        mCurrentIcon = (ImageView) findViewById(R.id.ivCurrentIcon);
        mCurrentName = (TextView_FuturaBold) findViewById(R.id.tvCurrentName);
        btnPrev = (ImageButton) findViewById(R.id.btnPrev);
        btnNext = (ImageButton) findViewById(R.id.btnNext);

        mAdapter = new OffersCategoriesAdapter(getSupportFragmentManager());
        mPager = (ViewPager) findViewById(R.id.pager);
        // Keeps up to eight pages on each side of the current one alive, so moving between nearby
        // categories does not rebuild their fragments.
        mPager.setOffscreenPageLimit(8);
        mPager.setAdapter(mAdapter);
        mPager.setOnPageChangeListener(pageChangeListener);

        // set unread offer details
        mCurrentName.setText(getString(R.string.offers_unread_title_b));
        mCurrentIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_offers_unread));
        mCurrentIcon.setVisibility(View.VISIBLE);

        // No animation here, so the first frame already shows the requested category.
        mPager.setCurrentItem(mActiveOfferIndex, false);
        mAdapter.notifyDataSetChanged();
        // ViewPager fires onPageSelected only when the item actually changes, and the pager starts
        // at 0. For index 0 the header and arrows would otherwise never be filled from the
        // category data.
        if (mActiveOfferIndex == 0) {
            pageChangeListener.onPageSelected(mActiveOfferIndex);
        }

        // With zero or one category there is nothing to page to, so both arrows are removed from
        // the layout.
        if(mAdapter.getCount() <= 1) {
            btnPrev.setVisibility(View.GONE);
            btnNext.setVisibility(View.GONE);
        }

        // Offers opened externally by handleRedirection are queued rather than removed at once.
        // Here they are dropped from the unread category, and the queue is emptied so they are not
        // removed twice; then the pages are refreshed.
        if(OffersData.mUnreadOffersToRemove.size() > 0) {
            // -1 is the id of the unread offers category
            OffersCategoryEntry entry = OffersData.getCategoryOfferEntryForId(String.valueOf(Config.OFFERS_CATEGORY_UNREAD_ID));
            entry.offers.removeAll(OffersData.mUnreadOffersToRemove);
            OffersData.mUnreadOffersToRemove.clear();

            mAdapter.notifyDataSetChanged();
        }

        updateShoppingListCounter();
    }

    @Override
    protected void onStart() {
        super.onStart();

        Tracker tracker = ((AppPririvik) getApplication()).getDefaultTracker();
        tracker.setScreenName(getString(R.string.pl_pririvik_offers_subcategories));
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Shows the product count of the latest shopping list on the cart button, opening and closing
     * a DBManager on each call; any exception leaves the button text as it was.
     */
    @Override
    public void updateShoppingListCounter() {
        try {
            Button btn = ((Button) this.findViewById(R.id.cartBtn));
            DBManager mDBManager = new DBManager(this);
            btn.setText(String.valueOf(mDBManager.getLastShoppingListProductsCount()));
            mDBManager.close();
        } catch (Exception e) { }
    }

    /**
     * Stores the new index, shows the category name in upper case, and picks a header icon and
     * arrow states by position. Position 0 is the unread page and 1 the personal page; 2 to 6 have
     * fixed icons, and any later index uses icon_offers_cat_1.
     */
    private void handleOnPageSelected(int position) {
        mActiveOfferIndex = position;
        OffersCategoryEntry entry = OffersData.mOffersCategoryEntries.get(position);
        mCurrentName.setText(entry.name.toUpperCase());

        if (position == 0) {
            mCurrentIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_offers_unread));
            mCurrentIcon.setVisibility(View.VISIBLE);
            btnPrev.setEnabled(false);
            btnNext.setEnabled(true);
        } else if (position == 1) {
            mCurrentIcon.setVisibility(View.VISIBLE);
            mCurrentIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_offers_4u));
            btnPrev.setEnabled(true);
            btnNext.setEnabled(true);
            // Requests personalised offers each time the personal page becomes selected; the
            // result arrives in handlePersonalisedOffersDataDownloaded.
            loadPersonalisedOffersData();
        } else {
            mCurrentIcon.setVisibility(View.VISIBLE);
            switch (position) {
                case 2:
                    mCurrentIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_offers_cat_0));
                    break;
                case 3:
                    mCurrentIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_offers_cat_2));
                    break;
                case 4:
                    mCurrentIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_offers_cat_3));
                    break;
                case 5:
                    mCurrentIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_offers_cat_4));
                    break;
                case 6:
                    mCurrentIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_offers_cat_5));
                    break;
                default:
                    mCurrentIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_offers_cat_1));
                    break;
            }
            // Example: with 9 categories, position 8 is the last, so only the previous arrow stays
            // enabled.
            if (position == OffersData.mOffersCategoryEntries.size() - 1) {
                btnPrev.setEnabled(true);
                btnNext.setEnabled(false);
            } else {
                btnPrev.setEnabled(true);
                btnNext.setEnabled(true);
            }
        }
    }

    /**
     * Dispatches codes sent by the page fragments; codes not listed below are ignored.
     */
    @Override
    public void onFragmentInteraction(int iCode) {
        switch (iCode) {
            case Config.COM_PARAM_GOTO_LOGIN:
                goToLogin();
                break;
            case Config.COM_PARAM_LOAD_OWN_OFFERS:
                loadPersonalisedOffersData();
                break;
            case Config.COM_PARAM_SHOW_PROGRESS:
                toggleProgressVisibility(true);
                break;
            case Config.COM_PARAM_HIDE_PROGRESS:
                toggleProgressVisibility(false);
                break;
        }
    }

    public void goPreviousOffer(View v) {
        // The bound check keeps the index at 0 or above; the pager's onPageSelected then stores
        // the same index again.
        if (mActiveOfferIndex > 0) {
            mActiveOfferIndex--;
            mPager.setCurrentItem(mActiveOfferIndex, true);
        }
    }

    public void goNextOffer(View v) {
        // Stops at the last category index, which is size minus one.
        if (mActiveOfferIndex < OffersData.mOffersCategoryEntries.size() - 1) {
            mActiveOfferIndex++;
            mPager.setCurrentItem(mActiveOfferIndex, true);
        }
    }

    /**
     * position is the row within the offers of the currently selected category. Offers whose
     * external flag is "1" open in the browser, are stored as read and are queued for removal from
     * the unread category on the next onCreate; all other offers open OffersProductsActivity.
     */
    public void handleRedirection(int position) {
        ProductOfferEntry entry = OffersData.mOffersCategoryEntries.get(mActiveOfferIndex).offers.get(position);

        // external offers are opened in the browser
        if(TextUtils.equals(entry.getExternal_offer(), "1")) {
            Utils.openWeb(entry.getUrl(), this);
            DBManager mDBManager = new DBManager(this);
            mDBManager.addReadOffer(entry.getId());
            mDBManager.close();
            OffersData.mUnreadOffersToRemove.add(entry);

            return;
        }

        Intent i = new Intent(this, OffersProductsActivity.class);
        i.putExtra("com_param_active_offer_index", mActiveOfferIndex);
        // The offer id is parsed with Integer.valueOf, so it must be a decimal integer string, or
        // a NumberFormatException is thrown.
        i.putExtra("com_param_active_product_offer_id", Integer.valueOf(entry.getId()));
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void goToLogin() {
        Intent i = new Intent(mContext, LoginActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Creates one fragment per category. FragmentPagerAdapter calls getItem only when no fragment
     * for that position exists yet in the fragment manager, so a choice made here holds until the
     * fragment is recreated.
     */
    public class OffersCategoriesAdapter extends FragmentPagerAdapter {
        public OffersCategoriesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return OffersData.mOffersCategoryEntries.size();
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return OffersListFragment.newInstance(position);
            } else if (position == 1) {
                // The personal page follows the login state at the moment the fragment is created:
                // a login fragment when not connected, otherwise the own-offers fragment.
                if (MMOAuth.isConnected(mContext)) {
                    return new OffersOwnFragment();
                }

                return new OffersOwnLoginFragment();
            } else {
                OffersCategoryEntry entry = OffersData.mOffersCategoryEntries.get(position);
                // The category with OFFERS_CATEGORY_NOWOSCI_ID shows the products of its first
                // offer directly instead of a list; if that category is empty, it gets a blank
                // Fragment.
                if (entry.id == Config.OFFERS_CATEGORY_NOWOSCI_ID) {
                    if (entry.offers.size() > 0) {
                        ProductOfferEntry productOfferEntry = entry.offers.get(0);
                        return OffersProductsFragment.newInstance
                                (productOfferEntry.getProducts(),
                                        productOfferEntry.getExternal_offer(),
                                        productOfferEntry.getUrl(),
                                        productOfferEntry.getImg_mobile());
                    } else {
                        return new Fragment();
                    }
                } else {
                    return OffersListFragment.newInstance(position);
                }
            }
        }
    }

    /**
     * Hides the progress indicator and passes the result on only if the page showing now is an
     * OffersOwnFragment; on any other page the result goes no further.
     */
    @Override
    public void handlePersonalisedOffersDataDownloaded(int iStatus) {
        super.handlePersonalisedOffersDataDownloaded(iStatus);

        toggleProgressVisibility(false);
        handleOffersLoaded();
    }

    private void handleOffersLoaded() {
        Fragment offers_own_fragment = getCurrentFragment();
        if (offers_own_fragment instanceof OffersOwnFragment) {
            ((OffersOwnFragment) offers_own_fragment).handleOffersLoaded();
        }
    }

    /**
     * Finds the fragment by the tag FragmentPagerAdapter gives its pages: "android:switcher:",
     * then the pager id, then the item position. Returns null if that page has not been created
     * yet.
     */
    public Fragment getCurrentFragment() {
        int currentPosition = mPager.getCurrentItem();
        return this.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + currentPosition);
    }
}
