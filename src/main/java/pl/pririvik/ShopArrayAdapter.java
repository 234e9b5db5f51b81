/*
 * Binds a list of ShopEntry items to recycled rows from part_shop_row, showing name, distance,
 * street and two opening-hours lines, and wires two image buttons per row. getView reuses or
 * inflates a row and caches its child views in a ViewHolder stored under the id_holder tag. It
 * then clears every text field and fills only those whose data is present. Each button carries its
 * row position as a tag. The shared click listeners read that position back, look the entry up in
 * the constructor's list and call into the hosting ShopActivity, so the adapter must be built with
 * that activity as its context.
 */
package pl.pririvik;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.List;

import pl.pririvik.model.ShopEntry;

public class ShopArrayAdapter extends ArrayAdapter<ShopEntry> {
    /**
     * Label prefixes read once from string resources in the constructor and put in front of the
     * street and hours values.
     */
    private String pon_sob, niedziela, ul;
    /**
     * Formats kilometre distances with one or two fraction digits in the default locale.
     */
    private NumberFormat nf;
    /**
     * The same list handed to the superclass; the click listeners index it by the position stored
     * in each button's tag.
     */
    private List<ShopEntry> objectsList;
    private Context mContext;

    public ShopArrayAdapter(Context context, int resource, List<ShopEntry> objects) {
        super(context, resource, objects);
        mContext = context;
        objectsList = objects;

        pon_sob = context.getString(R.string.pon_sob);
        niedziela = context.getString(R.string.niedziela);
        ul = context.getString(R.string.ul);
        nf = NumberFormat.getInstance();
        nf.setMinimumFractionDigits(1);
        nf.setMaximumFractionDigits(2);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View row = view;

        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.part_shop_row, null);
        }

        // The holder is kept under a keyed tag, so a recycled row reuses its looked-up views
        // instead of calling findViewById again.
        ViewHolder holder = (ViewHolder) row.getTag(R.id.id_holder);

        if (holder == null) {
            holder = new ViewHolder(row);
            row.setTag(R.id.id_holder, holder);
        }

        ShopEntry shopEntry = getItem(position);

        // Clearing first stops a recycled row from keeping the previous entry's text when a field
        // of this entry is missing.
        holder.nazwa.setText(null);
        holder.odleglosc.setText(null);
        holder.ulica.setText(null);
        holder.godziny.setText(null);
        holder.godziny_niedziela.setText(null);
        // The position tag is rewritten on every bind, since a recycled row's buttons may still
        // hold an older position.
        holder.btn_map.setTag(position);
        holder.btn_map.setOnClickListener(mapOnClickHandler);
        holder.btn_nav.setTag(position);
        holder.btn_nav.setOnClickListener(navOnClickHandler);

        // Besides null, the literal text "null" is treated as missing here and for the street and
        // hours below.
        if((shopEntry.getNazwa() != null) && (!shopEntry.getNazwa().equals("null")))
            holder.nazwa.setText(shopEntry.getNazwa());

        // -1 marks an unknown distance and leaves the field blank. Otherwise the value is
        // truncated to whole metres: 845.7 shows "845m", 1234 becomes 1.234 and is formatted as
        // "1.23km" (decimal separator per locale), and 2000 shows "2.0km" because at least one
        // fraction digit is kept.
        if(shopEntry.getOdleglosc() != -1) {
            int distance = (int) shopEntry.getOdleglosc();
            if(distance < 1000) {
                holder.odleglosc.setText(distance + "m");
            } else {
                String txt = nf.format(distance / 1000.0);
                holder.odleglosc.setText(txt + "km");
            }
        }
        // Unlike the name and hours, the street is also skipped when it is empty.
        if((shopEntry.getUlica() != null) && (!shopEntry.getUlica().equals("null")) && (shopEntry.getUlica().length() > 0)) {
            holder.ulica.setText(ul + " " + shopEntry.getUlica());
        }
        if((shopEntry.getGodziny() != null) && (!shopEntry.getGodziny().equals("null"))) {
            holder.godziny.setText(pon_sob + " " + shopEntry.getGodziny());
        }
        if ((shopEntry.getGodzinyNiedziela() != null) && (!shopEntry.getGodzinyNiedziela().equals("null"))) {
            holder.godziny_niedziela.setText(niedziela + " " + shopEntry.getGodzinyNiedziela());
        }

        return row;
    }

    private android.view.View.OnClickListener mapOnClickHandler = new android.view.View.OnClickListener() {
        public void onClick(View v) {
            // The tag was set to the row position in getView; toString and parseInt turn the boxed
            // Integer back into an index.
            int position = Integer.parseInt(v.getTag().toString());
            // The context cast below throws ClassCastException unless the adapter was created with
            // a ShopActivity.
            ShopEntry shopEntry = objectsList.get(position);
            ((ShopActivity)mContext).returnToMapAndShowShop(shopEntry.getLat(), shopEntry.getLng(), position);

        }
    };

    private android.view.View.OnClickListener navOnClickHandler = new android.view.View.OnClickListener() {
        public void onClick(View v) {
            int position = Integer.parseInt(v.getTag().toString());
            // Same lookup as the map button, but asks the activity for directions to the entry's
            // coordinates.
            ShopEntry shopEntry = objectsList.get(position);
            ((ShopActivity)mContext).startGoogleMapsAppForDirections(shopEntry.getLat(), shopEntry.getLng());

        }
    };

    /**
     * Holds the row's child views, found once per inflated row; the constructor also sets itself
     * as the row's plain tag, which is separate from the keyed id_holder tag that getView reads.
     */
    private class ViewHolder {
        TextView nazwa, odleglosc, ulica, godziny, godziny_niedziela, godziny_title;
        ImageButton btn_map, btn_nav;
        public ViewHolder(View base) {
            nazwa = (TextView) base.findViewById(R.id.nazwa);
            odleglosc = (TextView) base.findViewById(R.id.odleglosc);
            ulica = (TextView) base.findViewById(R.id.ulica);
            godziny = (TextView) base.findViewById(R.id.godziny);
            godziny_niedziela = (TextView) base.findViewById(R.id.godziny_niedziela);
            godziny_title = (TextView) base.findViewById(R.id.godziny_title);
            btn_map = (ImageButton) base.findViewById(R.id.btn_map);
            btn_nav = (ImageButton) base.findViewById(R.id.btn_nav);
            base.setTag(this);
        }
    }
}
