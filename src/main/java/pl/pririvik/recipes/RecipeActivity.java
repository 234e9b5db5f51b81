/*
 * Shows one recipe, chosen by an int intent extra, and lets the user tick ingredients for the
 * shopping list, add the recipe to favourites and share its image. On the first resume, getRecipe
 * takes the recipe JSON from the UrlFetcher cache or from the network, and parseRecipeData fills
 * the name, ingredient checkboxes, description WebView, info tiles and image. Each checkbox is
 * tagged with an ingredient id that keys the skladniki map, so goAddToShopList can map ticked
 * boxes back to entries. The image loader callback stores bitmapToShare, which goShare later
 * writes to a cache file. Network requests show the progress indicator before they are queued, and
 * every listener hides it again.
 */
package pl.pririvik.recipes;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.pririvik.AppPririvik;
import pl.pririvik.R;
import pl.pririvik.api.PririvikVolleyAPI;
import pl.pririvik.base.BaseNoCounterActivity;
import pl.pririvik.model.DBUserShoppingListProduct;
import pl.pririvik.model.RecipesIngriedientEntry;
import pl.pririvik.model.User;
import pl.mm.Button_FuturaBold;
import pl.mm.MMBasicAuthJsonObjectRequest;
import pl.mm.MMJsonObjectRequest;
import pl.mm.MMOAuth;
import pl.mm.UrlFetcher;
import pl.mm.Utils;

public class RecipeActivity extends BaseNoCounterActivity {

	private TextView  tvName;
	private TextView tvInfo1,tvInfo2,tvInfo3,tvInfo4;
	private LinearLayout tvInfo1Container, tvInfo2Container, tvInfo3Container, tvInfo4Container;
	private int recipeId;
	private String recipeName;
	private UrlFetcher urlFetcher;
	private ImageView image;
	private ImageLoader universalImageLoader;

	private LinearLayout lList;

	private WebView wvPrzyrzadzanie;
	private Button_FuturaBold btnAddToFavs;
	private boolean addedToFavs = false;
	private boolean isFavourite = false;
	
	private Bitmap bitmapToShare;
	private String shareTextToSend;

	private HashMap<Integer, RecipesIngriedientEntry> skladniki;
	private ArrayList<CheckBox> checkboxy;

