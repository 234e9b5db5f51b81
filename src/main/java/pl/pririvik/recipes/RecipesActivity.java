/*
 * Shows a paged list of recipes from a JSON web API, with a slide-in filter panel (dish type, main
 * ingredient, cuisine or name search) and a favourites-only mode. On the first resume,
 * getRecipesFilters fetches the three filter lists. Once they are parsed, handleFiltersDownloaded
 * starts the first list load, either directly or through loadUserData. loadPage turns the shared
 * filter state (filterBy, filterWith, filterName, mShouldLoadFavourites) and the current list
 * length into a query URL. It answers that URL from the urlFetcher cache when stored, otherwise it
 * queues a Volley request whose response parseRecipesData appends to mEntries and caches.
 * EndlessScrollListener calls loadPage again for each further page as the user nears the end of
 * the list.
 */
package pl.pririvik.recipes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.pririvik.AppPririvik;
import pl.pririvik.R;
import pl.pririvik.api.PririvikVolleyAPI;
import pl.pririvik.base.BaseRawActivity;
import pl.pririvik.dialog.CustomAlertDialog;
import pl.pririvik.model.RecipesEntry;
import pl.pririvik.model.RecipesFiltersEntry;
import pl.pririvik.model.User;
import pl.mm.MMBasicAuthJsonObjectRequest;
import pl.mm.MMJsonObjectRequest;
import pl.mm.MMOAuth;
import pl.mm.Utils;

public class RecipesActivity extends BaseRawActivity {

	/**
	 * Page size sent as page_size. It is also used to derive the page number in loadPage, and to
	 * decide in EndlessScrollListener and handleFiltersDownloaded whether a full page is present.
	 */
	private static final int RESULTS_PAGE_SIZE = 20;

	private EndlessScrollListener scrollListener;

	private final int mNbOfItemsPerPage = RESULTS_PAGE_SIZE;
	/**
	 * Number of pages the server reports for the current query; EndlessScrollListener stops
	 * requesting pages once its page count reaches it. It starts at 1 and is forced back to 1 for
	 * favourites.
	 */
	private int maxPages;

	/**
	 * URL of the most recent page request, built by loadPage. parseRecipesData stores the network
	 * response under this key, so it has to match the request whose answer is being parsed.
	 */
	private String currentRecipesUrl;
	private String currentRecipeFiltersUrl;
	/**
	 * mShouldLoadFavourites selects the favourites endpoint and suppresses all filter clauses.
	 * mShouldLoadRecipes stays true until the filter lists have been parsed, so onResume refetches
	 * them only until that succeeds.
	 */
	private boolean mShouldLoadFavourites;
	private boolean mShouldLoadRecipes;

	/**
	 * mAdapter is backed by mEntries, so every change to that list is followed by
	 * notifyDataSetChanged. mFiltersAdapter is replaced by updateFiltersView each time the filter
	 * level changes.
	 */
	private RecipesArrayAdapter mAdapter;
	private RecipesFiltersArrayAdapter mFiltersAdapter;

	private TextView tvWyniki;
	private ImageButton btnShowFav;
	private ImageButton btnHideFav;
	private ImageButton btnRecipesFiltersBack;
	private ImageButton btnDelete;
	private ImageButton btnFilterDelete;
	private ListView lvRecipesFiltersListView;
	private TextView tvRecipesFiltersTitle;
	private LinearLayout llFilters;
	private LinearLayout llSearchBar;
	private LinearLayout llFilterBar;
	private LinearLayout llShowAll;
	private EditText searchEditTextList;
	private EditText filterEditTextList;

	/**
	 * Levels of the filter panel. FILTER_TYPE to FILTER_NAME are also the ids of the four
	 * top-level filter entries and the values of filterBy that loadPage switches on.
	 */
	private final int FILTER_HOME = 0;
	private final int FILTER_TYPE = 1;
	private final int FILTER_INGREDIENT = 2;
	private final int FILTER_CUISINE = 3;
	private final int FILTER_NAME = 4;

	private final int FILTER_TYPE_ID = 1;
	private final int FILTER_INGREDIENT_ID = 2;
	private final int FILTER_CUISINE_ID = 3;
	private final int FILTER_NAME_ID = 4;

	/**
	 * 0, equal to FILTER_HOME, means no category filter. Otherwise it holds the server id of the
	 * chosen type, ingredient or cuisine, sent as the value of the parameter picked by filterBy.
	 */
	private int filterWith = 0; // id filtra
	/**
	 * Chooses which query parameter loadPage adds; 0, as set by resetRecipes, matches no case, so
	 * no filter clause is sent.
	 */
	private int filterBy;
	private String filterName = "";

