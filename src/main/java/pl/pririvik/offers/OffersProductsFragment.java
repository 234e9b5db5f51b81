/*
 * Shows the products of one offer as a list that grows a page at a time, or a clickable banner
 * when the offer has no product ids. The arguments are read in onCreate, and onCreateView wires
 * the list and banner, then picks what to show. Products come from the host activity's URL cache
 * or a Volley GET, and are parsed into mProducts. Pages of eight are then copied into mEntries,
 * the adapter's backing list, as the user scrolls. goToProduct and goAddToShopList are public so
 * the adapter, which is given this fragment, can reach them.
 */
package pl.pririvik.offers;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.pririvik.R;
import pl.pririvik.api.PririvikVolleyAPI;
import pl.pririvik.base.BaseRawActivity;
import pl.pririvik.model.ProductEntry;
import pl.pririvik.product.ProductActivity;
import pl.mm.FullWidthImageView;
import pl.mm.MMJsonObjectRequest;
import pl.mm.Utils;

/**
 * A simple {@link Fragment} subclass. Use the
 * {@link OffersProductsFragment#newInstance} factory method to
 * create an instance of this fragment.
 * 
 */
public class OffersProductsFragment extends Fragment implements
        View.OnClickListener {

    // the fragment initialization parameters
    private static final String PRODUCT_IDS = "product_ids";
    /**
     * Bundle keys written by newInstance and read back in onCreate; both sides must use the same
     * constant.
     */
    private static final String OFFER_EXTERNAL = "offer_external";
    private static final String OFFER_URL = "offer_url";
    private static final String OFFER_BANNER = "offer_banner";
    /**
     * Stays null unless the fragment was built with newInstance; loadDataToViews calls size() on
     * it, so arguments must be present.
     */
    private ArrayList<String> mProductIDs;

    /**
     * Every product parsed from the response, in response order; the source that loadPage copies
     * slices from.
     */
    private ArrayList<ProductEntry> mProducts = new ArrayList<ProductEntry>();

    private OffersProductsArrayAdapter mAdapter;

    /**
     * Number of eight-item pages in mProducts, rounded up; set in handleOffersLoaded and used to
     * stop the scroll listener.
     */
    private int maxPages;

    /**
     * The products currently shown; the adapter holds this same list, so adding to it and
     * notifying is how new rows appear.
     */
    private ArrayList<ProductEntry> mEntries = new ArrayList<ProductEntry>();

    /**
     * Set once parsing succeeds, so a recreated view reuses mProducts instead of fetching again.
     */
    private boolean isProductsLoaded = false;
    /**
     * Set in loadProductsData and reused by parseProductsData as the cache key when storing a
     * network response.
     */
    private String currentProductsUrl;

    private TextView tvNoProducts;
    private String mOfferExternal;
    private String mOfferUrl;
    private String mOfferBanner;
    private FullWidthImageView ivImgMobile;

    public OffersProductsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of this fragment using
     * the provided parameters.
     * 
     * @param productIDs
     *            ids of the products in the offer.
     * @param offerExternal
     *            "1" if the offer is an external banner.
     * @param offerUrl
     *            url opened after clicking the banner.
     * @param offerBanner
     *            url of the banner image.
     * @return A new instance of fragment OffersProductsFragment.
     */
    public static OffersProductsFragment newInstance(ArrayList<String> productIDs, String offerExternal, String offerUrl, String offerBanner) {
        OffersProductsFragment fragment = new OffersProductsFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(PRODUCT_IDS, productIDs);
        args.putString(OFFER_EXTERNAL, offerExternal);
        args.putString(OFFER_URL, offerUrl);
        args.putString(OFFER_BANNER, offerBanner);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every offer field stays null.
        if (getArguments() != null) {
            mProductIDs = getArguments().getStringArrayList(PRODUCT_IDS);
            mOfferExternal = getArguments().getString(OFFER_EXTERNAL);
            mOfferUrl = getArguments().getString(OFFER_URL);
            mOfferBanner = getArguments().getString(OFFER_BANNER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_offers_products,
                container, false);
        ListView listView = (ListView) view.findViewById(R.id.lvList);
        // The adapter gets this fragment so its rows can call back into goToProduct or
        // goAddToShopList.
        mAdapter = new OffersProductsArrayAdapter(getActivity(), 0, mEntries, ImageLoader.getInstance(), OffersProductsFragment.this);

        // Assign adapter to ListView
        listView.setAdapter(mAdapter);
        listView.setOnScrollListener(new EndlessScrollListener());
        tvNoProducts = (TextView) view.findViewById(R.id.tvNoProducts);
        ivImgMobile = (FullWidthImageView) view.findViewById(R.id.ivImgMobile);
        // The tag holds the banner URL, which onLoadingComplete compares with the loaded URI
        // before setting the bitmap.
        ivImgMobile.setTag(mOfferBanner);
        ivImgMobile.setOnClickListener(this);
        loadDataToViews();
        return view;
    }

    /**
     * Checked in order: ids present and not yet loaded fetches; ids present and loaded rebuilds
     * paging from memory; no ids with external "1" shows the banner; otherwise the empty text
     * shows.
     */
    private void loadDataToViews() {
        if(mProductIDs.size() > 0 && !isProductsLoaded){
            loadProductsData();
        }else if(mProductIDs.size() > 0 && isProductsLoaded){
            handleOffersLoaded();
        }else if(mOfferExternal.compareTo("1") == 0 ){
            ImageLoader.getInstance().displayImage(mOfferBanner, ivImgMobile, null, imageLoadingListener);
        }else{
            tvNoProducts.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(int action);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ivImgMobile:
            Utils.openWeb(mOfferUrl, (AppCompatActivity)  getActivity());
            break;
        default:
            break;
        }

    }

    /**
     * Builds the query as indexed parameters, e.g. ids ["12","40"] give "ids[0]=12&ids[1]=40". It
     * then tries the activity's URL cache before going to the network.
     */
    public void loadProductsData() {
        PririvikVolleyAPI volley = new PririvikVolleyAPI(getActivity(), getString(R.string.api_serviceurl_products));
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < mProductIDs.size(); i++) {
            String id = mProductIDs.get(i);
            if (i == 0) {

                stringBuilder.append(String.format("ids[0]=%s", id));
            } else {
                stringBuilder.append(String.format("&ids[%s]=%s", i, id));
            }
        }

        String apiParams = stringBuilder.toString();

        // Api url
        currentProductsUrl = String.format("%s?%s", volley.simpleUrl, apiParams);
        // The key is the full URL including every id, so offers with different product lists are
        // cached separately; a hit is parsed at once without showing progress.
        if (((BaseRawActivity) getActivity()).getUrlFetcher().containsKey(currentProductsUrl)) {
            getProductsSuccessFromFetchedString(((BaseRawActivity) getActivity()).getUrlFetcher().getValueForKey(currentProductsUrl));
            Utils.logE("Fetched");
            return;
        }
        if (Utils.isNetworkAvailable(getActivity())) {

            ((BaseRawActivity) getActivity()).toggleProgressVisibility(true);

            // Progress stays visible until the success or error listener hides it.
            MMJsonObjectRequest jsObjRequest = new MMJsonObjectRequest(
                    Request.Method.GET, currentProductsUrl, null, getProductsSuccessListener(), getProductsErrorListener());

            ((BaseRawActivity) getActivity()).queue.add(jsObjRequest);
        } else {

            ((BaseRawActivity) getActivity()).showNoInternetConnectionDialog();
        }
    }

    /**
     * Passes false so a response that came from the cache is not written back into it.
     */
    private void getProductsSuccessFromFetchedString(String productsStr) {

        try {
            long startTime = System.currentTimeMillis();
            JSONObject response = new JSONObject(productsStr);
            parseProductsData(response, false);
            Utils.logE("TIME " + (System.currentTimeMillis() - startTime));

        } catch (JSONException e) {
            ((BaseRawActivity) getActivity()).toggleProgressVisibility(false);
            e.printStackTrace();
        }
    }

    private Response.Listener<JSONObject> getProductsSuccessListener() {
        return new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                // A response can arrive after the fragment is detached; parsing needs the
                // activity, so it is skipped then.
                if (getActivity() != null) {
                    parseProductsData(response, true);
                }
            }
        };
    }

    private Response.ErrorListener getProductsErrorListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                if (getActivity() != null) {
                    ((BaseRawActivity) getActivity()).toggleProgressVisibility(false);
                    error.printStackTrace();
                }
            }
        };
    }

    /**
     * Success requires "result" equal to 0. Each product is parsed on its own, so one malformed
     * item is logged and skipped without losing the rest. If "products" is null, the loaded flag
     * stays false and nothing is shown. A JSONException from the top-level fields still hides
     * progress.
     */
    private void parseProductsData(JSONObject response, boolean isFromNetwork) {
        try {
            int res = response.getInt("result");
            if (res == 0) {
                String cdnBase = response.getString("cdn_base");

                if (!response.isNull("products")) {
                    JSONArray products = response.getJSONArray("products");

                    for (int i = 0; i < products.length(); i++) {
                        try {

                            JSONObject productObj = products.getJSONObject(i);
                            ProductEntry entry = new Gson().fromJson(
                                    productObj.toString(), ProductEntry.class);
                            // The shared "cdn_base" value is copied into every entry, since the
                            // products carry no base of their own.
                            entry.setCdn_base(cdnBase);
                            mProducts.add(entry);

                        } catch (JSONException | JsonSyntaxException e) {
                            Utils.logE("B\u0142\u0105d " + e.getMessage());
                            e.printStackTrace();
                        }
                    }

                    // The whole response text is stored, so a later cache hit replays this same
                    // parse.
                    if (isFromNetwork)
                        ((BaseRawActivity) getActivity()).getUrlFetcher()
                                .addElement(currentProductsUrl,
                                        response.toString(), false);

                    isProductsLoaded = true;

                    handleOffersLoaded();
                }

                
            } else {
                // A nonzero result shows a long toast; the list stays empty.
                Utils.logE("B\u0142\u0105d " + response.toString());
                Utils.tosterLong(
                        getString(R.string.blad_pobierania_danych),
                        getActivity());
            }

            ((BaseRawActivity) getActivity()).toggleProgressVisibility(false);
        } catch (JSONException e) {
            ((BaseRawActivity) getActivity()).toggleProgressVisibility(false);
            e.printStackTrace();
        }
    }

    /**
     * The product id is passed under the "com_param_productid" extra, and the slide animation is
     * applied right after the activity starts.
     */
    public void goToProduct(int id) {
        Utils.logD("goToProduct " + id);

        Intent intent = new Intent(getActivity(), ProductActivity.class);
        intent.putExtra("com_param_productid", id);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_right,
                R.anim.slide_out_left);
    }

    /**
     * Requests the next page when the user nears the list's end. `loading` starts true, so the
     * first callback with items only records the total and moves currentPage to 1.
     */
    public class EndlessScrollListener implements AbsListView.OnScrollListener {
        private int visibleThreshold = 10;
        private int currentPage = 0;
        private int previousTotal = 0;
        private boolean loading = true;

        public EndlessScrollListener() {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {

            // Doubling all three values halves the effective threshold. 2(total − visible) <=
            // 2·first + 10 is total − visible <= first + 5. With 8 items, 4 visible and first 0:
            // 16 − 8 = 8 <= 10, so the next page loads.
            totalItemCount *= 2;
            visibleItemCount *= 2;
            firstVisibleItem *= 2;

            if (loading) {
                // A larger total means the last page arrived, so loading is cleared and the page
                // count advances; previousTotal stays in doubled units, matching the comparison.
                if (totalItemCount > previousTotal) {
                    loading = false;
                    previousTotal = totalItemCount;
                    currentPage++;
                }
            }
            if (!loading
                    && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)
                    && currentPage < maxPages) {
                // Fewer than one full page shown means every product already fits, so no further
                // page exists.
                if (mEntries.size() < mNbOfItemsPerPage) {
                    return;
                }
                loadPage();
                loading = true;
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    }

    /**
     * Initialising from a constant declared below is legal because it is a compile-time constant.
     */
    private int mNbOfItemsPerPage = RESULTS_PAGE_SIZE;
    private static final int RESULTS_PAGE_SIZE = 8;

    /**
     * The page count is a ceiling division: 20 products give 20 / 8 = 2 with remainder 4, so 3
     * pages. The first page is loaded only when mEntries is empty, so a recreated view keeps its
     * rows.
     */
    public void handleOffersLoaded() {

        maxPages = mProducts.size() / mNbOfItemsPerPage;

        if (mProducts.size() % mNbOfItemsPerPage > 0) {
            maxPages++;
        }

        // loadFirstPage
        if (mEntries.size() == 0) {
            loadPage();
        }
    }

    /**
     * Used only for the banner image; it hides the view on failure and clears it while a load
     * starts.
     */
    private ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            view.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
            FullWidthImageView targetIv = (FullWidthImageView) view;
            targetIv.setImageDrawable(null);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // Sets the bitmap only if the view is still tagged with this URI, so a result for
            // another URL is dropped.
            String tag = (String) view.getTag();

            // tag is getImageUrl

            if (tag.compareTo(imageUri) == 0) {

                FullWidthImageView targetIv = (FullWidthImageView) view;
                targetIv.setImageBitmap(loadedImage);
            }
        }
    };

    /**
     * The next page follows from how many entries are shown. With 8 shown, pageNb is 2, and
     * indices 8 to 15 are copied. With 20 products the third call copies only 16 to 19, because of
     * the size check.
     */
    private void loadPage() {
        Utils.logE("loadPage");
        int pageNb = mEntries.size() / RESULTS_PAGE_SIZE + 1;

        int first = (pageNb - 1) * mNbOfItemsPerPage;

        int last = first + mNbOfItemsPerPage;

        for (int i = first; i <= (last - 1); i++) {

            if (i < mProducts.size()) {

                mEntries.add(mProducts.get(i));
            }
        }

        mAdapter.notifyDataSetChanged();
    }
    
   
    /**
     * A promotion price wins only if it is positive and not expired. For example, price "4.99" and
     * promo "3.49" with a past date_to sends 4.99. An empty or unparsable date_to keeps the
     * promotion. The host must be a BaseOffersActivity for this call, and a BaseRawActivity for
     * loading.
     */
    public void goAddToShopList(ProductEntry entry){
        
        double regularPrice = Double.valueOf(entry.getPrice());
        // A missing promo, or the literal text "null", becomes 0, which selects the regular price.
        double promotionPrice = entry.getPrice_promo() != null && !entry.getPrice_promo().equals("null") ? Double.valueOf(entry.getPrice_promo()) : 0;
        
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        
        Date todayDate = new Date();
        String offerDateTo = entry.getDate_to();
        
        if (offerDateTo != null && offerDateTo.length() > 0) {

            Date finalOfferDate;
            try {
                finalOfferDate = dateFormat.parse(offerDateTo);
                // Only a date strictly before now cancels the promotion; the format expects
                // "yyyy-MM-dd HH:mm:ss".
                if(todayDate.after(finalOfferDate)){
                    promotionPrice = 0;
                }
            } catch (ParseException e) {
            }

        }
        ((BaseOffersActivity)getActivity()).handleAddingToShoppingList(Integer.parseInt(entry.getId()), promotionPrice > 0 ? promotionPrice+"" : regularPrice+"", entry.getProduct_name());
    }
}
