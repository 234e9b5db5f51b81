/*
 * Binds each offer category entry to a row with a label and a toggle, and reports toggle taps to
 * the owning SettingsOfferActivity, so the Context must be that activity. The adapter holds the
 * list the activity refills for each page, so objectsList and getItem read the same entries.
 */
package pl.pririvik.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ToggleButton;

import java.util.List;

import pl.pririvik.R;
import pl.pririvik.model.SettingsOfferEntry;
import pl.mm.TextView_FuturaBold;

public class SettingsOfferArrayAdapter extends ArrayAdapter<SettingsOfferEntry> {
    private Context mContext;
    private List<SettingsOfferEntry> objectsList;

    public SettingsOfferArrayAdapter(Context context, int layoutResourceId, List<SettingsOfferEntry> objects) {
        super(context, layoutResourceId, objects);
        this.mContext = context;
        this.objectsList = objects;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.part_settings_row, null);
        }

        ViewHolder holder = (ViewHolder) row.getTag(R.id.id_holder);
        if (holder == null) {
            holder = new ViewHolder(row);
            row.setTag(R.id.id_holder, holder);
        }

        SettingsOfferEntry item = getItem(position);
        // The position is stored on the toggle because rows are recycled, and the click handler
        // parses it back.
        holder.toggle.setTag(position);
        holder.toggle.setOnClickListener(goOnClickHandler);

        holder.label.setText((item != null)?item.getLabel().toUpperCase():null);
        // The checked state is set from the entry on every bind, so a recycled toggle does not
        // keep the previous row's state.
        holder.toggle.setChecked(item != null && item.getChecked());

        return row;
    }

    private class ViewHolder {
        TextView_FuturaBold label;
        ToggleButton toggle;

        public ViewHolder(View row) {
            label = (TextView_FuturaBold)row.findViewById(R.id.label);
            toggle = (ToggleButton) row.findViewById(R.id.toggle);
            row.setTag(this);
        }
    }

    private View.OnClickListener goOnClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int position = Integer.parseInt(view.getTag().toString());
            SettingsOfferEntry item = objectsList.get(position);
            SettingsOfferActivity context = ((SettingsOfferActivity)mContext);

            // isChecked returns the state after the click has flipped it, and that state is stored
            // as 1 or 0 in the activity's preferences.
            boolean checked = ((ToggleButton) view).isChecked();
            if (checked) context.updatePreferences(item.getId(), 1);
            else context.updatePreferences(item.getId(), 0);

            // The entry is updated too, so the toggle keeps this state when its row is bound
            // again.
            item.mChecked = checked;
        }
    };

}
