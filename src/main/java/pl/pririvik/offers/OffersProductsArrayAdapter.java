/*
 * Binds product rows for one offer's product list inside OffersProductsFragment. Each row shows a
 * picture loaded with ImageLoader, name, amount and price, with a promo price over a
 * struck-through regular price. It can also show promo text, a price tip and a per-unit multipack
 * price. Both prices are zeroed once the entry's date_to has passed, which hides the price parts.
 * View lookups are cached in a ViewHolder under the R.id.id_holder tag. The row's plain tag holds
 * its position for the row click, and row and basket taps call back into the fragment.
 */
package pl.pririvik.offers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import pl.pririvik.R;
import pl.pririvik.model.ProductEntry;
import pl.mm.TextView_FuturaBold;

public class OffersProductsArrayAdapter extends ArrayAdapter<ProductEntry> {
    /**
     * Same list the superclass holds; getCount and the row click handler read it directly.
     */
    private List<ProductEntry> objectsList;
    private Context mContext;
    private ImageLoader mImageLoader;
    private OffersProductsFragment mFragment;
    /**
     * Reassigned by each ViewHolder constructor with the Arial font from assets.
     */
    Typeface tf_arial;


    public OffersProductsArrayAdapter(
            Context context,
            int resource,
            List<ProductEntry> objects,
            ImageLoader pImageLoader,
            OffersProductsFragment pFragment) {
        super(context, resource, objects);
        mImageLoader = pImageLoader;
        objectsList = objects;
        mContext = context;
        mFragment = pFragment;
    }

    @Override
    public int getCount() {
        return objectsList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View viewRow = convertView;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so the row's own layout parameters are not applied against
            // the list.
            viewRow = inflater.inflate(R.layout.part_product_offer_row_one, null);
        }
        ViewHolder holder = null;
        // The holder is kept under a keyed tag because the plain tag is overwritten with the row
        // position further down.
        holder = (ViewHolder) viewRow.getTag(R.id.id_holder);
        if (holder == null) {
            holder = new ViewHolder(viewRow);
            viewRow.setTag(R.id.id_holder, holder);
        }

        final ProductEntry pEntry = getItem(position);

