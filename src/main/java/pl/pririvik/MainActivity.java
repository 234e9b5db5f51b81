/*
 * Runs the app's main screen: it shows a notification count, sends push-notification extras on to
 * other screens, offers navigation buttons, and syncs shopping lists with the server each time the
 * screen resumes. On resume, if any local list carries a non-zero status, UpdateListStatus queues
 * delete requests for status 2 lists and one upload for status 1 lists. Otherwise GetShoppingLists
 * downloads all lists. Both the upload reply and the download reply, when their "result" is 0, go
 * through parseShoppingList, which rebuilds the local database. Every request goes through the
 * shared queueList, so that field must be set in onCreate before any sync starts.
 */
package pl.pririvik;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.pririvik.api.PririvikVolleyAPI;
import pl.pririvik.base.BaseActivity;
import pl.pririvik.database.DBManager;
import pl.pririvik.model.DBUserShoppingList;
import pl.pririvik.model.DBUserShoppingListProduct;
import pl.pririvik.offers.OffersCategoriesActivity;
import pl.pririvik.recipes.RecipesActivity;
import pl.pririvik.settings.SettingsActivity;
import pl.pririvik.shoppinglist.ShoppingListActivity;
import pl.mm.MMBasicAuthJsonObjectRequest;
import pl.mm.MMOAuth;
import pl.mm.MMVolley;
import pl.mm.Utils;

public class MainActivity extends BaseActivity {

	/**
	 * Shared Volley queue used by every request in this class; it is assigned in onCreate, which
	 * runs before the first onResume starts a sync.
	 */
	public RequestQueue queueList;

