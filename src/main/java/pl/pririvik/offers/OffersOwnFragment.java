/*
 * Shows the signed-in user's personalised offers in a list that grows one page at a time. On each
 * resume, if MMOAuth reports a connection, it asks the host activity through
 * OnFragmentInteractionListener to show progress and load own offers. handleOffersLoaded reads the
 * shared static OffersData.mPersonalisedOffers, so it must run after that list is filled. It works
 * out the page count and appends the first page. EndlessScrollListener appends further pages as
 * the user nears the end, and the adapter calls goToProduct and goAddToShopList back on row
 * actions.
 */
package pl.pririvik.offers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import pl.pririvik.R;
import pl.pririvik.base.Config;
import pl.pririvik.model.ProductListEntry;
import pl.pririvik.product.ProductActivity;
import pl.mm.MMOAuth;
import pl.mm.Utils;

public class OffersOwnFragment extends Fragment {

    /**
     * Number of offers appended per page; loadPage, the page count and the scroll listener all use
     * it through mNbOfItemsPerPage.
     */
    private static final int RESULTS_PAGE_SIZE = 8;
    private int mNbOfItemsPerPage = RESULTS_PAGE_SIZE;
    /**
     * Ceiling of offer count over page size, set in handleOffersLoaded: 17 offers gives 17 / 8 =
     * 2, remainder 1 adds one, so 3 pages.
     */
    private int maxPages;

    private OnFragmentInteractionListener mListener;

    private TextView tvNoOffers;

    private ArrayList<ProductListEntry> mEntries;

    private OffersOwnArrayAdapter mAdapter;


    public OffersOwnFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_offers_own, container, false);
        tvNoOffers = (TextView) view.findViewById(R.id.tvNoOffers);

        // The adapter is given this list itself, so loadPage only appends here and then notifies
        // the adapter.
        mEntries = new ArrayList<ProductListEntry>();
        mAdapter = new OffersOwnArrayAdapter(getActivity(), 0, mEntries, ImageLoader.getInstance(), this);

        ListView listView = (ListView) view.findViewById(R.id.lvList);
        listView.setAdapter(mAdapter);
        listView.setOnScrollListener(new EndlessScrollListener());
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement the listener; otherwise attaching fails with a
        // ClassCastException naming the activity.
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the activity after it leaves it.
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The load is requested on every resume, not only the first one.
        invokeLoadingPersonalisedOffersData();
    }

    public void invokeLoadingPersonalisedOffersData() {
        Utils.logD("OffersOwnFragment invokeLoadingPersonalisedOffersData");
        // When not connected nothing is sent, so no progress is shown and the list keeps what it
        // has.
        if (MMOAuth.isConnected(getActivity())) {
            mListener.onFragmentInteraction(Config.COM_PARAM_SHOW_PROGRESS);
            mListener.onFragmentInteraction(Config.COM_PARAM_LOAD_OWN_OFFERS);
        }
    }

    public void handleOffersLoaded() {
        Utils.logD("OffersOwnFragment handleOffersLoaded");
        maxPages = OffersData.mPersonalisedOffers.size() / mNbOfItemsPerPage;
        if (OffersData.mPersonalisedOffers.size() % mNbOfItemsPerPage > 0) {
            maxPages += 1;
        }

        if (OffersData.mPersonalisedOffers.size() == 0) {
            tvNoOffers.setVisibility(View.VISIBLE);
        } else {
            // Appends only when the list is empty or already holds at least a full page: with 5
            // shown nothing is added, with 8 shown items 8 to 15 are added.
            if (mEntries.size() >= mNbOfItemsPerPage || mEntries.size() == 0) {
                loadPage();
            }
        }
    }

    private void loadPage() {
        // Start index is the current size, so offers already shown are not added again: size 0
        // gives 0, size 16 gives 16, and a partial last page of size 12 gives 12.
        int nextPage = mEntries.size();
        // Covers eight indices from the start index, skipping any past the end, so 12 offers with
        // 8 shown adds only 8 to 11.
        for (int i = nextPage; i <= nextPage + mNbOfItemsPerPage - 1; i++) {
            if (i < OffersData.mPersonalisedOffers.size()) {
                mEntries.add(OffersData.mPersonalisedOffers.get(i));
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    public void goToProduct(int productId) {
        Intent myIntent = new Intent(getActivity(), ProductActivity.class);
        myIntent.putExtra("com_param_productid", productId);
        startActivity(myIntent);
        // Slide animation for the product screen, applied right after starting it.
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * The host activity must be a BaseOffersActivity; the price string is parsed as a float, so a
     * non-numeric price throws NumberFormatException.
     */
    public void goAddToShopList(ProductListEntry pEntry) {
        ((BaseOffersActivity) getActivity()).handleAddingToShoppingList(pEntry.getId(), "" + Float.parseFloat(pEntry.getCena()), pEntry.getNazwa());
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(int action);
    }

    public class EndlessScrollListener implements AbsListView.OnScrollListener {
        private int visibleThreshold = 10;
        private int currentPage = 0;
        private int previousTotal = 0;
        private boolean loading = true;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // All three counts are doubled before the tests below, so the threshold of 10 acts
            // like 5 rows: 8 rows with 5 visible and the first at 0 gives 16 - 10 = 6 <= 0 + 10,
            // so a page loads.
            firstVisibleItem *= 2;
            visibleItemCount *= 2;
            totalItemCount *= 2;
            // loading starts true, so nothing loads until the list reports a larger total; each
            // growth clears the flag and counts one more page.
            if (loading) {
                if (totalItemCount > previousTotal) {
                    loading = false;
                    previousTotal = totalItemCount;
                    currentPage++;
                }
            }

            if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                // End has been reached
                if (currentPage < maxPages) {
                    // Fewer than one full page shown means all offers are already in the list.
                    if (mEntries.size() < mNbOfItemsPerPage) {
                        return;
                    }
                    loadPage();
                    // Blocks further loads until the total grows after this append.
                    loading = true;
                }
            }
        }
    }
}
