/*
 * Shows the offers of one category, taken by list position from the shared
 * OffersData.mOffersCategoryEntries, after filling in each offer's read flag from the database and
 * its promo products from the products API. onCreateView starts one products request per offer
 * with a positive promo product ID and counts them in promoProdToDownload. Every outcome, whether
 * cached, downloaded or failed, ends in handleProductsDownloaded, which decrements the counter and
 * builds the adapter at zero. Responses are read from and written to the hosting OffersActivity's
 * URL cache and requests go to its Volley queue, so the fragment must live in an OffersActivity.
 */
package pl.pririvik.offers;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.pririvik.R;
import pl.pririvik.api.PririvikVolleyAPI;
import pl.pririvik.database.DBManager;
import pl.pririvik.model.ProductEntry;
import pl.pririvik.model.ProductOfferEntry;
import pl.mm.MMJsonObjectRequest;
import pl.mm.Utils;

/**
 * Fragment z listą ofert z danej kategorii.
 */
public class OffersListFragment extends Fragment {
	/**
	 * Nazwa klucza do Bundlea
	 */
	private static final String OFFERS_CATEGORY = "offers_category";

	/**
	 * Indeks kategorii ofert 
	 */
	private int mOffersCategoryIndex;

	/**
	 * Referencja do listy ofert na liście 
	 */
	private ListView lvOffers;

	/**
	 * Referencja do listy obiektów ofert
	 */
	private ArrayList<ProductOfferEntry> mOffersEntries;
	
	/**
	 * Zmienna zawierająca referencję do tekstu 'nie ma ofert' 
	 */
	private TextView tvNoOffers;

	/**
	 * Adapter listy ofert na liście 
	 */
	private OffersArrayAdapter mAdapter;
	
	/**
	 * Interfejs komunikacji fragmentu z rodzicielem
	 */
	private OnFragmentInteractionListener mListener;

	// Tracks how many promo products are to be downloaded
	private int promoProdToDownload = 0;

	/**
	 * Fabryka do stworzenia nowego obiektu fragmentu
	 *
	 * @param offersCategoryId - Indeks kategorii ofert
	 * @return - A new instance of fragment OffersListFragment.
	 */
	public static OffersListFragment newInstance(int offersCategoryId) {
		// The value is later used as a position in OffersData.mOffersCategoryEntries, not matched
		// against a category id.
		OffersListFragment fragment = new OffersListFragment();
		Bundle args = new Bundle();
		args.putInt(OFFERS_CATEGORY, offersCategoryId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments the index stays 0, so the first category is shown.
		if (getArguments() != null)
			mOffersCategoryIndex = getArguments().getInt(OFFERS_CATEGORY);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_offers_list,
				container, false);
		// Both views are found before the download loop because a cached response is handled
		// synchronously and can reach loadAdapterData before this method returns.
		tvNoOffers = (TextView)rootView.findViewById(R.id.tvNoOffers);
		lvOffers = (ListView) rootView.findViewById(R.id.lvOffers);
		
		// This is the shared list itself, so read flags and promo products set here are seen by
		// everything else holding that category.
		mOffersEntries = OffersData.mOffersCategoryEntries.get(mOffersCategoryIndex).offers;
		// Get each promo product
		for (int i = 0; i < mOffersEntries.size(); i++) {
			ProductOfferEntry offerEntry = mOffersEntries.get(i);
			// Get read status
			DBManager dbM = new DBManager(getActivity());
			boolean isOfferRead = dbM.isOfferRead(offerEntry.getId());
			dbM.close();
			offerEntry.setRead(isOfferRead);
			// Get promo products data
			String promoProdID1 = offerEntry.getPromo_product_1();
			String promoProdID2 = offerEntry.getPromo_product_2();
			// An ID is parsed only when non-empty; non-numeric text makes Integer.valueOf throw
			// NumberFormatException.
			if ( ( (promoProdID1 != null && !promoProdID1.isEmpty()) ||
					(promoProdID2 != null && !promoProdID2.isEmpty()) ) ) {
				// A missing ID counts as no product
				int tmpID1 = (promoProdID1 != null && !promoProdID1.isEmpty()) ? Integer.valueOf(promoProdID1) : 0;
				int tmpID2 = (promoProdID2 != null && !promoProdID2.isEmpty()) ? Integer.valueOf(promoProdID2) : 0;
				// Zero or negative IDs are skipped, e.g. IDs "0" and "42" request product 42
				// alone, and two non-positive IDs send no request.
				if (tmpID1 > 0 || tmpID2 > 0) {
					ArrayList<String> ids = new ArrayList<String>();
					if (tmpID1 > 0) {
						ids.add(String.valueOf(tmpID1));
					}
					if (tmpID2 > 0) {
						ids.add(String.valueOf(tmpID2));	
					}
					// Incremented before the call because a cached response decrements the counter
					// inside loadProductsData; with nothing else pending that brings it back to
					// zero and builds the adapter at once.
					promoProdToDownload++;
					loadProductsData(ids, i);
				}
			}
		}
		// If no products to download, refresh data
		if (promoProdToDownload == 0) {
			// Without this, a category needing no promo products would never get an adapter, since
			// no callback would run.
			loadAdapterData();
		}
		
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-reads read flags on every resume so database changes made while paused show up;
		// mOffersEntries is set in onCreateView, which runs before onResume.
		for (int i = 0; i < mOffersEntries.size(); i++) {
			ProductOfferEntry pe = mOffersEntries.get(i);
			// Get read status
			DBManager dbM = new DBManager(getActivity());
			boolean isOfferRead = dbM.isOfferRead(pe.getId());
			dbM.close();
			pe.setRead(isOfferRead);			
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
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
		mListener = null;
	}

	/**
	 * Interface for communication with the parent activity
	 * 
	 */
	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(int action);
	}