	private TextView notificationCounter;
    /*
	*
	* ACTIVITY LIFECYCLE
	*
	* */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		queueList = MMVolley.getRequestQueue();
		notificationCounter = (TextView) findViewById(R.id.btn_ilosc_powiadomien);
		// Reads the extras of the launching intent here rather than on resume, so a push opens its
		// target once, when the activity is created.
		handlePush();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Tracker t = ((AppPririvik) getApplication()).getDefaultTracker();
		t.setScreenName(getString(R.string.pl_pririvik_main));
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The count is read again on every resume, so the badge is refreshed after the user comes
		// back from another screen.
		notificationCounter.setText(getNotificationCount() + "");
		// Pending local changes come first: when any list has a non-zero status, its changes are
		// sent instead of downloading, and a plain download happens only when nothing is marked.
		if (listsNeadsToBeUpdated()) {
			new UpdateListStatus().execute();
		} else {
			new GetShoppingLists().execute();
		}
	}

    /*
	*
	* OTHER FUNCTIONS
	*
	* */

	private void handlePush() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// A missing "type" defaults to an empty string, which matches no case, so nothing
			// opens; type "2" is likewise ignored.
			String type = extras.getString("type", "");
			String external = extras.getString("external");
			switch (type) {
				// Types "0" and "1" both open the offers screen, passing through the "offerId"
				// extra, which is null when absent.
				case "0":
				case "1":
					Intent intent = new Intent(this, OffersCategoriesActivity.class);
					intent.putExtra("offerId", extras.getString("offerId"));
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					break;
				case "2":
					break;
				case "3":
					// Only the exact string "true" opens the URL outside the app; any other value,
					// including a missing extra (null), uses Utils.openWeb. Both branches fall
					// back to the same default URL when "url" is absent.
					if (TextUtils.equals(external, "true")) {
						String url = extras.getString("url", "https://www.shop.example");
						Utils.openExternalWeb(url, MainActivity.this);
					} else {
						String url = extras.getString("url", "https://www.shop.example");
						Utils.openWeb(url, this);
					}
					break;
			}
		}
	}

	/*
	*
	* GO TO OTHER SCREEN
	*
	* */

	public void goToShop(View v) {
		// The View parameter is unused; it gives the signature a layout onClick handler needs.
		// Each goTo method starts its screen with the same right-to-left slide.
		Intent i = new Intent(this, ShopActivity.class);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	public void goToShoppingList(View v) {
		Intent i = new Intent(this, ShoppingListActivity.class);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	public void goToRecipes(View v) {
		Intent i = new Intent(this, RecipesActivity.class);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	public void goToSettings(View v) {
		Intent i = new Intent(this, SettingsActivity.class);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	public void goToOffers(View v) {
		Intent i = new Intent(this, OffersCategoriesActivity.class);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	/*
	*
	* SHOPPING LISTS
	*
	* */

	private boolean listsNeadsToBeUpdated() {
		// Opens and closes its own DBManager. The result is true if any list has a non-zero
		// status, for example statuses [0, 1, 0], and false for an empty table.
		DBManager dbManager = new DBManager(this);
		ArrayList<DBUserShoppingList> shoppingLists = dbManager.getAllShoppingLists();
		dbManager.close();
		boolean needsUpdate = false;
		for (DBUserShoppingList list : shoppingLists) {
			if (list.status != 0) {
				needsUpdate = true;
			}
		}

		return needsUpdate;
	}

	private void parseShoppingList(JSONObject jsonObject) {

		// Expects a result-0 response whose "lists" array holds objects with id, users_id,
		// default, list_name, creation_date and modify_date, plus an optional "items" array.
		DBManager dbManager = new DBManager(this);
		// The local database is emptied first, so after this runs it holds only what this response
		// lists and the lists still waiting for their delete request (status 2); rows are added
		// only when their server id is not already present.
		ArrayList<DBUserShoppingList> listsToDelete = new ArrayList<>();
		for (DBUserShoppingList list : dbManager.getAllShoppingLists())
			if (list.status == 2)
				listsToDelete.add(list);
		dbManager.clearDatabase();
		for (DBUserShoppingList list : listsToDelete)
			dbManager.addNewShoppingList(list, 2);

		JSONArray shoppigListJsonArray = jsonObject.optJSONArray("lists");

		// Each list is parsed inside its own try, so a list missing a required field is logged and
		// skipped while the rest are still stored. A bad product likewise skips only that product.
		for (int k = 0; k < shoppigListJsonArray.length(); k++) {

			try {
				JSONObject singleShoppingListJson = shoppigListJsonArray.getJSONObject(k);

				JSONArray singleProductListJsonArray = new JSONArray();

				if (!singleShoppingListJson.isNull("items")) {
					singleProductListJsonArray = singleShoppingListJson.getJSONArray("items");
				}
				DBUserShoppingList shoppingList = null;
				if (!dbManager.isShoppingList(singleShoppingListJson.getInt("id"))) {
					shoppingList = new DBUserShoppingList(
							singleShoppingListJson.getInt("id"),
							singleShoppingListJson.getInt("users_id"),
							singleShoppingListJson.getInt("default"),
							singleShoppingListJson.getString("list_name"),
							singleShoppingListJson.getString("creation_date"),
							singleShoppingListJson.getString("modify_date")
					);

					dbManager.addNewShoppingList(shoppingList);
				}

				if (singleProductListJsonArray.length() > 0) {
					// The local id is looked up by server id, so products attach to whichever row
					// holds that id, whether it was inserted just above or kept from the status 2
					// rows.
					int shoppingListLocalId = dbManager.getShoppingListLocalId(singleShoppingListJson.optInt("id"));
					for (int i = 0; i < singleProductListJsonArray.length(); i++) {
						try {
							JSONObject productJsonObject = singleProductListJsonArray.getJSONObject(i);
							DBUserShoppingListProduct product = new DBUserShoppingListProduct();

							product.id = productJsonObject.getInt("id");

							// optDouble returns NaN when "price" is missing or not numeric, so the
							// stored price can be NaN.
							product.price = (float) productJsonObject.optDouble("price");

							if (productJsonObject.has("created_date") && !productJsonObject.isNull("created_date")) {
								product.creation_date = productJsonObject.getString("created_date");
							}
							if (productJsonObject.has("item_name") && !productJsonObject.isNull("item_name")) {
								product.item_name = productJsonObject.getString("item_name");
							}
							if (productJsonObject.has("product_id") && !productJsonObject.isNull("product_id")) {
								product.product_id = productJsonObject.getInt("product_id");
							}

							product.shopping_lists_id = singleShoppingListJson.getInt("id");

							product.shopping_list_id_local = shoppingListLocalId;

							// The server sends checked as an integer; only 1 counts as checked,
							// and a missing value reads as 0 and gives false.
							product.checked = productJsonObject.optInt("checked") == 1;

							if (!dbManager.isShoppingListProduct(product.id)) {
								dbManager.addNewShoppingListProduct(product, false);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		dbManager.close();
	}

	private void createListsToSend(ArrayList<DBUserShoppingList> shoppingLists) {

		// Builds one upload body from every status 1 list. A list or product whose id is 0 is sent
		// without "id", which marks it as new to the server. Products go into an object keyed by
		// position rather than an array: two products become {"0":{...},"1":{...}}. A list with no
		// products omits "items".
		JSONArray arrayOfAllLists = new JSONArray();

		for (final DBUserShoppingList shoppingList : shoppingLists) {
			if (shoppingList.status == 1) {
				try {
					JSONObject singleShoppingList = new JSONObject();

					singleShoppingList.put("list_name", shoppingList.list_name);


					if (shoppingList.id != 0) {
						singleShoppingList.put("id", shoppingList.id);
					}

					JSONObject productsJsonObject = new JSONObject();

					// A separate database connection is opened and closed for each list being
					// serialized.
					DBManager db = new DBManager(this);
					ArrayList<DBUserShoppingListProduct> products = db.getShoppingListProductsByLocalId(shoppingList.localId);
					db.close();

					for (int i = 0; i < products.size(); i++) {
						DBUserShoppingListProduct product = products.get(i);

						JSONObject singleProduct = new JSONObject();

						if (product.id != 0) {
							singleProduct.put("id", product.id);
						}

						singleProduct.put("item_name", product.item_name);

						if (product.product_id != 0) {
							singleProduct.put("product_id", product.product_id);
						}

						singleProduct.put("checked", product.checked ? 1 : 0);

						productsJsonObject.put(i + "", singleProduct);
					}

					if (products.size() > 0) {
						singleShoppingList.put("items", productsJsonObject);
					}

					arrayOfAllLists.put(singleShoppingList);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		JSONObject json = new JSONObject();
		try {
			json.put("lists", arrayOfAllLists);
		} catch (JSONException e) {
		}

		// No request is made when no list has status 1, or when every such list failed to
		// serialize.
		if (arrayOfAllLists.length() > 0) {
			sendLists(json);
		}

	}


	private void createListsToDelete(ArrayList<DBUserShoppingList> shoppingLists) {

		for (final DBUserShoppingList shoppingList : shoppingLists) {
			if (shoppingList.status == 2) {
				if (shoppingList.id == 0) {
					// never sent to the server, so only the local copy has to go
					DBManager db = new DBManager(this);
					db.removeShoppingListByLocalId(shoppingList.localId);
					db.close();
				} else {
					try {
						JSONObject singleShoppingList = new JSONObject();
						// Each list gets its own request with the body {"list":{"0":id}}; for
						// server id 57 that is {"list":{"0":57}}.
						singleShoppingList.put("0", shoppingList.id);
						JSONObject objectToSend = new JSONObject();

						try {
							objectToSend.put("list", singleShoppingList);
						} catch (JSONException e) {
							e.printStackTrace();
						}

						PririvikVolleyAPI pririvikVolleyAPI = new PririvikVolleyAPI(mContext, "deleteshoppinglist");


						Utils.logE("++++ deleteListStatus " + objectToSend.toString());

						MMBasicAuthJsonObjectRequest jsonObjReq = new MMBasicAuthJsonObjectRequest(Request.Method.POST, pririvikVolleyAPI.url, objectToSend,
								new Response.Listener<JSONObject>() {
									@Override
									public void onResponse(JSONObject response) {

										Utils.logE("DELETE " + response.toString());

										DBManager dbManager = new DBManager(MainActivity.this);
										// The local row is removed only after the server answers,
										// so a failed request leaves the list with status 2 and it
										// is retried on the next resume. It goes by its server id,
										// which an upload reply rebuilding the rows keeps.
										dbManager.removeShoppingList(shoppingList.id);
										dbManager.close();
									}
								}, new Response.ErrorListener() {
									@Override
									public void onErrorResponse(VolleyError error) {
										Utils.logE("DELETE ERROR");
										error.printStackTrace();
									}
								}, pririvikVolleyAPI.user, pririvikVolleyAPI.password, null);

						queueList.add(jsonObjReq);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	private void sendLists(final JSONObject listsToSend) {
		Utils.logE("SEND " + listsToSend.toString());

		// Posts to the same "shoppinglists" endpoint the download reads. When the reply's result
		// is 0, the local rows are rebuilt from it. Any other result code or a network error
		// leaves the local data and status flags unchanged, so the next resume tries again.
		PririvikVolleyAPI pririvikVolleyAPI = new PririvikVolleyAPI(mContext, "shoppinglists");

		MMBasicAuthJsonObjectRequest jsonObjReq = new MMBasicAuthJsonObjectRequest(Request.Method.POST,
				String.format("%s", pririvikVolleyAPI.url), listsToSend,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							Utils.logE("RECEIVE " + response.toString());

							int resultCode = response.getInt("result");
							if (resultCode == 0) {
								parseShoppingList(response);
							}
						} catch (JSONException ex) {
							ex.printStackTrace();
						}
					}


				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
			}
		}, pririvikVolleyAPI.user, pririvikVolleyAPI.password, null);
		queueList.add(jsonObjReq);

	}


	class UpdateListStatus extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] params) {
			// Does the connectivity check and the database read off the main thread. Both helpers
			// only enqueue Volley requests, so the task returns without waiting for any reply.
			Utils.logE("++++ updateListStatus");
			// With no network or no OAuth connection nothing is sent, and the statuses stay set
			// for the next resume.
			if (Utils.isNetworkAvailable(mContext) && MMOAuth.isConnected(mContext)) {
				DBManager dbManager = new DBManager(MainActivity.this);
				ArrayList<DBUserShoppingList> shoppingLists = dbManager.getAllShoppingLists();
				dbManager.close();

				// Both helpers work from the same snapshot of the lists read above.
				createListsToDelete(shoppingLists);

				createListsToSend(shoppingLists);
			}


			return null;
		}
	}


	class GetShoppingLists extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] params) {
			// Same guard as UpdateListStatus. A non-zero result shows a long toast, while a
			// network error is only logged.
			if (Utils.isNetworkAvailable(mContext) && MMOAuth.isConnected(mContext)) {
				PririvikVolleyAPI pririvikVolleyAPI = new PririvikVolleyAPI(mContext, "shoppinglists");

				MMBasicAuthJsonObjectRequest jsonObjReq = new MMBasicAuthJsonObjectRequest(Request.Method.GET, pririvikVolleyAPI.url,
						null, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							Utils.logE("++++ getShoppingLists " + response.toString());
							int resultCode = response.getInt("result");
							if (resultCode == 0) {
								parseShoppingList(response);
							} else {
								Utils.tosterLong(getString(R.string.blad_pobierania_danych), mContext);
							}
						} catch (JSONException ex) {
							ex.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
					}
				}, pririvikVolleyAPI.user, pririvikVolleyAPI.password, null);

				queueList.add(jsonObjReq);
			}
			return null;
		}
	}
}
