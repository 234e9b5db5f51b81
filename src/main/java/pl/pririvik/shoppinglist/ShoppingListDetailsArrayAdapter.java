/*
 * Binds each product of the open list to a row whose checkbox is labelled with the item name and
 * shows its checked flag. Toggling the checkbox writes the flag to the product object and to the
 * database through setProductAsChecked, keyed by list local id and product local id. The price
 * text is always emptied. Rows keep a ViewHolder under the id_holder tag, and the checkbox
 * listener is attached only when that holder is created.
 */
package pl.pririvik.shoppinglist;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.List;

import pl.pririvik.R;
import pl.pririvik.database.DBManager;
import pl.pririvik.model.DBUserShoppingListProduct;

public class ShoppingListDetailsArrayAdapter extends ArrayAdapter<DBUserShoppingListProduct> 
{
	private Context mContext;
	
	private Typeface tf_arial;
	
	public ShoppingListDetailsArrayAdapter(Context context, int textViewResourceId, List<DBUserShoppingListProduct> objects) 
	{
		super(context, textViewResourceId, objects);
		mContext = context;
		
		// Loaded once and set on every row's checkbox and price view.
		tf_arial 	= Typeface.createFromAsset(context.getAssets(), "fonts/arial.ttf");
	}
	
	private class ViewHolder
	{
		TextView price;
		CheckBox checkbox;
		
		public ViewHolder(View rowView)
		{
			price	= (TextView) rowView.findViewById(R.id.price);
			checkbox = (CheckBox) rowView.findViewById(R.id.checkbox);
			
			checkbox.setTypeface(tf_arial);
			price.setTypeface(tf_arial);
			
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
			rowView = inflater.inflate(R.layout.part_shoppinglist_details_row, null);
		}
		
		ViewHolder holder = (ViewHolder) rowView.getTag(R.id.id_holder);
		if (holder == null)
		{
			holder = new ViewHolder(rowView);
			rowView.setTag(R.id.id_holder, holder);
			
			// Attached once per row view, so it finds its product from the position stored in the
			// checkbox tag, not from a captured item.
			holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
				{
					DBUserShoppingListProduct sLPObject = getItem((Integer) buttonView.getTag());
					sLPObject.checked = isChecked;
					
					DBManager dbManager = new DBManager(mContext);
					dbManager.setProductAsChecked(sLPObject.shopping_list_id_local, 
												  sLPObject.id_local, 
												  isChecked);
					dbManager.close();
				}
			});
		}
				
		DBUserShoppingListProduct listProduct = getItem(position);
		// The tag is updated before setChecked, so if reusing a row changes the box state, the
		// listener it fires writes the new item's own value. A row moved from position 3 to 7 tags
		// 7 first, then applies item 7's flag.
		holder.checkbox.setTag(position);
		holder.checkbox.setChecked(listProduct.checked);
		holder.price.setText("");
		holder.checkbox.setText(listProduct.item_name);
		
		return rowView;
	}
}
