/*
 * Loads offer categories, offers and personalised product offers into static collections in
 * OffersData. Each set comes from a response string cached in urlFetcher or, when none is cached
 * and the network is up, from a Volley GET request. Each parse, successful or failed, ends in one
 * call to an empty handle…Downloaded hook that subclasses override, passing OffersData.STATUS_OK
 * or STATUS_ERROR. With no network a dialog is shown instead and no hook runs. Categories must be
 * loaded before offers, because offer parsing looks up category entries and the unread-id list
 * that category parsing fills.
 */
package pl.pririvik.offers;

import android.os.Bundle;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.pririvik.R;
import pl.pririvik.api.PririvikVolleyAPI;
import pl.pririvik.base.BaseNoCounterActivity;
import pl.pririvik.base.Config;
import pl.pririvik.database.DBManager;
import pl.pririvik.model.OffersCategoryEntry;
import pl.pririvik.model.ProductListEntry;
import pl.pririvik.model.ProductOfferEntry;
import pl.mm.MMBasicAuthJsonObjectRequest;
import pl.mm.MMJsonObjectRequest;
import pl.mm.Utils;

public class BaseOffersActivity extends BaseNoCounterActivity {
//___________________________0001-Variables & Constants
	private String currentProductCategoriesUrl;
	/**
	 * Cache key for the offers list response, set in loadProductOffersData and used when
	 * parseProductOffersData stores a fresh response.
	 */
	private String currentProductOffersUrl;
    /**
     * Cache key for the personalised offers response, set in loadPersonalisedOffersData and used
     * when parsePersonalisedOffersData stores a fresh response.
     */
    private String currentPersonalisedOffersUrl;

    private String currentProductsUrl;

    /**
     * Shared ImageLoader instance fetched in onCreate, reachable by subclasses and other classes
     * in this package.
     */
    ImageLoader universalImageLoader;

//____________________________0002-Life Cycle
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that views created during and after the
        // base setup use AppBaseTheme.
        setTheme(R.style.AppBaseTheme);
		super.onCreate(savedInstanceState);
        universalImageLoader = ImageLoader.getInstance();
	}

