/*
 * Shows the shopping lists stored through DBManager in three animated panels: an overview of all
 * lists, the products of one opened list, and an edit panel for naming a new list or renaming the
 * open one. The int widok records the visible panel (0 overview, 1 details, 2 edit), and zWidoku
 * records which panel the edit panel was entered from; handleBack reads both to pick the way out.
 * The overview is reloaded through handler message 0 on each resume and, with a delay, on leaving
 * the details panel. In the details panel, products typed into the autocomplete field are inserted
 * into the database. Server suggestions are fetched with Volley whenever the suggestions adapter's
 * filter runs. mDetailsEntries is one list shared by the details and edit adapters, so both show
 * the same products.
 */
package pl.pririvik.shoppinglist;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.pririvik.R;
import pl.pririvik.api.PririvikVolleyAPI;
import pl.pririvik.base.BaseNoCounterActivity;
import pl.pririvik.database.DBManager;
import pl.pririvik.dialog.CustomDialogTwoBtns;
import pl.pririvik.model.DBUserShoppingList;
import pl.pririvik.model.DBUserShoppingListProduct;
import pl.pririvik.model.ShoppingListEntry;
import pl.mm.AnimatingLinearLayout;
import pl.mm.MMJsonObjectRequest;
import pl.mm.Utils;

public class ShoppingListActivity extends BaseNoCounterActivity 
{
	/**
	 * listView shows the overview rows, lvElements the products of the opened list in the details
	 * panel, and lvEditElements those same products in the edit panel.
	 */
	private ListView listView;
	private ListView lvElements;
	private ListView lvEditElements;
	
	private AnimatingLinearLayout shoppingListView;
	private AnimatingLinearLayout shoppingListDetailsView;
	private AnimatingLinearLayout shoppingListEditView;
	
	private TextView listItemNazwa;
	private TextView listItemData;
	
	private EditText etNazwaListy;
	
	private ShoppingListArrayAdapter mAdapter;
    /**
     * Backing list of mAdapter, rebuilt from the database by getShoppingLists.
     */
    private ArrayList<ShoppingListEntry> mEntries;
    private ShoppingListDetailsArrayAdapter mDetailsAdapter;
    /**
     * One instance is held by both mDetailsAdapter and mEditAdapter, so it is only ever cleared
     * and refilled, never replaced.
     */
    private ArrayList<DBUserShoppingListProduct> mDetailsEntries;
    private ShoppingListEditArrayAdapter mEditAdapter;
    
    /**
     * widok is 0, 1 or 2 for overview, details or edit panel; zWidoku is 0 when the edit panel
     * came from the overview, 1 when it came from details, and 2 once handleBack has left the edit
     * panel.
     */
    private int widok 	= 0;
    private int zWidoku = 0;
    
    private AutoCompleteTextView tvAutocomplete;
    private ShoppingListDetailsSuggestionsArrayAdapter mDetailsSuggestionsAdapter;
    /**
     * Filled only by the response handler in getProductsSuggestions; it is the list behind the
     * autocomplete dropdown.
     */
    private ArrayList<DBUserShoppingListProduct> mSuggestionsEntries;

    /**
     * shoppingList is the entry last tapped in the overview; currentShoppingList is the list open
     * in details and becomes null in goDodaj, goZapisz and usunListe, which tells the edit panel a
     * new list from a rename.
     */
    private ShoppingListEntry shoppingList;
    private ShoppingListEntry currentShoppingList;
    
    /**
     * Message 0 reloads the overview; handleBack sends it with a 400 ms delay when details are
     * closed.
     */
    private Handler handler;

    private double sumaCenyListy = 0;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
        setTheme(R.style.AppBaseTheme);
        setContentView(R.layout.activity_shopping_list);
        