	private boolean loadRecipe = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_recipe);

		// A missing extra defaults to 0, which is treated as no recipe; finish only schedules the
		// close, so the setup below still runs.
		recipeId = getIntent().getIntExtra("com_param_recipeid", 0);
		if (recipeId == 0) {
			super.finish();
		}

		urlFetcher=UrlFetcher.initUrlFetcher(this);
		universalImageLoader=ImageLoader.getInstance();

		tvName=(TextView) findViewById(R.id.tvName);

		tvInfo1=(TextView) findViewById(R.id.tvInfo1);
		tvInfo2=(TextView) findViewById(R.id.tvInfo2);
		tvInfo3=(TextView) findViewById(R.id.tvInfo3);
		tvInfo4=(TextView) findViewById(R.id.tvInfo4);
		
		lList=(LinearLayout) findViewById(R.id.lList);
		
		tvInfo1Container=(LinearLayout) findViewById(R.id.tvInfo1Container);
		tvInfo2Container=(LinearLayout) findViewById(R.id.tvInfo2Container);
		tvInfo3Container=(LinearLayout) findViewById(R.id.tvInfo3Container);
		tvInfo4Container=(LinearLayout) findViewById(R.id.tvInfo4Container);
		

		wvPrzyrzadzanie=(WebView) findViewById(R.id.wvPrzyrzadzanie);
		wvPrzyrzadzanie.setBackgroundColor(0x00000000);
		wvPrzyrzadzanie.getSettings().setDefaultTextEncodingName("utf-8");

		image=(ImageView) findViewById(R.id.image);
		btnAddToFavs=(Button_FuturaBold) findViewById(R.id.btnAddToFavs);
		
		skladniki = new HashMap<>();
		checkboxy = new ArrayList<>();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Get tracker.
		Tracker t = ((AppPririvik) getApplication()).getDefaultTracker();
		// Set screen name.
		t.setScreenName(getString(R.string.pl_pririvik_recipes_recipe));
		// Send a screen view.
		t.send(new HitBuilders.ScreenViewBuilder().build());	
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateShoppingListCounter();
		// parseRecipeData appends rows to lList and checkboxy, so loading only once per instance
		// keeps a later resume, such as returning from another screen, from adding the ingredients
		// again.
		if(loadRecipe) {
			getRecipe();
			// getFavrecipes shows a login or no-connection dialog when these fail, so checking
			// here first means guests and offline users see no dialog on opening a recipe.
			if (Utils.isNetworkAvailable(mContext) && MMOAuth.isConnected(mContext)) {
				getFavrecipes();
			}
			loadRecipe = false;
		}
	}
	
	@Override
	public void goBack(View v) {
		super.finish();
	}

	public void goAddToShopList (View v) {
		ArrayList<DBUserShoppingListProduct> obr = new ArrayList<DBUserShoppingListProduct>();
		for(CheckBox checkbox :checkboxy) {
			if (checkbox.isChecked()) {
				// The tag is the ingredient id set in parseRecipeData, the same key under which
				// the entry was put in skladniki.
				int id_skladnika = (int) checkbox.getTag();
				RecipesIngriedientEntry skladnik = skladniki.get(id_skladnika);

				DBUserShoppingListProduct obj = new DBUserShoppingListProduct();
				obj.id = skladnik.getProductId();
				obj.price = 0.00f;
				// An amount of "0.00" or a measure of "null" gives just the name; otherwise amount
				// and measure are added in brackets, e.g. name "Flour", amount "0.50", measure
				// "kg" gives "Flour (0.50 kg)".
				if (skladnik.getAmount().compareTo("0.00") == 0 || skladnik.getMeasure().compareTo("null") == 0) {
					obj.item_name = skladnik.getName();
				} else {
					obj.item_name = String.format("%s (%s %s)", skladnik.getName(), skladnik.getAmount(), skladnik.getMeasure());
				}
				
				String simpleDateFormat = "yyyy-MM-dd HH:mm:ss";
				SimpleDateFormat dateFormat = new SimpleDateFormat(simpleDateFormat);
				String currentTimeStamp = dateFormat.format(new Date());
				obj.creation_date = currentTimeStamp;
				obj.shopping_list_id_local = -1;
				obr.add(obj);
			}
		}

		// With nothing ticked the user gets a hint toast and nothing is added.
		if (obr.size() < 1) {
			Utils.tosterLong(getString(R.string.zaznacz_skladniki), RecipeActivity.this);
		} else {
			handleAddingToShoppingListArray(obr);
		}
	}

	@SuppressWarnings("deprecation")
	public void goShare(View v) {
		try {
			// The image is written to cache/images/image.jpeg, overwritten on each share. If no
			// image has loaded yet, bitmapToShare is null, compress throws, the catch only prints
			// the trace and no chooser opens.
			File extDir = new File(getCacheDir(), "images");
			extDir.mkdirs();
			try (FileOutputStream outstream = new FileOutputStream(extDir + "/image.jpeg")) {
				bitmapToShare.compress(Bitmap.CompressFormat.JPEG, 90, outstream);
			}
			File imagePath = new File(getCacheDir(), "images");
			File newFile = new File(imagePath, "image.jpeg");
			// The authority is the package name plus ".fileprovider", which must match the
			// FileProvider declared for this app for the file to get a content URI.
			Uri contentUri = FileProvider.getUriForFile(this, this.getPackageName() + ".fileprovider", newFile);
			Intent share = new Intent();
			share.setAction(Intent.ACTION_SEND);
			share.putExtra(Intent.EXTRA_TEXT, shareTextToSend);
			share.putExtra(Intent.EXTRA_STREAM, contentUri);
			share.setType("image/*");
			// The receiving app can only read the content URI because of this grant.
			share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(Intent.createChooser (share, getString(R.string.podziel_sie_B)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks run in this order: login, then an earlier success in this activity, then network, so
	 * a repeat tap shows a toast even when offline.
	 */
	public void goAddFavourites(View v) {
		if (!MMOAuth.isConnected(mContext)) {
			showLoginDialog();
			return;
		}
		if (addedToFavs) {
			Utils.tosterLong(getString(R.string.przepis_juz_dodany), mContext);
			return;
		}
		if (!Utils.isNetworkAvailable(mContext)) {
			showNoInternetConnectionDialog();
			return;
		}
		try {
			JSONArray jsonArray = new JSONArray();

			jsonArray.put(0, this.recipeId);

			JSONObject jsonObject = new JSONObject();
			// The body is {"new": [recipeId]}, a one-element array under the key "new".
			jsonObject.put("new", jsonArray);
			
			final PririvikVolleyAPI api = new PririvikVolleyAPI(mContext, getString(R.string.api_serviceurl_recipe_favourite));
			MMBasicAuthJsonObjectRequest jsObjRequest = new MMBasicAuthJsonObjectRequest(Request.Method.POST, api.url, jsonObject, 
					new Response.Listener<JSONObject>() { 
				@Override
				public void onResponse(JSONObject response) {
					try {
						Utils.logD(response.toString(4));
						// A result of 0 means success: the recipe is marked added for this
						// activity, the button is hidden and the id joins the user's favourites
						// set.
						if (response.getInt("result") == 0) {
							addedToFavs = true;
							Utils.tosterLong(getString(R.string.przepis_dodano), mContext);
							btnAddToFavs.setVisibility(View.GONE);
							User.favouriteRecipes.add(recipeId);
						} else {
							Utils.tosterLong(getString(R.string.error_przepis_dodawanie), mContext);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					toggleProgressVisibility(false);
				}
			}, 
			new Response.ErrorListener() { 
				@Override
				public void onErrorResponse(VolleyError error) {
					toggleProgressVisibility(false);
					error.printStackTrace();
				}
			}, api.user, api.password, null);
			toggleProgressVisibility(true);
			queue.add(jsObjRequest);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the user's favourite recipes from the same endpoint that goAddFavourites posts to, and
	 * shows the add button only when this recipe is not among them.
	 */
	private void getFavrecipes() {
		if (!Utils.isNetworkAvailable(mContext)) {
			showNoInternetConnectionDialog();
			return;
		}
		if (!MMOAuth.isConnected(mContext)) {
			showLoginDialog();
			return;
		}
		
		final PririvikVolleyAPI api = new PririvikVolleyAPI(mContext, getString(R.string.api_serviceurl_recipe_favourite));
		MMBasicAuthJsonObjectRequest jsObjRequest = new MMBasicAuthJsonObjectRequest(Request.Method.GET, api.url, null, 
				new Response.Listener<JSONObject>() { 
			@Override
			public void onResponse(JSONObject response) {
				try {
					if (response.getInt("result") == 0) {
						JSONArray recipes = response.getJSONArray("recipes");
						for (int i = 0; i < recipes.length(); i++) {
							int idPrzepisu = recipes.getJSONObject(i).getInt("id");
							// Entries with id -1 are skipped; the scan stops at the first id equal
							// to recipeId.
							if (idPrzepisu != -1) {
								if (recipeId == idPrzepisu) {
									isFavourite = true;
									break;
								}
							}
						}
						if (!isFavourite) {
							btnAddToFavs.setVisibility(View.VISIBLE);
						} else {
							btnAddToFavs.setVisibility(View.GONE);
						}
					} else {
						Utils.tosterLong(getString(R.string.blad_pobierania_danych), mContext);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				toggleProgressVisibility(false);
			}
		}, 
		new Response.ErrorListener() { 
			@Override
			public void onErrorResponse(VolleyError error) {
				toggleProgressVisibility(false);
				error.printStackTrace();
			}
		}, api.user, api.password, null);
		toggleProgressVisibility(true);
		queue.add(jsObjRequest);
	}

	/**
	 * Cache key for the current recipe, set in getRecipe and used when parseRecipeData stores a
	 * network response.
	 */
	private String currentRecipeUrl;
	
	/**
	 * Builds the URL as simpleUrl plus "?id=", e.g. recipe 42 gives "...?id=42". A cached copy is
	 * parsed at once with store false and no request is made; otherwise a GET is queued if there
	 * is network, or the no-connection dialog is shown.
	 */
	public void getRecipe() {

		PririvikVolleyAPI api = new PririvikVolleyAPI(mContext, getString(R.string.api_serviceurl_recipe));
		currentRecipeUrl = String.format("%s?id=%s", api.simpleUrl, recipeId);
		if (getUrlFetcher().containsKey(currentRecipeUrl)) {
			getRecipeSuccessFromFetchedString(getUrlFetcher().getValueForKey(currentRecipeUrl));
			Utils.logE("Fetched");
			return;
		}

		if (Utils.isNetworkAvailable(this)) {
			MMJsonObjectRequest jsObjRequest = new MMJsonObjectRequest(
					Request.Method.GET, 
					currentRecipeUrl,
					null, 
					getRecipeSuccessListener(), 
					getRecipeErrorListener());
			toggleProgressVisibility(true);
			queue.add(jsObjRequest);
		} else {
			this.showNoInternetConnectionDialog();
		}
	}

	/**
	 * Parses JSON taken from the cache; if it is not valid JSON the progress indicator is hidden
	 * and nothing is shown.
	 */
	private void getRecipeSuccessFromFetchedString (String fetchedJson) {
		try {
			JSONObject obj = new JSONObject(fetchedJson);
			parseRecipeData(obj, false);
		} catch (JSONException e) {
			toggleProgressVisibility(false);
			e.printStackTrace();
		}
	}

	private Response.Listener<JSONObject> getRecipeSuccessListener() {
		return new Response.Listener<JSONObject>() { 
			@Override
			public void onResponse(JSONObject response) {
				parseRecipeData(response, true);
			}
		};
	}

	private Response.ErrorListener getRecipeErrorListener() {
		return new Response.ErrorListener() { 
			@Override
			public void onErrorResponse(VolleyError error) {
				toggleProgressVisibility(false);
				error.printStackTrace();
			}
		};
	}
	
	/**
	 * store is true only for network responses, and the cache write sits at the end of the recipe
	 * branch, so a response that throws a JSONException earlier is never cached.
	 */
	private void parseRecipeData(JSONObject obj, boolean store) {
		try {
			Utils.logD(obj.toString(4));
			if (!obj.isNull("recipe")) {
				JSONObject przepis = obj.getJSONObject("recipe");
				recipeName = przepis.getString("recipe_name");
				tvName.setText(recipeName.toUpperCase());
				shareTextToSend = String.format(getString(R.string.share_recipe), recipeId);

				if (!przepis.isNull("ingredients")) {
					JSONArray skladniki = przepis.getJSONArray("ingredients");
					LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					
					for (int i = 0; i < skladniki.length(); i++) {

						LinearLayout skladnik_layout = (LinearLayout) layoutInflater.inflate(R.layout.part_ingredients_row, null);
						JSONObject recipesIngriedientEntryJson = skladniki.getJSONObject(i);

						CheckBox checkbox = (CheckBox) skladnik_layout.findViewById(R.id.checkbox);
						// org.json returns a JSON null as the text "null", which is why that
						// string is checked besides emptiness. An entry with no usable name still
						// gets a checkbox, only without a label.
						if (recipesIngriedientEntryJson.getString("ingredient_name") != null && recipesIngriedientEntryJson.getString("ingredient_name").length() > 0 
								&& !recipesIngriedientEntryJson.getString("ingredient_name").equals("null")) {
							
							String ilosc = "";
							if (recipesIngriedientEntryJson.getString("amount") != null && !recipesIngriedientEntryJson.getString("amount").equals("null") 
									&& recipesIngriedientEntryJson.getString("amount").compareTo("0") != 0) {
								ilosc = " - " + recipesIngriedientEntryJson.getString("amount");
							}
							String miara = "";
							if (recipesIngriedientEntryJson.getString("measure_name") != null && !recipesIngriedientEntryJson.getString("measure_name").equals("null")) {
								miara = recipesIngriedientEntryJson.getString("measure_name");
							}
							
							// Label example: "Flour", "0.5", "kg" gives "Flour - 0.5 kg"; with
							// amount "0" the dash part is dropped, giving "Flour kg"; with measure
							// null the label ends in a space.
							checkbox.setText(recipesIngriedientEntryJson.getString("ingredient_name") + ilosc  + " " + miara);
						}
						// The id tag and the map entry put below share the same key, which
						// goAddToShopList relies on.
						checkbox.setTag(recipesIngriedientEntryJson.getInt("id"));
						lList.addView(skladnik_layout);
						checkboxy.add(checkbox);
						// A null product_id becomes 0.
						int productId = 0;
						if (!recipesIngriedientEntryJson.isNull("product_id")) {
							productId = recipesIngriedientEntryJson.getInt("product_id"); 
						}
						RecipesIngriedientEntry recipesIngriedientEntry = new RecipesIngriedientEntry(
								recipesIngriedientEntryJson.getInt("id"), 
								productId, 
								recipesIngriedientEntryJson.getString("ingredient_name"), 
								recipesIngriedientEntryJson.getString("measure_name"), 
								recipesIngriedientEntryJson.getString("amount"));
						this.skladniki.put(recipesIngriedientEntry.getId(), recipesIngriedientEntry);
					}
				}
				if (!przepis.isNull("description")) {
					// The description HTML is appended after the style block and is loaded as
					// UTF-8, in base64, as plain data would end at its first '#'.
					wvPrzyrzadzanie.loadData(Base64.encodeToString((
							"<html><head>"
									+"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />"
									+ "<body bgcolor=#ffffff>"
									+ "<style> body {color:#000000; font-size: 14px;} ol {margin: 10px; padding:10px;} li {margin: 0px 0px; padding:0px;}</style>"
									+ przepis.getString("description")).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP),
							"text/html; charset=utf-8", "base64"); 
				}

				// Each info tile is made visible only when its value is present and not zero;
				// price also accepts "0.00" and "0,00" as zero.
				if (!przepis.isNull("price") && !przepis.getString("price").equals("0") && !przepis.getString("price").equals("0.00") && !przepis.getString("price").equals("0,00")) {
					tvInfo1.setText(przepis.getString("price") + "\n" +  mContext.getString(R.string.zl));
					tvInfo1Container.setVisibility(View.VISIBLE);
				}
				if (!przepis.isNull("portions") && !przepis.getString("portions").equals("0")) {
					tvInfo2.setText(przepis.getString("portions"));
					tvInfo2Container.setVisibility(View.VISIBLE);
				}
				if (!przepis.isNull("prepare_time") && !przepis.getString("prepare_time").equals("0")) {
					tvInfo3.setText(przepis.getString("prepare_time") + "\n" + mContext.getString(R.string.min));
					tvInfo3Container.setVisibility(View.VISIBLE);
				}
				if (!przepis.isNull("calories") && !przepis.getString("calories").equals("0")) {
					tvInfo4.setText(przepis.getString("calories") + "\n" + mContext.getString(R.string.kcal));
					tvInfo4Container.setVisibility(View.VISIBLE);
				}

				/* IMAGE */
				if (!przepis.isNull("images")) {
					String filename = "";

					JSONArray images = przepis.getJSONArray("images");
					for (int i=0; i < images.length(); i++) {
						JSONObject o = images.getJSONObject(i);
						if (o == null) continue;
						try {
							filename = obj.getString("cdn_base") + URLEncoder.encode(o.getString("filename"), "UTF-8");
							break;
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						// Reached only when URL encoding throws; the loader then gets an empty
						// address.
						filename = "";
						break;
					}
					// A failed, cancelled or null load hides the image view; the loaded bitmap, or
					// null, becomes the image to share.
					universalImageLoader.displayImage(filename, image, null, new SimpleImageLoadingListener(){
						@Override
						public void onLoadingComplete(final String imageUri, final View view, final Bitmap loadedImage) {
							if (loadedImage == null) {
								view.setVisibility(View.GONE);
							} else {
								Utils.logE("view size: " + view.getWidth());
							}
							bitmapToShare = loadedImage;
						}
						@Override 
						public void onLoadingFailed(final String imageUri, final View view, final FailReason failReason) { 
							view.setVisibility(View.GONE);
						}
						@Override 
						public void onLoadingCancelled(final String imageUri, final View view) { 
							view.setVisibility(View.GONE);
						}
					});
				}
				if (store) {
					urlFetcher.addElement(currentRecipeUrl, obj.toString(), false);
				}

			} else {
				((RecipeActivity)mContext).finish();
				Utils.tosterLong(mContext.getString(R.string.error_brak_przepisu), mContext);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Runs on every path, including the JSONException one, so the indicator shown by getRecipe
		// is always hidden.
		toggleProgressVisibility(false);
	}
}
