/*
 * Fills the overview rows from ShoppingListEntry items using the part_shoppinglist_row layout. The
 * name is set in a bold Futura face and the creation date in Arial, after the utworzono string.
 * Both faces are loaded once, in the constructor. Each row view keeps a ViewHolder under the
 * id_holder tag, so a recycled row reuses its looked-up TextViews. A name that is null, the text
 * "null" or empty is replaced by the fixed placeholder text.
 */
package pl.pririvik.shoppinglist;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import pl.pririvik.R;
import pl.pririvik.model.ShoppingListEntry;

public class ShoppingListArrayAdapter extends ArrayAdapter<ShoppingListEntry>
{
	private Context mContext;
	
	private Typeface tf_arial;
	private Typeface tf_futura;
	
	public ShoppingListArrayAdapter(Context context, int textViewResourceId, List<ShoppingListEntry> objects) 
	{
		super(context, textViewResourceId, objects);
		mContext = context;
		
		// Loaded from assets once per adapter and shared by every row's holder.
		tf_arial 	= Typeface.createFromAsset(context.getAssets(), "fonts/arial.ttf");
		tf_futura	= Typeface.createFromAsset(context.getAssets(), "fonts/futura-bold.ttf");
	}
	
	private class ViewHolder
	{
		TextView nazwa;
		TextView data;
		
		public ViewHolder(View rowView)
		{
			nazwa	= (TextView) rowView.findViewById(R.id.nazwa);
			data	= (TextView) rowView.findViewById(R.id.data);
			
			nazwa.setTypeface(tf_futura);
			data.setTypeface(tf_arial);
			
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
			rowView = inflater.inflate(R.layout.part_shoppinglist_row, null);
		}
		
		// Recycled rows already carry their holder under id_holder; only a newly inflated row
		// builds one.
		ViewHolder holder = (ViewHolder) rowView.getTag(R.id.id_holder);
		if (holder == null)
		{
			holder = new ViewHolder(rowView);
			rowView.setTag(R.id.id_holder, holder);
		}
				
		ShoppingListEntry data = getItem(position);
		
		// The text "null" is treated like a missing name, so it never appears as a list name.
		if (data.getNazwa() != null && !data.getNazwa().equals("null") && data.getNazwa().length() > 0)
		{
			holder.nazwa.setText(data.getNazwa());
		}
		else
		{
			holder.nazwa.setText("BRAK NAZWY");
		}
		
		// The date line is set only when a real value is present, and emptied otherwise.
		if (data.getData() != null && !data.getData().equals("null"))
		{
			holder.data.setText(mContext.getString(R.string.utworzono) + " " + data.getData());
		}
		else
		{
			holder.data.setText("");
		}
		
		return rowView;
	}
}