        // Rows are recycled, so the old image is cleared, and a view hidden by a failed load is
        // shown again, before the new one loads.
        holder.image.setImageDrawable(null);
        holder.image.setVisibility(View.VISIBLE);
        // With no image name nothing loads, and the image cleared above stays blank.
        if (pEntry.getImg2x2() != null) {
            try {
                // The image name is URL-encoded and appended to the CDN base; the full URL is
                // stored as the view's tag so a late result can be matched to the row.
                String iUrl = pEntry.getCdn_base() + URLEncoder.encode(pEntry.getImg2x2(), "UTF-8");
                holder.image.setTag(iUrl);
                mImageLoader.displayImage(iUrl, holder.image, null, imageLoadingListener);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // Cleared so a recycled row shows no values from its previous product.
        holder.name.setText("");
        holder.price.setText("");
        holder.promo_price.setText("");
        holder.promo_text.setText("");
        holder.amount.setText("");

        // The literal string "null" is treated the same as a missing value here and in the checks
        // below.
        if (pEntry.getProduct_name() != null && !pEntry.getProduct_name().equals("null")) {
            holder.name.setText(pEntry.getProduct_name().toUpperCase());
        }

        // Zero stands for no price, and later tests rely on it: no price hides the price parts and
        // the price tip.
        double mPrice = 0;
        double mPricePromo = 0;
        if (pEntry.getPrice() != null && !pEntry.getPrice().equals("null")) {
            // A price that is not a number throws NumberFormatException here.
            mPrice = Double.valueOf(pEntry.getPrice());
            DecimalFormat df = new DecimalFormat("#0.00");
            if (pEntry.getPrice_promo() != null && !pEntry.getPrice_promo().equals("null")) {
                mPricePromo = Double.valueOf(pEntry.getPrice_promo());
            }
            // date_to must match this pattern; a parse failure is ignored and the prices are kept.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date currentDate = new Date();

            String date_to = pEntry.getDate_to();
            if (date_to != null && date_to.length() > 0) {
                try {
                    Date dateTo = sdf.parse(date_to);
                    // Once the current time is past date_to, both prices become 0, so the price
                    // area, promo text, tip and multipack block are all hidden.
                    if (currentDate.after(dateTo)) {
                        mPrice = 0;
                        mPricePromo = 0;
                    }
                } catch (ParseException e) {
                }
            }

            // With a promo, price shows the promo figure and promo_price shows the regular one
            // struck through: regular 5.99 and promo 4.49 show 4.49 and a struck 5.99.
            if (mPricePromo > 0) {
                holder.price.setText(df.format(mPricePromo));
                holder.promo_price.setText(df.format(mPrice));
                holder.promo_price.setVisibility(View.VISIBLE);
                holder.promo_price.setPaintFlags(holder.promo_price.getPaintFlags()
                        | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                holder.price.setText(df.format(mPrice));
                holder.promo_price.setVisibility(View.GONE);
            }

            // Promo text appears only while some price is left and the text is non-empty.
            if ((mPrice != 0 || mPricePromo != 0)
                    && pEntry.getProduct_promo_text() != null
                    && !pEntry.getProduct_promo_text().equals("null")
                    && !pEntry.getProduct_promo_text().isEmpty()) {
                holder.promo_text.setText(pEntry.getProduct_promo_text());
            }

            // A regular price of 0, from the data or from expiry, hides the whole price area even
            // if a promo figure exists.
            if (mPrice == 0) {
                holder.price_area.setVisibility(View.GONE);
            } else {
                holder.price_area.setVisibility(View.VISIBLE);
            }
        } else {
            holder.price_area.setVisibility(View.GONE);
        }

        String priceInfo = pEntry.getProduct_promo_tip();
        // The tip is shown only when a price remains and the tip is non-empty.
        if ((mPrice == 0 && mPricePromo == 0) || priceInfo == null || priceInfo.isEmpty()) {
            holder.textViewPriceInfo.setVisibility(View.GONE);
            holder.textViewPriceInfo.setText("");
        } else {
            holder.textViewPriceInfo.setVisibility(View.VISIBLE);
            holder.textViewPriceInfo.setText(priceInfo);
        }

        if (pEntry.getProduct_amount() != null && !pEntry.getProduct_amount().equals("null")) {
            holder.amount.setText(pEntry.getProduct_amount());
        }

        // The multipack block needs a remaining price, a single-unit pack price and a tip longer
        // than two characters.
        if ((mPrice == 0 && mPricePromo == 0)
                || pEntry.getPrice_pack_promo_single() == null
                || pEntry.getPrice_pack_promo_single().equals("null")
                || pEntry.getProduct_promo_tip() == null
                || pEntry.getProduct_promo_tip().equals("null")
                || pEntry.getProduct_promo_tip().length() <= 2) {
            holder.price_multi_area.setVisibility(View.GONE);
        } else {
            // Parsed without a numeric check, so a malformed value throws NumberFormatException.
            double mPricePackagePromoSingle = Double.valueOf(pEntry.getPrice_pack_promo_single());
            DecimalFormat df = new DecimalFormat("#0.00");

            holder.price_multi_area.setVisibility(View.VISIBLE);

            // A zero pack price hides the block; otherwise the separate tip row is hidden because
            // the same tip is shown inside the block.
            if (mPricePackagePromoSingle == 0) {
                holder.price_multi_area.setVisibility(View.GONE);
            } else {
                holder.textViewPriceInfo.setVisibility(View.GONE);
            }

            holder.price_multi.setText(df.format(mPricePackagePromoSingle));
            holder.price_multi_amount.setText(pEntry.getProduct_amount());
            holder.price_multi_text.setText(pEntry.getProduct_promo_tip());
            holder.price_multi_text.setVisibility(View.VISIBLE);
        }

        // A new listener per bind captures the entry for this position, so a recycled row adds the
        // right product.
        holder.btnAddToBasket.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mFragment.goAddToShopList(pEntry);
                v.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.add_product_anim));
            }
        });

        // Replaces the holder set by the ViewHolder constructor; goOnClickHandler reads this
        // position back.
        viewRow.setTag(Integer.valueOf(position));
        viewRow.setOnClickListener(goOnClickHandler);
        return viewRow;
    }


    /**
     * One listener shared by every row; the view passed in tells which row a result belongs to.
     */
    private ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
            ImageView mTemp = (ImageView) view;
            mTemp.setImageDrawable(null);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            // A failed load hides the image; the next bind of that row shows it again.
            view.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // The tag holds the URL last requested for this view, so a recycled view does not get
            // an older row's picture.
            String t = (String) view.getTag();
            if (t.compareTo(imageUri) == 0) {
                ImageView mTemp = (ImageView) view;
                mTemp.setImageBitmap(loadedImage);
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }
    };

    /**
     * Looks up a row's child views once per inflated row and sets the Arial font on the amount,
     * struck price and multipack texts.
     */
    private class ViewHolder {
        TextView_FuturaBold name;
        TextView amount;
        TextView price;
        TextView promo_price;
        TextView promo_text;
        ImageView image;
        LinearLayout price_area;
        ImageButton btnAddToBasket;
        LinearLayout price_multi_area;
        TextView price_multi;
        TextView price_multi_amount;
        TextView price_multi_text;
        TextView textViewPriceInfo;

        public ViewHolder(View view) {
            // The font file is loaded again for every new holder.
            tf_arial = Typeface.createFromAsset(mContext.getAssets(), "fonts/arial.ttf");
            name = (TextView_FuturaBold) view.findViewById(R.id.name);
            amount = (TextView) view.findViewById(R.id.amount);
            amount.setTypeface(tf_arial);
            price = (TextView) view.findViewById(R.id.price);
            promo_text = (TextView) view.findViewById(R.id.promo_text);
            promo_price = (TextView) view.findViewById(R.id.promo_price);
            promo_price.setTypeface(tf_arial);
            image = (ImageView) view.findViewById(R.id.image);
            price_area = (LinearLayout) view.findViewById(R.id.price_area);
            btnAddToBasket = (ImageButton) view.findViewById(R.id.btnAddToBasket);

            price_multi_area = (LinearLayout) view.findViewById(R.id.price_multi_area);
            price_multi = (TextView) view.findViewById(R.id.price_multi);
            price_multi_amount = (TextView) view.findViewById(R.id.price_multi_amount);
            price_multi_amount.setTypeface(tf_arial);
            price_multi_text = (TextView) view.findViewById(R.id.price_multi_text);
            price_multi_text.setTypeface(tf_arial);
            textViewPriceInfo = (TextView) view.findViewById(R.id.priceInfoRow);
            // This plain tag is later overwritten with the position; the holder is found through
            // the keyed tag instead.
            view.setTag(this);
        }
    }

    private View.OnClickListener goOnClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag must be the position set in getView; the product id is converted to an int
            // before opening the product.
            int row = Integer.parseInt(v.getTag().toString());
            ProductEntry pe = objectsList.get(row);
            mFragment.goToProduct(Integer.valueOf(pe.getId()));
        }
    };

}