	/**
	 * Builds a query such as ids[0]=12&ids[1]=34 and appends it to the products endpoint; i is the
	 * offer's position in mOffersEntries and is carried through to handleProductsDownloaded.
	 */
	public void loadProductsData(ArrayList<String> ids, int i) {
		PririvikVolleyAPI api = new PririvikVolleyAPI(getActivity(), getString(R.string.api_serviceurl_products));
		StringBuilder sb = new StringBuilder();
		for (int j=0; j<ids.size(); j++) {
			String productId = ids.get(j);
			if (j == 0) {
				sb.append(String.format("ids[0]=%s", productId));
			} else {
				sb.append(String.format("&ids[%s]=%s", j, productId));
			}
		}
		String productsData = sb.toString();
		String currentURL = String.format("%s?%s", api.simpleUrl, productsData);
		
		// Check if data wasn't cached before
		if (((OffersActivity)getActivity()).getUrlFetcher().containsKey(currentURL)) {
			getProductsSuccessFromFetchedString(((OffersActivity)getActivity()).getUrlFetcher().getValueForKey(currentURL), i, currentURL);
			Utils.logE("Fetched");
		} else {
			if (Utils.isNetworkAvailable(getActivity())) {
				MMJsonObjectRequest jsObjRequest = new MMJsonObjectRequest(Request.Method.GET, currentURL, null, getProductsSuccessListener(i, currentURL), getProductsErrorListener());
	            ((OffersActivity) getActivity()).queue.add(jsObjRequest);
	        } else {
	            // Without network the request is reported as failed so the counter still reaches
	            // zero.
	            handleProductsDownloaded(OffersData.STATUS_ERROR, null, -1);
	        }
		}
	}
	
	private void getProductsSuccessFromFetchedString(String data, int i, String currentURL) {
		try {
			JSONObject response = new JSONObject(data);
			parseProductsData(response, false, i, currentURL);
		} catch (JSONException e) {
			e.printStackTrace();
			handleProductsDownloaded(OffersData.STATUS_ERROR, null, -1);
        }
	}
	
