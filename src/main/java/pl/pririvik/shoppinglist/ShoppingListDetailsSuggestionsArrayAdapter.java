/*
 * Supplies the autocomplete dropdown with server suggestions and turns a tap on a suggestion into
 * a call to the activity's addProductToList. Its Filter does no local filtering. For input of at
 * least three characters it asks the activity to fetch suggestions, and that request's response
 * refills the shared list and opens the dropdown. The context passed in must be a
 * ShoppingListActivity, since both paths cast it.
 */
package pl.pririvik.shoppinglist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.List;

import pl.pririvik.R;
import pl.pririvik.model.DBUserShoppingListProduct;

public class ShoppingListDetailsSuggestionsArrayAdapter extends ArrayAdapter<DBUserShoppingListProduct> 
{
	private Context mContext;
	/**
	 * The same list as the activity's mSuggestionsEntries, so a tap reads what the last response
	 * put there.
	 */
	private List<DBUserShoppingListProduct> objectsList;
	
	private View.OnClickListener goOnClickHandler = new View.OnClickListener() 
	{
	    @Override
	    public void onClick(View v) 
	    {
	    	// The position comes from the label tag set in getView.
	    	int position = Integer.parseInt(v.getTag().toString());
	    	DBUserShoppingListProduct obj = objectsList.get(position);
	    	((ShoppingListActivity)mContext).addProductToList(obj);
	    }
	};
	
	public ShoppingListDetailsSuggestionsArrayAdapter(Context context, int textViewResourceId, List<DBUserShoppingListProduct> objects) 
	{
		super(context, textViewResourceId, objects);
		mContext 	 = context;
		objectsList	 = objects;
	}
	
	private class ViewHolder
	{
		TextView label;
		TextView cena;
		
		public ViewHolder(View rowView)
		{
			label	= (TextView) rowView.findViewById(R.id.label);
			cena 	= (TextView) rowView.findViewById(R.id.cena);
			
			rowView.setTag(this);
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View rowView = convertView;
		if (rowView == null)
		{
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.part_shoppinglist_details_suggestions_row, null);
		}
		
		ViewHolder holder = (ViewHolder) rowView.getTag(R.id.id_holder);
		if (holder == null)
		{
			holder = new ViewHolder(rowView);
			rowView.setTag(R.id.id_holder, holder);
		}
		
		DBUserShoppingListProduct data = getItem(position);
		// The position is stored on the label so the one shared click handler knows which
		// suggestion was tapped.
		holder.label.setTag(position);
		holder.label.setOnClickListener(goOnClickHandler);
		holder.cena.setText("");
		holder.label.setText(data.item_name);
		
		return rowView;
	}
	
	/**
	 * Returns a new Filter on each call; performFiltering runs on the filter's worker thread and
	 * only starts the network request.
	 */
	@Override
    public Filter getFilter()
	{
		return new Filter()
		{
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results)
			{
				
			}
			
			@Override
			protected FilterResults performFiltering(CharSequence constraint) 
			{
				// "mi" sends nothing, while "mil" does; trimming happens after the length check,
				// so "  a" passes and sends "a".
				if (constraint != null && constraint.length() >= 3) 
                { 
					((ShoppingListActivity) mContext).getProductsSuggestions(constraint.toString().trim()); 
                }
				// No results are returned and publishResults is empty, so the dropdown's content
				// changes only when the suggestions response arrives.
				return null;
			}
		};
    }
}
