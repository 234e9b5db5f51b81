/*
 * Renders each NotificationsEntry as a row that shows only its message text, in an Arial font
 * loaded from the app's assets. getView reuses recycled rows and keeps a ViewHolder under the
 * R.id.id_holder tag. This way the text view lookup and typeface setup happen once per row rather
 * than on every bind.
 */
package pl.pririvik.notifications;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.List;

import pl.pririvik.R;
import pl.pririvik.model.NotificationsEntry;

public class NotificationsArrayAdapter extends ArrayAdapter<NotificationsEntry>{

    private Typeface tf_arial;
    private NumberFormat nf;

    public NotificationsArrayAdapter(Context c, int resId, List<NotificationsEntry> objects){
        super(c, resId, objects);
        // The font file is loaded once per adapter and applied by every ViewHolder.
        tf_arial = Typeface.createFromAsset(c.getAssets(), "fonts/arial.ttf");

        nf = NumberFormat.getInstance();
        nf.setMinimumFractionDigits(1);
        nf.setMaximumFractionDigits(2);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.part_notification_row, null);
        }

        // A recycled row already carries its holder under this key; a freshly inflated one has
        // none and gets one below.
        ViewHolder holder = (ViewHolder) convertView.getTag(R.id.id_holder);

        if (holder == null) {
            holder = new ViewHolder(convertView);
            convertView.setTag(R.id.id_holder, holder);
        }


        final NotificationsEntry ce = getItem(position);

        // A null or literal "null" message leaves the text view empty.
        if(ce.getMessage() != null && !ce.getMessage().equals("null"))
            holder.tresc.setText(ce.getMessage());
        else
            holder.tresc.setText("");


        return convertView;

    }

    private class ViewHolder {
        TextView tresc;
        public ViewHolder(View row) {
            tresc = (TextView) row.findViewById(R.id.tresc);
            tresc.setTypeface(tf_arial);
            // Also stores the holder as the row's plain tag, though getView reads only the keyed
            // tag.
            row.setTag(this);
        }
    }
}