	/**
	 * Backs mAdapter and doubles as the Volley tag of every page request, which lets loadPage
	 * cancel those requests on reset.
	 */
	private ArrayList<RecipesEntry> mEntries = new ArrayList<RecipesEntry>();
	private ArrayList<RecipesFiltersEntry> mFiltersEntries = new ArrayList<RecipesFiltersEntry>();
	/**
	 * Filled from the filters response by parseRecipeFiltersData; each list is cleared before its
	 * refill, so a repeated parse replaces rather than appends.
	 */
	private ArrayList<RecipesFiltersEntry> mFiltersCuisineEntries = new ArrayList<RecipesFiltersEntry>();
	private ArrayList<RecipesFiltersEntry> mFiltersIngredientEntries = new ArrayList<RecipesFiltersEntry>();
	private ArrayList<RecipesFiltersEntry> mFiltersTypeEntries = new ArrayList<RecipesFiltersEntry>();

	/**
	 * Set once a category or name filter has been applied; goBackFilters uses it to show the "show
	 * all" row, whose handler resetRecipes clears it.
	 */
	private boolean mIsListFiltered = false;

	/**
	 * Decides how handleFilters reads its argument: at FILTER_HOME it is a top-level filter kind,
	 * elsewhere a server id within the shown category.
	 */
	private int mCurrentFilterView = FILTER_HOME;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recipes);

		ListView listView = (ListView) findViewById(R.id.lvList);
		mShouldLoadFavourites = false;
		mShouldLoadRecipes = true;
		// With filterWith still 0, this default adds no clause until a category is picked.
		filterBy = FILTER_TYPE;

		// Only one page is allowed before the first response reports the real page count.
		maxPages = 1;

		tvWyniki = (TextView) findViewById(R.id.tvWyniki);
		btnShowFav = (ImageButton) findViewById(R.id.showFavbtn);
		btnHideFav = (ImageButton) findViewById(R.id.hideFavbtn);
		btnRecipesFiltersBack = (ImageButton) findViewById(R.id.btnRecipesFiltersBack);
		llFilters = (LinearLayout) findViewById(R.id.llFilters);
		llShowAll = (LinearLayout) findViewById(R.id.llShowAll);
		llSearchBar = (LinearLayout) findViewById(R.id.llSearchBar);
		llFilterBar = (LinearLayout) findViewById(R.id.llFilterBar);
		lvRecipesFiltersListView = (ListView) findViewById(R.id.lvRecipesFiltersListView);
		tvRecipesFiltersTitle = (TextView) findViewById(R.id.tvRecipesFiltersTitle);
		searchEditTextList = (EditText) findViewById(R.id.searchEditTextList);
		searchEditTextList.setRawInputType(InputType.TYPE_CLASS_TEXT);
		searchEditTextList.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		// The listener field is set by its initializer when the activity object is constructed, so
		// it is already non-null here.
		searchEditTextList.setOnEditorActionListener(enterSearchInputListener);
		
		filterEditTextList = (EditText) findViewById(R.id.filterEditTextList);
		filterEditTextList.setRawInputType(InputType.TYPE_CLASS_TEXT);
		filterEditTextList.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		
		btnDelete = (ImageButton) findViewById(R.id.btnDelete);
		btnFilterDelete = (ImageButton) findViewById(R.id.btnFilterDelete);

		// Empties the stored name before reloading, so the reload done by hideFavourites inside
		// getRecipesForName already runs with the name cleared. The empty term then only produces
		// the hint toast.
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchEditTextList.setText("");
				setFilterName("");
				getRecipesForName(null);
			}
		});
		btnDelete.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Shows the clear button again when it gains focus while the field still holds
				// text; hiding it is left to SearchTextTextChangeListener.
				if (hasFocus && !searchEditTextList.getText().toString().isEmpty()) {
					btnDelete.setVisibility(View.VISIBLE);
				}
			}
		});

		btnFilterDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				filterEditTextList.setText("");
			}
		});
		btnFilterDelete.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus && !filterEditTextList.getText().toString().isEmpty()) {
					btnFilterDelete.setVisibility(View.VISIBLE);
				}
			}
		});
		// Both watchers keep their clear button visible only while the field has text; the filter
		// watcher also narrows the shown filter list.
		searchEditTextList.addTextChangedListener(new SearchTextTextChangeListener(this));
		filterEditTextList.addTextChangedListener(new FilterTextTextChangeListener(this));

		ImageLoader imageLoader = ImageLoader.getInstance();

		mAdapter = new RecipesArrayAdapter(this, 0, mEntries, imageLoader);
		listView.setAdapter(mAdapter);
		// Created once; loadPage resets it whenever the list is rebuilt from page 1.
		scrollListener = new EndlessScrollListener();
		listView.setOnScrollListener((scrollListener));

		// Top-level entries carry the FILTER_* kinds as ids, which handleFilters switches on while
		// mCurrentFilterView is FILTER_HOME.
		RecipesFiltersEntry recipesFiltersEntry = new RecipesFiltersEntry(FILTER_TYPE, getString(R.string.recipes_filter_type));
		mFiltersEntries.add(recipesFiltersEntry);
		recipesFiltersEntry = new RecipesFiltersEntry(FILTER_INGREDIENT, getString(R.string.recipes_filter_ingredient));
		mFiltersEntries.add(recipesFiltersEntry);
		recipesFiltersEntry = new RecipesFiltersEntry(FILTER_CUISINE, getString(R.string.recipes_filter_cuisine));
		mFiltersEntries.add(recipesFiltersEntry);
		recipesFiltersEntry = new RecipesFiltersEntry(FILTER_NAME, getString(R.string.recipes_filter_name_ingredient));
		mFiltersEntries.add(recipesFiltersEntry);

		lvRecipesFiltersListView.setTextFilterEnabled(true);
		mFiltersAdapter = new RecipesFiltersArrayAdapter(this, 0, mFiltersEntries, true);
		lvRecipesFiltersListView.setAdapter(mFiltersAdapter);
		tvRecipesFiltersTitle.setText(getString(R.string.recipes_filter_title_search_with));
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Sends a screen-view hit to the application's default analytics tracker on every start,
		// so each return to this screen is counted again.
		Tracker t = ((AppPririvik) this.getApplication()).getDefaultTracker();
		t.setScreenName(getString(R.string.pl_pririvik_recipes_list));
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Filters are fetched only until they have been parsed once; a failed fetch leaves the
		// flag set, so the next resume tries again.
		if (mShouldLoadRecipes) {
			getRecipesFilters();
		}
	}

	/**
	 * Pokazuje filtry przepisów
	 * 
	 * @param view
	 */
	public void showFilters(View view) {
		llFilters.setVisibility(View.VISIBLE);
	}

	/**
	 * Chowa filtry przepisów
	 * 
	 * @param view
	 */
	public void closeFilters(View view) {
		llFilters.setVisibility(View.GONE);
	}

	/**
	 * Never returns null, so callers can call isEmpty and trim on the result directly.
	 */
	private String getFilterName() {
		return filterName == null ? "" : filterName;
	}

	private void setFilterName(String filterName) {
		this.filterName = filterName;
	}

	public void showFavourites(View view) {
		// Favourites need a logged-in user; otherwise a dialog is shown and the current list is
		// left as it is.
		if (!MMOAuth.isConnected(mContext)) {
			new CustomAlertDialog().show(getSupportFragmentManager(), "Dialog");
			return;
		}

		// The filter button is disabled in favourites mode because loadPage adds no filter clauses
		// for favourites; hideFavourites enables it again.
		findViewById(R.id.btn_show_filters).setEnabled(false);
		findViewById(R.id.btn_show_filters).setAlpha(0.5f);

		Utils.logD("Click showFavourites");
		// Cancels requests tagged with this activity before the mode switches; the reset load
		// below separately cancels page requests through their mEntries tag.
		queue.cancelAll(this);

		mShouldLoadFavourites = true;
		tvWyniki.setText("");
		tvWyniki.setVisibility(View.GONE);
		btnShowFav.setVisibility(View.GONE);
		btnHideFav.setVisibility(View.VISIBLE);
		// reset true clears the list and restarts paging, since favourites come from a different
		// endpoint than the filtered list.
		loadPage(true, mShouldLoadFavourites);
	}

	/**
	 * Returns to the normal list with the current filters reapplied. getRecipesForName calls it
	 * too, so a name search always leaves favourites mode.
	 */
	public void hideFavourites(View view) {
		findViewById(R.id.btn_show_filters).setEnabled(true);
		findViewById(R.id.btn_show_filters).setAlpha(1.0f);
		Utils.logD("Click hideFavourites");
		queue.cancelAll(this);
		mShouldLoadFavourites = false;
		tvWyniki.setText("");
		tvWyniki.setVisibility(View.GONE);
		btnShowFav.setVisibility(View.VISIBLE);
		btnHideFav.setVisibility(View.GONE);
		loadPage(true, mShouldLoadFavourites);

	}

	/**
	 * Pobiera przepisy na podstawie nazwy z listy filtrów
	 * 
	 * @param view
	 */
	public void getRecipesForName(View view) {
		// When a term is present, the reset load further down cancels the request this call
		// queued, through the shared mEntries tag.
		hideFavourites(null);
		Utils.hideSoftKeyboard((Activity) mContext);
		String term = searchEditTextList.getText().toString().trim();
		// An empty term clears the stored name and only shows a hint; the list stays as
		// hideFavourites loaded it.
		if (term.length() == 0) {
			setFilterName("");
			Utils.tosterLong(getString(R.string.wpisz_nazwe), this);
		} else {
			// A name search makes the name the active parameter, while filterWith keeps its
			// earlier value.
			filterBy = FILTER_NAME;
			setFilterName(term);
			mIsListFiltered = true;
			llFilters.setVisibility(View.GONE);
			loadPage(true, mShouldLoadFavourites);
		}

	}

	/**
	 * Ładuje stronę listy przepisów (z pamięci podręcznej lub z API)
	 * 
	 * @param reset
	 * @param onlyFavourites
	 */
	private void loadPage(boolean reset, boolean onlyFavourites) {
		Utils.hideSoftKeyboard(this);
		tvWyniki.setVisibility(View.GONE);
		Utils.logE("---------LOAD PAGE");
		// A reset starts again from page 1: the list is emptied, the scroll listener's count
		// restarts and the adapter is told before anything new arrives.
		if (reset) {
			// A page still under way belongs to the list dropped here, so its answer must not reach
			// the new list nor be cached under the new URL.
			queue.cancelAll(mEntries);
			mEntries.clear();
			scrollListener.reset();
			mAdapter.notifyDataSetChanged();
		}

		// Page number is one more than the number of full pages held, by integer division: 0
		// entries give (0+20)/20 = 1, and 40 entries give 60/20 = 3.
		int page = ((mEntries.size() + RESULTS_PAGE_SIZE) / RESULTS_PAGE_SIZE);
		String filterForAdd = "page=" + page + "&page_size=" + RESULTS_PAGE_SIZE + "&locale=pl";

		// Filters apply only outside favourites, and only when a category id or a name is set.
		// Example: filterBy FILTER_CUISINE with filterWith 7 on an empty list gives
		// "page=1&page_size=20&locale=pl&filter[cuisine]=7".
		if (!onlyFavourites && (filterWith != FILTER_HOME || (getFilterName() != null && !getFilterName().isEmpty()))) {
			switch (filterBy) {
			case FILTER_TYPE:
				filterForAdd += "&filter[type]=" + filterWith;
				break;
			case FILTER_INGREDIENT:
				filterForAdd += "&filter[main_ingredient]=" + filterWith;
				break;
			case FILTER_CUISINE:
				filterForAdd += "&filter[cuisine]=" + filterWith;
				break;
			case FILTER_NAME:
				// The name is trimmed and percent-encoded with Uri.encode, so spaces and non-ASCII
				// letters survive in the query string.
				String name_filter = "&filter[name]=" + Uri.encode(this.getFilterName().trim());
				filterForAdd += name_filter;
				break;
			default:
				break;
			}
		}

		PririvikVolleyAPI api = null;

		if (!onlyFavourites) {
			api = new PririvikVolleyAPI(mContext, getString(R.string.api_serviceurl_recipe_list));
		} else {
			api = new PririvikVolleyAPI(mContext, getString(R.string.api_serviceurl_recipe_favourite));
		}

		currentRecipesUrl = String.format("%s?%s", api.simpleUrl, filterForAdd);
		boolean shouldLoadPage = false;
		// A URL already in urlFetcher is answered synchronously from the stored response string,
		// with no network request.
		if (urlFetcher.containsKey(currentRecipesUrl)) {
			getRecipesSuccessFromFetchedString(urlFetcher.getValueForKey(currentRecipesUrl));
			Utils.logE("Fetched");
			return;
		}

		if (Utils.isNetworkAvailable(mContext)) {

			// Favourites requested while logged out show the login dialog instead of sending a
			// request.
			if (onlyFavourites && !MMOAuth.isConnected(mContext)) {
				showLoginDialog();
			} else {
				shouldLoadPage = true;
			}

			if (shouldLoadPage) {
				// Sent with the API's basic-auth user and password; both the success path and the
				// error path end by hiding the progress indicator.
				MMBasicAuthJsonObjectRequest request = new MMBasicAuthJsonObjectRequest(Request.Method.GET, currentRecipesUrl, null,
						getRecipesSuccessListener(), getRecipesErrorListener(), api.user, api.password, null);
				// Tagging with mEntries ties the request to the current list, so a later reset can
				// cancel it.
				request.setTag(mEntries);

				toggleProgressVisibility(true);
				queue.add(request);
			}

		} else {
			showNoInternetConnectionDialog();
		}
	}

	private void getRecipesSuccessFromFetchedString(String response) {
		try {
			JSONObject responseJson = new JSONObject(response);
			// false: the string came from the cache, so it is not stored again.
			parseRecipesData(responseJson, false);
		} catch (JSONException e) {

			toggleProgressVisibility(false);
			e.printStackTrace();
		}
	}

	/**
	 * A fresh listener per request; it parses the network response and asks for it to be cached.
	 */
	private Response.Listener<JSONObject> getRecipesSuccessListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				parseRecipesData(response, true);
			}
		};
	}

	private Response.ErrorListener getRecipesErrorListener() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				// A failed request only hides the progress indicator and logs. The scroll listener
				// stays in its loading state, so no further page is requested until the list grows
				// or is reset.
				toggleProgressVisibility(false);
				error.printStackTrace();
			}
		};
	}

	private void parseRecipesData(JSONObject response, boolean shouldCacheThisResponse) {
		JSONArray recipes;
		try {
			// A result of 0 marks success; any other value leaves the list untouched and only
			// hides the progress indicator.
			if (response.getInt("result") == 0) {
				
				if (!response.isNull("pages")) {
					maxPages = response.getInt("pages");
				}
				
				// Favourites are treated as a single page, so scroll paging stops for them
				// regardless of the reported count.
				if (mShouldLoadFavourites) {
					maxPages = 1;
				}
				if (!response.isNull("recipes")) {
					// The result-count text is shown only for name searches, and only when the
					// response includes the total in "items".
					if (!this.getFilterName().isEmpty() && filterBy == FILTER_NAME && !response.isNull("items")) {
						int quantity = response.getInt("items");
						Resources res = mContext.getResources();
						String listOfRecipes= res.getQuantityString(R.plurals.iloscPrzepisow, quantity, quantity);
						tvWyniki.setText(listOfRecipes + " \"" + this.getFilterName() + "\".");
						tvWyniki.setVisibility(View.VISIBLE);
						
					}
					
					// Image URLs join the response's cdn_base prefix to an image filename. Only
					// the first non-null image is used, and a recipe without images gets an empty
					// URL.
					String cdnBase = response.getString("cdn_base");
					recipes = response.getJSONArray("recipes");
					for (int i = 0; i < recipes.length(); i++) {
						try {
							JSONObject recipesObject = recipes.getJSONObject(i);
							JSONArray images = recipesObject.getJSONArray("images");
							String urlImage = "";
							for (int j = 0; j < images.length(); j++) {
								JSONObject image = images.getJSONObject(j);
								if (image != null) {
									urlImage = cdnBase + image.getString("filename");
									break; // need only first url
								}
							}

							// A recipe missing any of these fields throws inside the inner try, so
							// only that recipe is skipped and the rest of the page still loads.
							RecipesEntry entry = new RecipesEntry(recipesObject.getString("recipe_name"), recipesObject.getString("description"),
									recipesObject.getString("price"), recipesObject.getInt("id"), recipesObject.getInt("prepare_time"),
									recipesObject.getInt("portions"), recipesObject.getInt("calories"), urlImage);

							// Skips recipes already listed, as judged by RecipesEntry equality,
							// for example when the same page arrives twice.
							if (!mEntries.contains(entry)) {
								mEntries.add(entry);
							}
							// Marks the entry as favourite when its id is in the user's favourites
							// collection.
							if (User.favouriteRecipes.size() > 0) {
								if (User.favouriteRecipes.contains(entry.getId())) {
									entry.setFavourite();
								}
							}
						} catch (JSONException e) {
							Utils.logE("Błąd " + e.getMessage());
							e.printStackTrace();
						}
					}
					// An empty list after parsing means the query matched nothing, so the "not
					// found" text is shown.
					if (mEntries.size() == 0) {
						tvWyniki.setVisibility(View.VISIBLE);
						tvWyniki.setText(getString(R.string.recipes_not_found));
					}

					// Only network responses are cached, keyed by the URL of the latest request.
					if (shouldCacheThisResponse) {
						urlFetcher.addElement(currentRecipesUrl, response.toString(), false);
					}
					// Reached only when the response had a recipes array; otherwise the adapter is
					// not notified.
					mAdapter.notifyDataSetChanged();
				}
			}
			toggleProgressVisibility(false);
		} catch (JSONException e) {
			toggleProgressVisibility(false);
			e.printStackTrace();
		}
	}

	@Override
	public void handleParsedUserData() {
		super.handleParsedUserData();
		loadPage(true, mShouldLoadFavourites);
	}

	/**
	 * Pozwala rozróznić po kliknięciu w element na liscie typu filtra do którego przekierować.
	 * 
	 * @param filterId
	 */
	public void handleFilters(int filterId) {

		// At the top level a click picks a category, so the panel drills into its list and the
		// "show all" row is hidden. At a lower level a click picks a value: filterBy follows the
		// shown category, filterWith takes the server id, the panel closes and the list reloads
		// from page 1 without favourites.
		if (mCurrentFilterView == FILTER_HOME) {
			llShowAll.setVisibility(View.GONE);
			switch (filterId) {
			case FILTER_TYPE:
				showTypeFilters();
				break;
			case FILTER_INGREDIENT:
				showIngredientFilters();
				break;
			case FILTER_CUISINE:
				showCuisineFilters();
				break;
			case FILTER_NAME:
				showNameFilters();
				break;
			default:
				break;
			}
		} else {
			mIsListFiltered = true;

			if (mCurrentFilterView == FILTER_TYPE) {
				filterBy = FILTER_TYPE;
			} else if (mCurrentFilterView == FILTER_INGREDIENT) {
				filterBy = FILTER_INGREDIENT;
			} else if (mCurrentFilterView == FILTER_CUISINE) {
				filterBy = FILTER_CUISINE;
			}
			filterWith = filterId;

			llFilters.setVisibility(View.GONE);
			loadPage(true, false);
		}
	}

	public void handleRedirection(int id) {
		// Opens the recipe screen with the recipe id under "com_param_recipeid", using a
		// right-to-left slide.
		Intent i = new Intent(this, RecipeActivity.class);
		i.putExtra("com_param_recipeid", id);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	/**
	 * Metoda przywraca listę filtrów przepisów do stanu domyślnego.
	 * 
	 * @param view
	 */
	public void goBackFilters(View view) {
		// Returns the panel to the four top-level entries; the "show all" row reappears only while
		// a filter is active.
		mCurrentFilterView = FILTER_HOME;
		btnRecipesFiltersBack.setVisibility(View.INVISIBLE);
		tvRecipesFiltersTitle.setText(getString(R.string.recipes_filter_title_search_with));
		llSearchBar.setVisibility(View.GONE);
		llFilterBar.setVisibility(View.GONE);
		lvRecipesFiltersListView.setVisibility(View.VISIBLE);
		updateFiltersView(mFiltersEntries);
		if (mIsListFiltered) {
			llShowAll.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Pokazuje liste filtrów typu
	 */
	private void showTypeFilters() {
		mCurrentFilterView = FILTER_TYPE;
		btnRecipesFiltersBack.setVisibility(View.VISIBLE);
		tvRecipesFiltersTitle.setText(getString(R.string.recipes_filter_title_type));
		llSearchBar.setVisibility(View.GONE);
		llFilterBar.setVisibility(View.GONE);
		lvRecipesFiltersListView.setVisibility(View.VISIBLE);

		updateFiltersView(mFiltersTypeEntries);
	}

	/**
	 * Pokazuje liste filtrów składników
	 */
	private void showIngredientFilters() {
		mCurrentFilterView = FILTER_INGREDIENT;
		btnRecipesFiltersBack.setVisibility(View.VISIBLE);
		tvRecipesFiltersTitle.setText(getString(R.string.recipes_filter_title_ingredient));
		llSearchBar.setVisibility(View.GONE);
		// Only the ingredient level shows the text filter bar, whose watcher narrows this list as
		// the user types.
		llFilterBar.setVisibility(View.VISIBLE);
		lvRecipesFiltersListView.setVisibility(View.VISIBLE);

		updateFiltersView(mFiltersIngredientEntries);
	}

	/**
	 * Pokazuje liste filtrów kuchni
	 */
	private void showCuisineFilters() {
		mCurrentFilterView = FILTER_CUISINE;
		btnRecipesFiltersBack.setVisibility(View.VISIBLE);
		tvRecipesFiltersTitle.setText(getString(R.string.recipes_filter_title_cuisine));
		llSearchBar.setVisibility(View.GONE);
		llFilterBar.setVisibility(View.GONE);
		lvRecipesFiltersListView.setVisibility(View.VISIBLE);

		updateFiltersView(mFiltersCuisineEntries);
	}

	/**
	 * Pokazuje liste filtrów nazwy
	 */
	private void showNameFilters() {
		mCurrentFilterView = FILTER_NAME;
		btnRecipesFiltersBack.setVisibility(View.VISIBLE);
		tvRecipesFiltersTitle.setText(getString(R.string.recipes_filter_title_name_ingredient));
		// The name level replaces the list with the search bar; the list view is hidden, so the
		// entries passed below are not shown.
		llSearchBar.setVisibility(View.VISIBLE);
		llFilterBar.setVisibility(View.GONE);
		lvRecipesFiltersListView.setVisibility(View.GONE);

		updateFiltersView(mFiltersCuisineEntries);
	}

	/**
	 * Update listy filtrów przepisów
	 */
	private void updateFiltersView(final ArrayList<RecipesFiltersEntry> entriesForFilterView) {
		// A new adapter is built for each level and stored in mFiltersAdapter, which
		// FilterTextTextChangeListener filters, so typing narrows the list currently shown.
		mFiltersAdapter = new RecipesFiltersArrayAdapter(this, 0, entriesForFilterView, false);
		lvRecipesFiltersListView.setAdapter(mFiltersAdapter);
		mFiltersAdapter.notifyDataSetChanged();
	}

	/**
	 * Resetuje filtr i inicjalizuje ponowne ładowanie
	 * 
	 * @param view
	 */
	public void resetRecipes(View view) {

		// Clears every filter input and loads page 1 of the full list. filterBy 0 matches no case
		// in loadPage, so a leftover filterName adds no name clause.
		mIsListFiltered = false;
		llShowAll.setVisibility(View.GONE);
		llFilters.setVisibility(View.GONE);
		filterWith = 0;
		filterBy = 0;
		searchEditTextList.setText("");
		filterEditTextList.setText("");
		loadPage(true, false);
	}

	/**
	 * Pobiera dostępne filtry dla przepisów
	 */
	private void getRecipesFilters() {
		Utils.logE("---------getRecipesFilters");
		PririvikVolleyAPI api = new PririvikVolleyAPI(mContext, getString(R.string.api_serviceurl_recipe_filters));
		// The filters response is cached under simpleUrl, while the request itself goes to
		// api.url.
		currentRecipeFiltersUrl = api.simpleUrl;
		// A cached filters response is parsed at once and leads straight into
		// handleFiltersDownloaded, without a network request.
		if (urlFetcher.containsKey(currentRecipeFiltersUrl)) {
			getRecipeFiltersSuccessFromFetchedString(urlFetcher.getValueForKey(currentRecipeFiltersUrl));
			Utils.logE("Fetched");
			return;
		}

		if (Utils.isNetworkAvailable(mContext)) {

			// Unlike page requests, this one carries no tag and no basic-auth credentials, so
			// loadPage resets do not cancel it.
			MMJsonObjectRequest request = new MMJsonObjectRequest(Request.Method.GET, api.url, null, getRecipeFiltersSuccessListener(),
					getRecipeFiltersErrorListener());

			toggleProgressVisibility(true);
			queue.add(request);

		} else {
			showNoInternetConnectionDialog();
		}

	}

	private void getRecipeFiltersSuccessFromFetchedString(String response) {
		try {
			JSONObject responseJson = new JSONObject(response);
			parseRecipeFiltersData(responseJson, false);
		} catch (JSONException e) {
			toggleProgressVisibility(false);
			e.printStackTrace();
		}
	}

	private Response.Listener<JSONObject> getRecipeFiltersSuccessListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				parseRecipeFiltersData(response, true);
			}
		};
	}

	private Response.ErrorListener getRecipeFiltersErrorListener() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				toggleProgressVisibility(false);
				error.printStackTrace();
			}
		};
	}

	/**
	 * Parse'uje dostępne filtry do obiektów
	 * 
	 * @param response
	 * @param shouldCacheThisResponse
	 */
	private void parseRecipeFiltersData(JSONObject response, boolean shouldCacheThisResponse) {

		try {
			JSONArray filters;
			// The "type", "main_ingredient" and "cuisine" arrays are each required. A missing one
			// throws and ends parsing with an error toast, and lists parsed before it keep their
			// new contents. Items lacking either a name or an id are skipped.
			if (response.getInt("result") == 0) {

				JSONObject filtersJsonResponse = response.getJSONObject("filters");

				filters = filtersJsonResponse.getJSONArray("type");
				mFiltersTypeEntries.clear();
				for (int i = 0; i < filters.length(); i++) {
					JSONObject filtersObject = filters.getJSONObject(i);
					if (filtersObject.has("type_name") && filtersObject.has("id")) {
						RecipesFiltersEntry recipesFiltersEntry = new RecipesFiltersEntry(filtersObject.getInt("id"), filtersObject
								.getString("type_name"));

						mFiltersTypeEntries.add(recipesFiltersEntry);
					}
				}

				filters = filtersJsonResponse.getJSONArray("main_ingredient");
				mFiltersIngredientEntries.clear();
				for (int i = 0; i < filters.length(); i++) {
					JSONObject filtersObject = filters.getJSONObject(i);
					if (filtersObject.has("main_ingredient_name") && filtersObject.has("id")) {
						RecipesFiltersEntry recipesIngredientFiltersEntry = new RecipesFiltersEntry(filtersObject.getInt("id"), filtersObject
								.getString("main_ingredient_name"));

						mFiltersIngredientEntries.add(recipesIngredientFiltersEntry);
					}
				}

				filters = filtersJsonResponse.getJSONArray("cuisine");
				mFiltersCuisineEntries.clear();
				for (int i = 0; i < filters.length(); i++) {
					JSONObject filtersObject = filters.getJSONObject(i);
					if (filtersObject.has("cuisine_name") && filtersObject.has("id")) {
						RecipesFiltersEntry recipesCuisineFiltersEntry = new RecipesFiltersEntry(filtersObject.getInt("id"), filtersObject
								.getString("cuisine_name"));

						mFiltersCuisineEntries.add(recipesCuisineFiltersEntry);
					}
				}

				// Caching and the follow-up list load happen only after all three lists parsed
				// without error.
				if (shouldCacheThisResponse) {
					urlFetcher.addElement(currentRecipeFiltersUrl, response.toString(), false);
				}
				toggleProgressVisibility(false);
				handleFiltersDownloaded();
			} else {
				Utils.tosterLong(getString(R.string.blad_pobierania_danych), mContext);
				toggleProgressVisibility(false);
			}

		} catch (JSONException e) {
			Utils.logE(e.getMessage());
			Utils.tosterLong(getString(R.string.blad_analizowania_danych), mContext);
			toggleProgressVisibility(false);
			e.printStackTrace();
		}
	}

	/**
	 * Wywoływana po pobraniu filtrów. Ładuje listę przepisów lub dane użytkownika (jeśli jest zalogowany).
	 */
	private void handleFiltersDownloaded() {
		// Cleared first so onResume stops refetching filters once they are in hand.
		mShouldLoadRecipes = false;

		// Loads only when the list is empty or holds at least a full page; with 1 to 19 entries
		// the current list is kept. A logged-out user gets page 1 directly; a logged-in one goes
		// through loadUserData, and this class's reset load for that path is in
		// handleParsedUserData.
		if (mEntries.size() >= RESULTS_PAGE_SIZE || mEntries.size() == 0) {
			if (!MMOAuth.isConnected(mContext)) {
				loadPage(true, mShouldLoadFavourites);
			} else {
				loadUserData();
			}
		}
	}

	/**
	 * Klasa wykrywająca scrollowanie w dół listy przepisów
	 */
	public class EndlessScrollListener implements AbsListView.OnScrollListener {

		private int visibleThreshold = 10; // zostaje 10 elementów do
		// przejścia i widoczne już coś nowego
		private int currentPage = 0;
		private int previousTotal = 0;
		private boolean loading = true;

		public EndlessScrollListener() {

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			// A grown item count means the awaited page has arrived, which ends loading and counts
			// that page.
			if (loading && totalItemCount > previousTotal) {
				loading = false;
				previousTotal = totalItemCount;
				currentPage++;
			}
			// Loads the next page when the visible rows come within visibleThreshold of the end
			// and the server reports more pages. Example: 20 items with 8 visible from row 3 gives
			// 20 - 8 = 12 <= 3 + 10 = 13, so page 2 is requested if maxPages > 1.
			if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold) && currentPage < maxPages) {

				// Fewer entries than one full page means the results are exhausted, so nothing
				// more is requested.
				if (mEntries.size() < RESULTS_PAGE_SIZE) {
					return;
				}
				loadPage(false, mShouldLoadFavourites);
				loading = true;
			}
		}

		/**
		 * Called by loadPage on every reset; loading starts true so the first arrival of items is
		 * counted as page 1 rather than triggering a load.
		 */
		public void reset() {
			currentPage = 0;
			previousTotal = 0;
			loading = true;
		}

	}

	public class SearchTextTextChangeListener implements TextWatcher {

		Context context;

		public SearchTextTextChangeListener(Context context) {
			this.context = context;
		}

		@Override
		public void afterTextChanged(Editable s) {
			// INVISIBLE rather than GONE keeps the button's place in the layout while the field is
			// empty.
			if (!searchEditTextList.getText().toString().isEmpty()) {
				btnDelete.setVisibility(View.VISIBLE);
			} else {
				btnDelete.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}

	public class FilterTextTextChangeListener implements TextWatcher {

		Context context;

		public FilterTextTextChangeListener(Context context) {
			this.context = context;
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (!filterEditTextList.getText().toString().isEmpty()) {
				btnFilterDelete.setVisibility(View.VISIBLE);
			} else {
				btnFilterDelete.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Each keystroke passes the typed text to the current filter adapter's Filter,
			// narrowing the filter list shown.
			mFiltersAdapter.getFilter().filter(s);
		}
	}
	
	private TextView.OnEditorActionListener enterSearchInputListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
			// Only the search action starts a name search, but true is returned for every action,
			// so the editor treats all of them as handled.
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				getRecipesForName(null);
			}
			return true;
		}
	};
}