//___________________________0004-Public Methods
	public void loadProductOffersCategoryData() {
		PririvikVolleyAPI pririvikVolleyAPI = new PririvikVolleyAPI(mContext,
				getString(R.string.api_serviceurl_offers_categories));

		currentProductCategoriesUrl = pririvikVolleyAPI.simpleUrl;

        // Clearing first keeps the two static entries at index 0 and 1 and prevents repeated loads
        // from duplicating categories.
        OffersData.mOffersCategoryEntries.clear();
        addTwoStaticItems();

        if (urlFetcher.containsKey(currentProductCategoriesUrl) && OffersData.mOffersCategoryEntries.size() == 2) {
			// A cached response is parsed with cache false, so it is not written back into
			// urlFetcher.
			getOffersCategoriesSuccessFromFetchedString(urlFetcher.getValueForKey(currentProductCategoriesUrl));
			Utils.logE("Fetched");
		} else {
			if (Utils.isNetworkAvailable(mContext)) {
				MMJsonObjectRequest mmJsonObjectRequest = new MMJsonObjectRequest(Method.GET,
						pririvikVolleyAPI.url, null, getOffersCategoriesSuccessListener(), getOffersCategoriesErrorListener());
				// Only the category request shows progress. Hiding it is left to the handlers
				// that follow handleOffersCategoriesDataDownloaded.
				toggleProgressVisibility(true);
				queue.add(mmJsonObjectRequest);
			} else {
				// In this branch no request is queued and no handler is called, so subclasses get
				// no status callback.
				showNoInternetConnectionDialog();
			}
		}
	}

    // Adds the static "unread" (id -1) and "for you" (id -2) categories
    private void addTwoStaticItems (){
        OffersCategoryEntry entry = new OffersCategoryEntry();
        entry.id = Config.OFFERS_CATEGORY_UNREAD_ID;
        entry.name = getString(R.string.offers_unread_title);
        entry.description = getString(R.string.offers_unread_description);
        entry.visible = -1;
        OffersData.mOffersCategoryEntries.add(entry);

        OffersCategoryEntry entry4u = new OffersCategoryEntry();
        entry4u.id = Config.OFFERS_CATEGORY_4U_ID;
        entry4u.name = getString(R.string.offers_4u_title);
        entry4u.description = getString(R.string.offers_4u_description);
        entry4u.visible = 1;
        OffersData.mOffersCategoryEntries.add(entry4u);
    }

	/**
	 * Turns a cached categories string back into JSON. A string that is not valid JSON reports
	 * STATUS_ERROR instead of throwing.
	 */
	private void getOffersCategoriesSuccessFromFetchedString(String response) {
		try {
			JSONObject json = new JSONObject(response);
			parseOffersCategoriesData(json, false);
		} catch (JSONException e) {
			e.printStackTrace();
			Utils.tosterLong(getString(R.string.blad_analizowania_danych), mContext);
			handleOffersCategoriesDataDownloaded(OffersData.STATUS_ERROR);
		}
	}

	private Response.Listener<JSONObject> getOffersCategoriesSuccessListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				parseOffersCategoriesData(response, true);
			}
		};
	}

	private Response.ErrorListener getOffersCategoriesErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				Utils.tosterLong(getString(R.string.blad_pobierania_danych), mContext);
				handleOffersCategoriesDataDownloaded(OffersData.STATUS_ERROR);
			}
		};
	}

	/**
	 * A result of 0 means success. Each category's offer ids are copied into the entry, into
	 * mOffersToCheck and, if the local database says they are unread, into mUnreadOffersIDs. For
	 * example, a category with offers [5, 7] where only 7 has been read adds "5" to the unread
	 * list and "5" and "7" to the check list.
	 */
	private void parseOffersCategoriesData(JSONObject response, boolean cache) {
		try {
			Utils.logE(response.toString());
			if (response.getInt("result") == 0) {
				if (!response.isNull("productoffercategories")) {
                    // Both id lists are emptied before refilling, so they reflect only the latest
                    // categories response and are left untouched when productoffercategories is
                    // null.
                    OffersData.mOffersToCheck.clear();
                    OffersData.mUnreadOffersIDs.clear();
					JSONArray products = response.getJSONArray("productoffercategories");
					for (int i = 0; i < products.length(); i++) {
						// A malformed category is logged and skipped, and the rest of the array is
						// still parsed. A missing offers array drops the whole category, together
						// with any ids already added for it.
						try {
							JSONObject tempProduct = products.getJSONObject(i);
                            OffersCategoryEntry entry = new OffersCategoryEntry();
                            entry.id = tempProduct.getInt("id");
                            entry.name = tempProduct.getString("offer_category_name");
                            entry.order = tempProduct.getInt("order");
                            JSONArray offers = tempProduct.getJSONArray("offers");
                            for (int j = 0; j < offers.length(); j++) {
                                int offer = offers.getInt(j);
                                // A DBManager is opened and closed again for each offer id to
                                // check its read state.
                                DBManager dbManager = new DBManager(this);
                                if (!dbManager.isOfferRead(String.valueOf(offer))){
                                    OffersData.mUnreadOffersIDs.add(String.valueOf(offer));
                                }
                                dbManager.close();
                                entry.offersIDs.add(offer);
                                OffersData.mOffersToCheck.add(String.valueOf(offer));
                            }
                            OffersData.mOffersCategoryEntries.add(entry);
						} catch (JSONException ex) {
							Utils.logE("Błąd "+ ex.getMessage()  );
							ex.printStackTrace();
						}
					}
                    // Only network responses are stored. The string stored is the whole response,
                    // so a later cached load rebuilds the same entries.
                    if (cache)
					    urlFetcher.addElement(currentProductCategoriesUrl, response.toString(), false);
				}
				// A null productoffercategories is a success with no server categories.
				handleOffersCategoriesDataDownloaded(OffersData.STATUS_OK);
			} else {
				Utils.logE("Błąd "+response.toString() );
				Utils.tosterLong(getString(R.string.blad_pobierania_danych), mContext);
				handleOffersCategoriesDataDownloaded(OffersData.STATUS_ERROR);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Utils.tosterLong(getString(R.string.blad_analizowania_danych), mContext);
			handleOffersCategoriesDataDownloaded(OffersData.STATUS_ERROR);
		}
	}

	/**
	 * Unlike the category loader, this one shows no progress indicator and does not clear previous
	 * offers before loading.
	 */
	public void loadProductOffersData() {
		PririvikVolleyAPI pririvikVolleyAPI = new PririvikVolleyAPI(mContext,
				getString(R.string.api_serviceurl_offers_list));

		currentProductOffersUrl = pririvikVolleyAPI.simpleUrl;

		// A cached response is parsed without being stored again.
		if (urlFetcher.containsKey(currentProductOffersUrl)) {
			getProductOffersSuccessFromFetchedString(urlFetcher.getValueForKey(currentProductOffersUrl));
			Utils.logE("Fetched");
		} else {
			if (Utils.isNetworkAvailable(mContext)) {
				MMJsonObjectRequest mmJsonObjectRequest = new MMJsonObjectRequest(Method.GET,
						pririvikVolleyAPI.url, null, getProductOffersSuccessListener(), getProductOffersErrorListener());
				queue.add(mmJsonObjectRequest);
			} else {
				showNoInternetConnectionDialog();
			}
		}
	}

	private void getProductOffersSuccessFromFetchedString(String response) {
		try {
			JSONObject json = new JSONObject(response);
			parseProductOffersData(json, false);
		} catch (JSONException e) {
			e.printStackTrace();
			Utils.tosterLong(getString(R.string.blad_analizowania_danych), mContext);
			handleProductOffersDataDownloaded(OffersData.STATUS_ERROR);
		}
	}

	private Response.Listener<JSONObject> getProductOffersSuccessListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				parseProductOffersData(response, true);
			}
		};
	}

	private Response.ErrorListener getProductOffersErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				Utils.tosterLong(getString(R.string.blad_pobierania_danych), mContext);
				handleProductOffersDataDownloaded(OffersData.STATUS_ERROR);
			}
		};
	}

	/**
	 * Each offer is mapped to a ProductOfferEntry with Gson and attached to its category entry. An
	 * offer that is unread according to mUnreadOffersIDs is also added to the static unread
	 * category.
	 */
	private void parseProductOffersData(JSONObject response, boolean cache) {
		try {
			if (response.getInt("result") == 0) {
				if (!response.isNull("productoffers")) {
                    // Looked up once before the loop. The unread category is the static entry
                    // added by addTwoStaticItems, so the category list must already be loaded.
                    OffersCategoryEntry unreadEntry = OffersData.getCategoryOfferEntryForId(String.valueOf(Config.OFFERS_CATEGORY_UNREAD_ID));

                    // cdn_base is read with getString, so a response without it fails as a whole
                    // with STATUS_ERROR even when productoffers is present.
                    String cdnBase = response.getString("cdn_base");
					JSONArray products = response.getJSONArray("productoffers");
					for (int i = 0; i < products.length(); i++) {
						try {
							JSONObject tempProduct = products.getJSONObject(i);
                            Gson gson = new Gson();
                            ProductOfferEntry offer = gson.fromJson(tempProduct.toString(), ProductOfferEntry.class);
                            // Ids are compared with the text "null" as well as Java null, so
                            // offers whose id or category id is given as that string are skipped.
                            if (offer.getId()!=null && !offer.getId().equals("null") &&
                                    offer.getProduct_offer_category_id()!=null && !offer.getProduct_offer_category_id().equals("null")) {
                                // Expired offers, judged by OffersData.isOfferStillValid on
                                // date_to, are skipped entirely and appear in no category.
                                if (OffersData.isOfferStillValid(offer.getDate_to())){
                                    if (offer.getImg_mobile()!=null && !offer.getImg_mobile().equals("null") && !offer.getImg_mobile().isEmpty()){
                                        // Relative image paths become absolute by plain
                                        // concatenation: a cdn_base of "cdn/" and img_mobile
                                        // "a.png" give "cdn/a.png". Empty or "null" paths are left
                                        // as they are.
                                        offer.setImg_mobile(cdnBase + offer.getImg_mobile());
                                    }
                                    OffersCategoryEntry categoryEntry = OffersData.getCategoryOfferEntryForId(offer.getProduct_offer_category_id());
                                    // An offer whose category id matches no loaded category is
                                    // dropped silently.
                                    if (categoryEntry != null){
                                        categoryEntry.offers.add(offer);
                                        if (OffersData.mUnreadOffersIDs.contains(offer.getId())){
                                            unreadEntry.offers.add(offer);
                                        }
                                    }
                                }
                            }
						} catch (JSONException ex) {
							Utils.logE("Błąd "+ ex.getMessage());
							ex.printStackTrace();
						}
					}
                    // Only network responses are cached. A response with a null productoffers
                    // array is neither cached nor parsed, yet still reported as STATUS_OK.
                    if (cache)
					    urlFetcher.addElement(currentProductOffersUrl, response.toString(), false);
				}
				handleProductOffersDataDownloaded(OffersData.STATUS_OK);
			} else {
				Utils.logE("Błąd "+response.toString()  );
				Utils.tosterLong(getString(R.string.blad_analizowania_danych), mContext);
				handleProductOffersDataDownloaded(OffersData.STATUS_ERROR);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Utils.tosterLong(getString(R.string.blad_analizowania_danych), mContext);
			handleProductOffersDataDownloaded(OffersData.STATUS_ERROR);
		}
	}

    /**
     * Fetches the personalised product list with a request that carries the user and password from
     * the API object, which is why it uses MMBasicAuthJsonObjectRequest rather than the plain
     * request.
     */
    public void loadPersonalisedOffersData() {
        final String TAG = "loadPersonalisedOffersData";
        Utils.logD("BaseOffersActivity " + TAG);

        PririvikVolleyAPI pririvikVolleyAPI = new PririvikVolleyAPI(this, getString(R.string.api_serviceurl_personalisedoffer));


        currentPersonalisedOffersUrl = pririvikVolleyAPI.simpleUrl;

        if (urlFetcher.containsKey(currentPersonalisedOffersUrl)) {
            getPersonalisedOffersFromFetchedString(urlFetcher.getValueForKey(currentPersonalisedOffersUrl));
            Utils.logE("Fetched");
        } else {
            if (Utils.isNetworkAvailable(this)) {
                // The list is cleared before the network request, so it stays empty until the
                // success listener fills it.
                OffersData.mPersonalisedOffers.clear();
                MMBasicAuthJsonObjectRequest mmJsonObjectRequest = new MMBasicAuthJsonObjectRequest(Method.GET,
                        pririvikVolleyAPI.url, null, getPersonalisedOffersSuccessListener(), getPersonalisedOffersErrorListener(), pririvikVolleyAPI.user, pririvikVolleyAPI.password, null);
                queue.add(mmJsonObjectRequest);
            } else {
                showNoInternetConnectionDialog();
            }
        }
    }

    /**
     * When a cached response exists but mPersonalisedOffers already holds items, the list is
     * reported as ready without reparsing. The JSON is parsed only when the list is empty.
     */
    private void getPersonalisedOffersFromFetchedString(String response) {
        try {
            if (OffersData.mPersonalisedOffers.size() > 0){
                handlePersonalisedOffersDataDownloaded(OffersData.STATUS_OK);
            } else {
                JSONObject json = new JSONObject(response);
                parsePersonalisedOffersData(json, false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Utils.tosterLong(getString(R.string.blad_analizowania_danych), mContext);
            handlePersonalisedOffersDataDownloaded(OffersData.STATUS_ERROR);
        }
    }

    private Response.Listener<JSONObject> getPersonalisedOffersSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                parsePersonalisedOffersData(response, true);
            }
        };
    }

    private Response.ErrorListener getPersonalisedOffersErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Utils.tosterLong(getString(R.string.blad_pobierania_danych), mContext);
                handlePersonalisedOffersDataDownloaded(OffersData.STATUS_ERROR);
            }
        };
    }

    /**
     * Builds a ProductListEntry for each product, with the image path made absolute and the promo
     * price zeroed when the promotion has ended. The list is cleared only on a successful result,
     * so an error response leaves earlier items in place.
     */
    private void parsePersonalisedOffersData(JSONObject response, boolean cache) {
        try {
            int result = response.getInt("result");
            if (result == 0) {
                OffersData.mPersonalisedOffers.clear();
                if (!response.isNull("products")) {
                    String cdnBase = response.getString("cdn_base");
                    JSONArray products = response.getJSONArray("products");

                    for (int i = 0; i < products.length(); i++) {
                        try {
                            JSONObject tempProduct = products.getJSONObject(i);
                            // img2x2 is required: a product without it throws, and the catch below
                            // skips only that product.
                            String img = tempProduct.getString("img2x2");

                            // An empty image path stays empty instead of becoming cdn_base alone,
                            // which would point at the CDN root.
                            if (img!=null && img.length()>0){
                                img = cdnBase + img;
                            } else {
                                img = "";
                            }
                            // date_to must match this pattern, for example "yyyy-MM-dd HH:mm:ss"
                            // with a space between date and time. A value that fails to parse is
                            // ignored, so the promo price is kept.
                            SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            // optDouble yields NaN for a missing price, which String.valueOf turns
                            // into "NaN". A null or missing promo price becomes 0.0, no promotion.
                            double price = tempProduct.optDouble("price");
                            double pricePromo = tempProduct.optDouble("price_promo", 0.0);
                            Date now = new Date();
                            // An expired promotion has no promo price
                            if (!tempProduct.isNull("date_to")){
                                String dateToString = tempProduct.getString("date_to");
                                try {
                                    Date dateTo = s.parse(dateToString);
                                    // The comparison is against the device clock at parse time, so
                                    // a product parsed just before its date_to keeps its promo
                                    // price until the list is parsed again.
                                    if (now.after(dateTo)){
                                        pricePromo = 0.0;
                                    }
                                } catch (ParseException e) {
                                }
                            }

                            // A null or empty promo text both end up as "", so the list entry
                            // never holds null.
                            String promoText = "";
                            if (!tempProduct.isNull("product_promo_text") && !tempProduct.getString("product_promo_text").isEmpty()){
                                promoText = tempProduct.getString("product_promo_text");
                            }

                            // id, product_name and product_amount are required. Prices are passed
                            // as strings, so a price of 12.5 becomes "12.5" and a missing promo
                            // price becomes "0.0".
                            OffersData.mPersonalisedOffers.add(new ProductListEntry(tempProduct.getInt("id"), tempProduct.getString("product_name"),
                                    String.valueOf(price), tempProduct.getString("product_amount"), img, String.valueOf(pricePromo), promoText));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Only responses from the network are cached. A response with null products is
                    // reported as success with an empty list and is not cached.
                    if (cache)
                        urlFetcher.addElement(currentPersonalisedOffersUrl, response.toString(), false);
                }
                handlePersonalisedOffersDataDownloaded(OffersData.STATUS_OK);
            } else {
                // A non-zero result shows a toast and reports a failure, like the other two loaders.
                Utils.tosterLong(getString(R.string.blad_pobierania_danych), this);
                handlePersonalisedOffersDataDownloaded(OffersData.STATUS_ERROR);
                return;
            }
        } catch (JSONException exception) {
            exception.printStackTrace();
            Utils.tosterLong(getString(R.string.blad_analizowania_danych), mContext);
            handlePersonalisedOffersDataDownloaded(OffersData.STATUS_ERROR);
        }
    }

    /**
     * Empty hook called once per product offers load with STATUS_OK or STATUS_ERROR. Subclasses
     * override it to update their views.
     */
    public void handleProductOffersDataDownloaded (int status){}
    /**
     * Empty hook for the category load. Overrides are where the progress indicator shown by
     * loadProductOffersCategoryData gets hidden.
     */
    public void handleOffersCategoriesDataDownloaded (int status){}
    /**
     * Empty hook for the personalised offers load, called with the outcome whether the data came
     * from the cache or the network.
     */
    public void handlePersonalisedOffersDataDownloaded (int status){}

}