	private Response.Listener<JSONObject> getProductsSuccessListener(final int i, final String currentProductsUrl) {
		return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
            	// true: only network responses are written to the cache, so a cached replay is not
            	// stored again.
            	parseProductsData(response, true, i, currentProductsUrl);
            }
        };
	}
	
	private Response.ErrorListener getProductsErrorListener() {
		return new Response.ErrorListener() {
	        @Override
	        public void onErrorResponse(VolleyError error) {
	        	error.printStackTrace();
	        	// A failed request still decrements the counter, so one error does not keep the
	        	// list from appearing; position -1 is never read because only STATUS_OK uses it.
	        	handleProductsDownloaded(OffersData.STATUS_ERROR, null, -1);
	        }
	    };
	}
	
	/**
	 * Success needs result 0 plus a cdn_base string; a missing key throws JSONException and is
	 * reported as an error.
	 */
	private void parseProductsData(JSONObject response, boolean shouldCache, int i, String currentProductsUrl) {
		ArrayList<ProductEntry> products = new ArrayList<ProductEntry>();
		try {
			// Odczytanie wyniku
			int result = response.getInt("result");
			if (result == 0) {
				// Jest sukces
				String cdn = response.getString("cdn_base");
				// A null products field gives an empty list that is still reported as success but
				// is not cached.
				if (!response.isNull("products")) {
					JSONArray jsonProducts = response.getJSONArray("products");
					for (int j = 0; j < jsonProducts.length(); j++) {
						try {
							JSONObject productJsonObject = jsonProducts.getJSONObject(j);
							// Opakowanie szczegółów produktu w obiekt
							ProductEntry productEntry = new Gson().fromJson( productJsonObject.toString(), ProductEntry.class);
							// Set the CDN and add to products list
							productEntry.setCdn_base(cdn);
							products.add(productEntry);
						} catch (JSONException | JsonSyntaxException e) {
							Utils.logE("Błąd " + e.getMessage());
							e.printStackTrace();
							// błąd pojedynczego produktu nie przerywa pętli
						}
					}
					// Add cache product item
					if (shouldCache
							&& getActivity() != null
							&& ((OffersActivity) getActivity())
									.getUrlFetcher() != null) {
						((OffersActivity) getActivity()).getUrlFetcher()
								.addElement(currentProductsUrl,
										response.toString(), false);
					}
				}
				handleProductsDownloaded(OffersData.STATUS_OK, products, i);
			} else {
				// błąd wczytania
				Utils.logE("Błąd " + response.toString());
				// A non-zero result shows a toast and reports an error, so the offer gets no promo
				// products.
				Utils.tosterLong(getString(R.string.blad_pobierania_danych), getActivity());
				handleProductsDownloaded(OffersData.STATUS_ERROR, products, i);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			handleProductsDownloaded(OffersData.STATUS_ERROR, products, i);
		}		
	}
	
	/**
	 * On success each product is matched by ID string against both promo slots; one product fills
	 * both when the IDs are equal, and products matching neither are ignored. Each call decrements
	 * the counter once, whatever the status.
	 */
	public void handleProductsDownloaded(int status, ArrayList<ProductEntry> products, int offerPosition) {
		// Assign downloaded products to the offer
		if (status == OffersData.STATUS_OK) {
			ProductOfferEntry p = mOffersEntries.get(offerPosition);
			// Add each product to the object
			for (ProductEntry pe : products) {
				if (p.getPromo_product_1() != null && p.getPromo_product_1().compareTo(pe.getId()) == 0) {
					p.setPromoProduct1Entry(pe);
				}
				if (p.getPromo_product_2() != null && p.getPromo_product_2().compareTo(pe.getId()) == 0) {
					p.setPromoProduct2Entry(pe);
				}
			}
		}
		promoProdToDownload--;
		if (promoProdToDownload == 0) {
			// Load data into adapter
			loadAdapterData();
		}
	}
	
	/**
	 * A new adapter is created and set on every call; an empty category shows the no-offers text.
	 */
	private void loadAdapterData() {
		ImageLoader imageLoader = ImageLoader.getInstance();
		mAdapter = new OffersArrayAdapter(getActivity(), 0,
				mOffersEntries, imageLoader);
		lvOffers.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
		
		if (mOffersEntries.size() == 0)
			tvNoOffers.setVisibility(View.VISIBLE);
	}
	
	public void refresh() {
		// Needs the adapter, which exists only after loadAdapterData has run.
		mAdapter.notifyDataSetChanged();
	}
}
