/*
 * Shows a list of filter entries as clickable rows and narrows it by a case-insensitive substring
 * match on each entry's name. The full set stays in mItemsOriginalArray, and every search scans
 * it. performFiltering does that scan off the UI thread, and publishResults then points mItems at
 * the matches and refills the adapter's own list, so the count and getView agree. A row click
 * reads the row's position tag, looks the entry up in mItems and passes its id to RecipesActivity,
 * so the Context given here must be that activity.
 */
package pl.pririvik.recipes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import pl.pririvik.R;
import pl.pririvik.model.RecipesFiltersEntry;

public class RecipesFiltersArrayAdapter extends ArrayAdapter<RecipesFiltersEntry> implements Filterable {
    private Context mContext;
    /**
     * mItems is what getView and the click handler index by position, while mItemsOriginalArray is
     * the unfiltered set every search starts from.
     */
    private ArrayList<RecipesFiltersEntry> mItems, mItemsOriginalArray;
    private ItemsFilter mFilter;
    /**
     * Chooses which row layout getView inflates; it is set only in the constructor.
     */
    private boolean mGroups;

    public RecipesFiltersArrayAdapter(Context context, int layoutResourceId, ArrayList<RecipesFiltersEntry> items, boolean groups) {
        super(context, layoutResourceId, new ArrayList<>(items));
        this.mContext = context;
        mGroups = groups;

        // super and both lists get copies of items, so clear() and add() in publishResults
        // change only the adapter's own list, never the caller's full set.
        mItems = new ArrayList<>();
        mItems.addAll(items);
        mItemsOriginalArray = new ArrayList<>();
        mItemsOriginalArray.addAll(items);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A new row is inflated only when the list offers no recycled row, and the layout follows
        // mGroups.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(mGroups) {
                row = inflater.inflate(R.layout.part_recipes_filters_row_groups, null);
            }
            else {
                row = inflater.inflate(R.layout.part_recipes_filters_row, null);
            }

        }

        // The holder is kept under its own tag key, so a recycled row skips the findViewById
        // lookups.
        ViewHolder holder = (ViewHolder) row.getTag(R.id.id_holder);
        if (holder == null) {
            holder = new ViewHolder(row);
            row.setTag(R.id.id_holder, holder);
        }

        RecipesFiltersEntry item = mItems.get(position);
        // The position is stored on the clickable layout rather than captured, because rows are
        // recycled; goOnClickHandler parses it back.
        holder.recipe_row_item.setTag(position);
        holder.recipe_row_item.setOnClickListener(goOnClickHandler);

        // A null name, or the literal text "null", is not written to the row.
        if(item.getName() != null && !item.getName().equals("null")) {
            holder.name.setText(item.getName());
        }

        return row;
    }

    private class ViewHolder {
        LinearLayout recipe_row_item;
        TextView name;

        public ViewHolder(View row) {
            recipe_row_item = (LinearLayout)row.findViewById(R.id.recipe_row_item);
            name = (TextView) row.findViewById(R.id.name);
            row.setTag(this);
        }
    }

    private View.OnClickListener goOnClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int position = Integer.parseInt(view.getTag().toString());
            // The position indexes mItems, the currently filtered list, so it matches the entry
            // the row showed; the cast below requires the Context to be a RecipesActivity.
            RecipesFiltersEntry item = mItems.get(position);
            ((RecipesActivity)mContext).handleFilters(item.getId());
        }
    };


    @Override
    public Filter getFilter() {
        // One filter is created on first request and reused afterwards.
        if (mFilter == null) {
            mFilter = new ItemsFilter();
        }
        return mFilter;
    }

    private class ItemsFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence phrase) {

            // Lowercasing both the phrase and each name makes the match case-insensitive; e.g. the
            // phrase "Soup" matches the name "Tomato soup".
            phrase = phrase.toString().toLowerCase();
            FilterResults filterResults = new FilterResults();
            // An empty phrase returns the whole original list instead of an empty result.
            if (phrase.toString().length() > 0) {
                ArrayList<RecipesFiltersEntry> filteredItems = new ArrayList<>();

                for (int i = 0, l = mItemsOriginalArray.size(); i < l; i++) {
                    RecipesFiltersEntry item = mItemsOriginalArray.get(i);

                    if (item.getName().toLowerCase().contains(phrase)) {
                        filteredItems.add(item);
                    }
                }

                filterResults.count = filteredItems.size();
                filterResults.values = filteredItems;
            } else {
                synchronized (this) {
                    filterResults.values = mItemsOriginalArray;
                    filterResults.count = mItemsOriginalArray.size();
                }
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults filterResults) {
            // mItems now refers to the result list itself; for an empty phrase that is
            // mItemsOriginalArray, shared by reference.
            mItems = (ArrayList<RecipesFiltersEntry>) filterResults.values;
            notifyDataSetChanged();
            // clear() and add() change only the ArrayAdapter's internal copy, so its count follows
            // the filtered size while mItems stays as set above.
            clear();

            for (int i = 0, l = mItems.size(); i < l; i++)
                add(mItems.get(i));

            notifyDataSetInvalidated();

        }
    }
}
