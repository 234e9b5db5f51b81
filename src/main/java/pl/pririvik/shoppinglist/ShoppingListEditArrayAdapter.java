/*
 * Binds shopping-list products to editable rows that show a label, an always-empty price and an
 * unticked checkbox. getView reuses row views and keeps their child views in a holder stored under
 * a keyed tag. It stores each row's position on its checkbox. One shared click listener reads that
 * position back, finds the product and asks the hosting activity to delete it.
 */
package pl.pririvik.shoppinglist;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

import pl.pririvik.R;
import pl.pririvik.model.DBUserShoppingListProduct;

/**
 * Adapter listy zakupów w trybie edycji.
 * 
 * Kliknięcie checkboxa w wierszu usuwa pozycję z listy.
 */
public class ShoppingListEditArrayAdapter extends ArrayAdapter<DBUserShoppingListProduct> {

    private Context mContext;
    private List<DBUserShoppingListProduct> objectsList;
    /**
     * Loaded once per adapter and applied by every holder, so rows never read the font asset
     * themselves.
     */
    private Typeface tf_arial;

    public ShoppingListEditArrayAdapter(Context context, int textViewResourceId, List<DBUserShoppingListProduct> objects) {

        super(context, textViewResourceId, objects);

        this.mContext = context;
        this.objectsList = objects;

        tf_arial = Typeface.createFromAsset(context.getAssets(), "fonts/arial.ttf");
    }

    /**
     * Created once per row view: it finds the three children and sets the typeface on the two text
     * views.
     */
    private class ViewHolder {

        TextView label;
        TextView price;
        CheckBox checkbox;

        public ViewHolder(View v) {

            label = (TextView) v.findViewById(R.id.label);
            price = (TextView) v.findViewById(R.id.price);
            checkbox = (CheckBox) v.findViewById(R.id.checkbox);
            
            label.setTypeface(tf_arial);
            price.setTypeface(tf_arial);

            v.setTag(this);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent ignores the row root's layout parameters.
            convertView = vi.inflate(R.layout.part_shoppinglist_listedit_row, null);
        }

        // get holder
        holder = (ViewHolder) convertView.getTag(R.id.id_holder);
        // A freshly inflated view has no keyed tag, so each row view gets exactly one holder;
        // recycled views reuse theirs.
        if (holder == null) {
            holder = new ViewHolder(convertView);
            convertView.setTag(R.id.id_holder, holder);
        }

        // dane
        DBUserShoppingListProduct product = getItem(position);

        // pozycja wiersza jako tag checkboxa
        holder.checkbox.setTag(position);
        // The listener is shared by all rows, so the position tag is its only way to know which
        // row was clicked.
        holder.checkbox.setOnClickListener(goOnClickHandler);
        // A recycled row may still be ticked from the item it last showed.
        holder.checkbox.setChecked(false);

        // Cleared on every bind, so a recycled row never keeps text from an earlier item.
        holder.price.setText("");
        holder.label.setText(product.item_name);

        return convertView;
    }

    /*
     * usunięcie klikniętej pozycji z listy zakupów
     */
    private View.OnClickListener goOnClickHandler = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag is the Integer set in getView; toString and parseInt turn it back into the
            // index. objectsList is the list given to super, so that index matches getItem.
            int position = Integer.parseInt(v.getTag().toString());
            final DBUserShoppingListProduct product = objectsList.get(position);

            // Requires the context to be a ShoppingListActivity; any other context throws
            // ClassCastException. Removing the item and refreshing the list are left to the
            // activity.
            ShoppingListActivity activity = (ShoppingListActivity) mContext;
            activity.deleteItemFromList(product);
        }
    };
    
}