        listView 			= (ListView) findViewById(R.id.list);
        mEntries 			= new ArrayList<ShoppingListEntry>();
        mAdapter 			= new ShoppingListArrayAdapter(this, 0, mEntries);
        // A tap opens that list in details, marking the overview as its origin through zWidoku =
        // 0.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(final AdapterView<?> parent, 
            						final View view, 
            						final int position, 
            						final long id) 
            {
            	shoppingList = mEntries.get(position);
            	zWidoku = 0;
            	goListDetails(shoppingList);
            	
            	shoppingListView.hide();
            	shoppingListDetailsView.show();
            }
        });
        listView.setAdapter(mAdapter);
        
        lvElements 			= (ListView) findViewById(R.id.lvElements);
        mDetailsEntries		= new ArrayList<DBUserShoppingListProduct>();
        mDetailsAdapter 	= new ShoppingListDetailsArrayAdapter(this, 0, mDetailsEntries);
        lvElements.setAdapter(mDetailsAdapter);
        
        lvEditElements 		= (ListView) findViewById(R.id.lvEditElements);
        // Bound to the same mDetailsEntries as mDetailsAdapter, so products removed in the edit
        // panel also leave the details panel.
        mEditAdapter 		= new ShoppingListEditArrayAdapter(this, 0, mDetailsEntries);
        lvEditElements.setAdapter(mEditAdapter);
        
        shoppingListView 		= (AnimatingLinearLayout) findViewById(R.id.shoppingListView);
        shoppingListDetailsView = (AnimatingLinearLayout) findViewById(R.id.shoppingListDetailsView);
        shoppingListEditView 	= (AnimatingLinearLayout) findViewById(R.id.shoppingListEditView);
        
        listItemNazwa		= (TextView) findViewById(R.id.nazwa);
        listItemData		= (TextView) findViewById(R.id.data);
        
        tvAutocomplete		= (AutoCompleteTextView) findViewById(R.id.tvAutocomplete);
        mSuggestionsEntries = new ArrayList<DBUserShoppingListProduct>();
		// This adapter's filter starts the server lookup as the user types, and a tap on one of
		// its rows adds that product.
		mDetailsSuggestionsAdapter = new ShoppingListDetailsSuggestionsArrayAdapter(this, 
																	 		   		0, 
																	 		   		mSuggestionsEntries);
		tvAutocomplete.setAdapter(mDetailsSuggestionsAdapter);
		// Text input with IME_ACTION_DONE gives the keyboard a Done key, which
		// autocompleteInputListener turns into adding the typed product.
		tvAutocomplete.setRawInputType(InputType.TYPE_CLASS_TEXT);
		tvAutocomplete.setImeOptions(EditorInfo.IME_ACTION_DONE);
		tvAutocomplete.setOnEditorActionListener(autocompleteInputListener);
		
        etNazwaListy		= (EditText) findViewById(R.id.etNazwaListy);
        etNazwaListy.setRawInputType(InputType.TYPE_CLASS_TEXT);
        etNazwaListy.setImeOptions(EditorInfo.IME_ACTION_DONE);
        etNazwaListy.setOnEditorActionListener(editListInputListener);
        
        // A Handler built without a Looper binds to the creating thread's looper, here the main
        // thread, so the reload in handleMessage runs on the UI thread.
        handler = new Handler()
        {
        	@Override
        	public void handleMessage(Message msg) 
        	{
        		if (msg.what == 0)
        		{
        			getShoppingLists();
        		}
        		
        		super.handleMessage(msg);
        	}
        };
    }
	
	/**
	 * Handles Done in the list name field and returns true for every action, so the key event is
	 * always consumed.
	 */
	private TextView.OnEditorActionListener editListInputListener = new TextView.OnEditorActionListener() 
	{
	    @Override
	    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) 
	    {
	        if (actionId == EditorInfo.IME_ACTION_DONE)
	        {
	        	Utils.hideSoftKeyboard((Activity) mContext);
	        	// A list opened for renaming is saved as back saves it; only a new list is added.
	        	if (currentShoppingList != null)
	        	{
	        		handleBack();
	        	}
	        	else
	        	{
	        		goZapisz(null);
	        	}
	        }
	        
	        return true;
	    }
	};
	
	/**
	 * Done in the product field adds the typed text as a product without a product id; it consumes
	 * every action.
	 */
	private TextView.OnEditorActionListener autocompleteInputListener = new TextView.OnEditorActionListener() 
	{
	    @Override
	    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) 
	    {
	    	if (actionId == EditorInfo.IME_ACTION_DONE)
	        {
		    	addCustomProductToList(null);
	        }
	        
	        return true;
	    }
	};
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// The overview is reloaded from the database on each resume, so changes made while away
		// are shown.
		handler.sendEmptyMessage(0);
	}
	
	@Override
    public void onBackPressed() 
	{
		handleBack();
    }
	
	public void backWithButton(View v)
	{
		handleBack();
	}
	
	/**
	 * Dispatches on widok: 0 leaves through the default back behaviour, 1 returns from details to
	 * the overview, and 2 leaves the edit panel for the overview or details depending on zWidoku
	 * and currentShoppingList.
	 */
	private void handleBack()
	{
		switch(widok)
		{
			case 0:
			{
				// Calls the base class's onBackPressed, since this class's override calls
				// handleBack and would loop.
				super.onBackPressed();
			}
			break;
			
			case 1:
			{
				widok = 0;
				// The reload runs 400 ms later while the panels switch at once.
				handler.sendEmptyMessageDelayed(0, 400);
				shoppingListDetailsView.hideBack();
				shoppingListView.showBack();
			}
			break;
			
			case 2:
			{
				// For a new list (opened from the overview, or from details by goDodaj, which clears
				// currentShoppingList), back leaves for the overview without saving. When opened
				// from details to rename, back first saves the edited name through saveList.
				if (zWidoku == 0 || currentShoppingList == null)
				{
					// Hides the keyboard opened for etNazwaListy.
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(etNazwaListy.getWindowToken(), 0);

					widok = 0;
					shoppingListEditView.hideBack();
					shoppingListView.showBack();
				}
				else
				{
					// saveList writes the edited name and reloads the overview before the details
					// panel is shown again.
					saveList();
					widok = 1;
					shoppingListEditView.hideBack();
					shoppingListDetailsView.showBack();
					
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(etNazwaListy.getWindowToken(), 0);
				}
				
				// Set in both branches, so after any exit from the edit panel zWidoku no longer
				// says where it was opened from.
				zWidoku = 2;
			}
			break;
		}
	}
	
	/**
	 * Opens the edit panel for a new list; nulling currentShoppingList makes both Done and back
	 * treat the panel as a new list, and zWidoku keeps the panel it came from.
	 */
	public void goDodaj(View v)
	{
		currentShoppingList = null;
		
		mEditAdapter.notifyDataSetChanged();
		etNazwaListy.setText("");
		
		zWidoku = widok;
		
		switch(widok)
		{
			case 0:
			{	
				// A new list has no products, so the product list is hidden and the save button
				// shown; the details panel is hidden too in case it was left visible.
				lvEditElements.setVisibility(View.GONE);
				findViewById(R.id.buttonSaveList).setVisibility(View.VISIBLE);
				shoppingListView.hide();
				shoppingListDetailsView.hide(false);
				shoppingListEditView.show();
				
			}
			break;
			
			case 1:
			{
				// From details only the panels swap; lvEditElements and the save button keep the
				// visibility they had before.
				shoppingListDetailsView.hide();
				shoppingListEditView.show();
			}
			break;
		}
				
		// Set after either case; when widok was already 2 neither case runs and it stays 2.
		widok = 2;
	}
	
	/**
	 * Opens the edit panel to rename the open list, returning at once if none is open; the name is
	 * prefilled from the details header, and the save button is hidden because Done and back both
	 * save through saveList.
	 */
	public void goEdytuj(View v)
	{
		if (currentShoppingList == null)
		{
			return;
		}
		
		etNazwaListy.setText(listItemNazwa.getText());
		mEditAdapter.notifyDataSetChanged();
		
		lvEditElements.setVisibility(View.VISIBLE);
		
		if (mDetailsEntries.size() > 0)
		{
			lvEditElements.setVisibility(View.VISIBLE);
		}
		
		shoppingListDetailsView.hide();
		shoppingListEditView.show();
		
		zWidoku = 1;
		widok 	= 2;
		
		findViewById(R.id.buttonSaveList).setVisibility(View.GONE);
	}
	
	/**
	 * Prepares the details panel for one list: sets widok to 1, fills the name and creation-date
	 * header, and reloads that list's products by its local id.
	 */
	public void goListDetails(ShoppingListEntry shoppingList)
	{		
		sumaCenyListy = 0;
		
		widok = 1;
		currentShoppingList = shoppingList;
		
		listItemNazwa.setText(shoppingList.getNazwa());
		listItemData.setText(getString(R.string.utworzono) + " " + shoppingList.getData());
		
		DBManager dbManager = new DBManager(this);
		
		// Clearing and refilling keeps the ArrayList instance that both detail adapters hold;
		// assigning a new list would leave them showing the old one.
		mDetailsEntries.clear();
		mDetailsEntries.addAll(dbManager.getShoppingListProductsByLocalId(currentShoppingList.mIdLocal));
		dbManager.close();
		mDetailsAdapter.notifyDataSetChanged();
    }
	
	/**
	 * Rebuilds the overview from every stored list whose status is below 2, since usunListe marks
	 * removed lists with status 2; with statuses 0, 1 and 2, only the first two appear.
	 */
	private void getShoppingLists()
	{
		mEntries.clear();
		
		DBManager dbManager = new DBManager(this);
		
		ArrayList<DBUserShoppingList> userShoppingLists = dbManager.getShoppingLists();
		dbManager.close();
		
		for (DBUserShoppingList userShoppingList : userShoppingLists)
		{
			if (userShoppingList.status < 2)
			{
				// The entry gets the server id, name and creation date; the local id, used for all
				// later database calls, is set right after.
				ShoppingListEntry entry = new ShoppingListEntry(userShoppingList.id, 
																userShoppingList.list_name, 
																userShoppingList.creation_date,
																null);
				entry.mIdLocal = userShoppingList.localId;
				mEntries.add(entry);
			}
		}
		
		if (mEntries.size() > 0)
	    {
	        // Newest lists come first.
	        Collections.sort(mEntries, new ListCreateTimeComparator());
	    }
		
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Compares the date strings in reverse (rhs against lhs), giving descending order; with the
	 * fixed-width "yyyy-MM-dd HH:mm:ss" text written by goZapisz, string order matches time order.
	 */
	public class ListCreateTimeComparator implements Comparator<ShoppingListEntry>
  	{
		@Override
		public int compare(ShoppingListEntry lhs, ShoppingListEntry rhs) 
		{
			return rhs.getData().compareTo(lhs.getData());
		}
  	}
	
	/**
	 * Requests product suggestions for term only when the network is available, cancelling earlier
	 * requests tagged "suggestions" so only the latest term can refill the dropdown. The term is
	 * trimmed and URL-encoded in UTF-8, so " ice cream " becomes "ice+cream" in "&term=ice+cream"
	 * after api.url; if the encoding is unsupported the trimmed raw term is sent.
	 */
	public void getProductsSuggestions(String term)
	{
		if (Utils.isNetworkAvailable(mContext))
		{
			queue.cancelAll("suggestions");
			String urlSuffix = "productautocomplete";
			PririvikVolleyAPI api = new PririvikVolleyAPI(mContext, urlSuffix);
			String encodedTerm;
			try
			{
				encodedTerm = URLEncoder.encode(term.trim(), "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				encodedTerm = term.trim();
			}
			String urlString = String.format("%s&term=%s", api.url, 
										   					encodedTerm);
			MMJsonObjectRequest jsonRequest = new MMJsonObjectRequest(Request.Method.GET, 
																	  urlString, 
																	  null, 
					new Response.Listener<JSONObject>()
					{
						@Override
						public void onResponse(JSONObject response) 
						{
							try
							{
								Utils.logD(response.toString(4));
								
								// A result of 0 means success; any other value only shows an error
								// toast and leaves the old suggestions in place.
								int statusCode = response.getInt("result");
								if (statusCode == 0)
								{
									// Cleared before parsing, so the dropdown holds only this
									// response's products.
									mSuggestionsEntries.clear();
									JSONArray suggestionsArray = response.getJSONArray("sugestions");
									if (suggestionsArray != null)
									{
										for (int i = 0; i < suggestionsArray.length(); i++) 
							            {
											try 
											{
												// Each entry needs product_name and product_id; a
												// missing one skips just that entry, while a missing
												// price becomes NaN through optDouble.
												JSONObject jsonObject = suggestionsArray.getJSONObject(i);
												DBUserShoppingListProduct listProduct = new DBUserShoppingListProduct();
												listProduct.price = (float) jsonObject.optDouble("price");
												listProduct.item_name = jsonObject.getString("product_name");
												listProduct.product_id = jsonObject.getInt("product_id");
												mSuggestionsEntries.add(listProduct);
											} 
											catch (JSONException e)
											{
												e.printStackTrace();
											} 
							            }
									}
									
									mDetailsSuggestionsAdapter.notifyDataSetChanged();
									
									// The adapter's filter publishes no results, so the dropdown
									// is opened here once new data is in.
									if (!tvAutocomplete.isPopupShowing())
									{
										tvAutocomplete.showDropDown();
									}
								} 
								else
								{
									Utils.tosterLong(getString(R.string.blad_pobierania_danych), mContext);
								}
							} 
							catch (JSONException e)
							{
								e.printStackTrace();
							}
						}
					},
					new Response.ErrorListener() 
					{
						@Override
						public void onErrorResponse(VolleyError error) 
						{
							// Failed requests are only printed; the dropdown keeps its old
							// content.
							error.printStackTrace();
						}
					});
			// The tag lets the next call's cancelAll drop this request if it is still pending.
			jsonRequest.setTag("suggestions");
			queue.add(jsonRequest);
		}
	}
	
	/**
	 * Adds the typed text as a product with only a name; an empty field shows a toast and adds
	 * nothing.
	 */
	public void addCustomProductToList(View v)
	{
		String productName = tvAutocomplete.getText().toString();
		
		if (productName.length() == 0)
		{
			Utils.tosterLong(getString(R.string.error_nazwa_produktu), mContext);
			return;
		}
		
		DBUserShoppingListProduct product = new DBUserShoppingListProduct();
		product.item_name = productName.trim();
		addProductToList(product);
	}
	
	/**
	 * Inserts a copy of product's name and product id into the database under the open list's
	 * local id, then shows product itself in details. Needs currentShoppingList set, which holds
	 * while the details panel is open. Called for typed text and for tapped suggestions.
	 */
	public void addProductToList(DBUserShoppingListProduct product)
	{
		tvAutocomplete.dismissDropDown();
		tvAutocomplete.setText("");
		
		DBUserShoppingListProduct shoppingListProduct = new DBUserShoppingListProduct();
		shoppingListProduct.item_name = product.item_name;
		shoppingListProduct.product_id = product.product_id;
		
		shoppingListProduct.shopping_list_id_local = currentShoppingList.mIdLocal;
		
		DBManager dbManager = new DBManager(this);
		dbManager.addNewShoppingListProduct(shoppingListProduct, true);
		
		// The local id of the new row is read back as the last product of this list and stored on
		// the displayed object, which deleteItemFromList and the checkbox listener later use.
		product.id_local = dbManager.getIdLastShoppingListProduct(currentShoppingList.mIdLocal);
		
		dbManager.close();
		
		mDetailsEntries.add(product);
		mDetailsAdapter.notifyDataSetChanged();
		// Scrolls to the new last row.
		lvElements.smoothScrollToPosition(mDetailsEntries.size()-1);
	}
	
	/**
	 * Removes the product from the shared list and from the database by list and product local
	 * ids; the list id comes from shoppingList, the entry last tapped in the overview. Both
	 * adapters are notified because both show mDetailsEntries.
	 */
	public void deleteItemFromList(DBUserShoppingListProduct product)
	{
		mDetailsEntries.remove(product);
		DBManager dbManager = new DBManager(this);
		dbManager.removeOneShoppingListProductsByLocalId(shoppingList.mIdLocal, product.id_local);
		dbManager.close();
		
		mEditAdapter.notifyDataSetChanged();
		mDetailsAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Renames the open list; an empty name shows a toast and saves nothing. The database gets the
	 * trimmed name while the header shows the text as typed, and the overview is reloaded.
	 */
	public void saveList()
	{
		String nazwaListy = etNazwaListy.getText().toString();
		if (nazwaListy.length() == 0)
		{
			Utils.tosterLong(getString(R.string.error_nazwa_listy), mContext);
			return;
		}
		
		DBManager dbManager = new DBManager(this);
		dbManager.updateShoppingListName(currentShoppingList.mIdLocal, nazwaListy.trim());
		dbManager.close();
		listItemNazwa.setText(nazwaListy);
		
		getShoppingLists();
	}
	
	/**
	 * Creates a new list from the name field, stamped with the current time, then returns to the
	 * overview and reloads it so the new list appears first. An empty name shows a toast and keeps
	 * the edit panel open.
	 */
	public void goZapisz(View v)
	{
		String nazwaListy = etNazwaListy.getText().toString();
		if (nazwaListy.length() == 0)
		{
			Utils.tosterLong(getString(R.string.error_nazwa_listy), mContext);
			return;
		}
		
		DBManager dbManager = new DBManager(this);
		DBUserShoppingList userShoppingList = new DBUserShoppingList();
		userShoppingList.list_name = nazwaListy.trim();
		userShoppingList.creation_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		dbManager.addNewShoppingList(userShoppingList, 1);
		dbManager.close();
		
		widok = 0;
		
		currentShoppingList = null;
		
		getShoppingLists();
		
		shoppingListEditView.hideBack();
		shoppingListView.showBack();
		
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etNazwaListy.getWindowToken(), 0);
	}
	
	/**
	 * Asks for confirmation; only the first button calls usunListe, the second just closes the
	 * dialog.
	 */
	public void goUsun(View v)
	{
		CustomDialogTwoBtns dialog;
		dialog = new CustomDialogTwoBtns(getString(R.string.lista_usun_tytul), 
					   					 getString(R.string.lista_usun_tresc), 
					   					 getString(R.string.tak), getString(R.string.nie), 
				new View.OnClickListener() 
				{
					@Override
					public void onClick(View v)
					{
						usunListe();
					}
				}, new View.OnClickListener() 
				{
					@Override
					public void onClick(View v)
					{
					}
				});
		
		dialog.setStyle(CustomDialogTwoBtns.STYLE_NO_FRAME, 0);
        dialog.show(getSupportFragmentManager(), "Dialog");
	}
	
	private void usunListe()
	{
		// lista serwerowa przenosi listę do statusu 2
		// lista usuwana (nasza) szukana po localId i status ustawiony na 2
		DBManager dbManager = new DBManager(this);
		
		// An id of 0 selects the lookup by local id; any other id is used as is. Both paths set
		// status 2, which getShoppingLists skips.
		if (currentShoppingList.getId() == 0)
		{
			dbManager.setShoppingListStatusByLocalId(currentShoppingList.mIdLocal, 2);
		}
		else
		{
			dbManager.setShoppingListStatus(currentShoppingList.getId(), 2);
		}
		
		dbManager.close();
		
		// The list is no longer open, so the overview is shown and reloaded.
		currentShoppingList = null;
		widok 				= 0;
		
		shoppingListView.showBack();
		shoppingListDetailsView.hideBack();
		
		getShoppingLists();
		
		// Emptying the shared list keeps both product views from showing the removed list's
		// products.
		mDetailsEntries.clear();
		
		mEditAdapter.notifyDataSetChanged();
		mDetailsAdapter.notifyDataSetChanged();
	}
}
