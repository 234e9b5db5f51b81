/*
 * Fills list rows from part_offers_row with ProductOfferEntry data: the offer name, a main image,
 * an unread marker and up to two promo product images. Images load asynchronously through the
 * supplied ImageLoader. Each target view carries its URL as its tag, so a load that finishes after
 * the row was recycled for another entry is discarded. Taps on a row or on its promo strip read
 * the position from the view tag and call handleRedirection on the context, which must therefore
 * be an OffersActivity.
 */
package pl.pririvik.offers;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import pl.pririvik.R;
import pl.pririvik.model.ProductEntry;
import pl.pririvik.model.ProductOfferEntry;
import pl.mm.FullWidthImageView;
import pl.mm.TextView_FuturaBold;

public class OffersArrayAdapter extends ArrayAdapter<ProductOfferEntry> {
    private ImageLoader mImageLoader;
    private Context mContext;

    public OffersArrayAdapter(Context context, int resourceId, List<ProductOfferEntry> items, ImageLoader imageLoader) {
        super(context, resourceId, items);
        mImageLoader = imageLoader;
        mContext = context;
    }

    /**
     * Listener for the main image. A failed load makes the view INVISIBLE, which keeps its space,
     * and getView makes it visible again on the next bind.
     */
    private ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
            ((FullWidthImageView) view).setImageDrawable(null);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            view.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // The tag holds the URL most recently requested for this view. A different URI means
            // the row now shows another entry, so the bitmap is dropped.
            if (((String) view.getTag()).compareTo(imageUri) == 0)
                ((FullWidthImageView) view).setImageBitmap(loadedImage);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }
    };

    /**
     * Works like the main-image listener for promo images, except that a failure hides the view
     * with GONE, so it takes no space.
     */
    private ImageLoadingListener promoImageLoadingListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
            ((ImageView) view).setImageDrawable(null);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            view.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (((String) view.getTag()).compareTo(imageUri) == 0)
                ((ImageView) view).setImageBitmap(loadedImage);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }
    };

    /**
     * Caches the row's child views so findViewById runs once per inflated row; the holder is
     * stored under the R.id.id_holder tag key.
     */
    static class ViewHolder {

        public ViewHolder(View view) {
            ivPromoProducts = (LinearLayout) view.findViewById(R.id.ivPromoProducts);
            this.name = (TextView_FuturaBold) view.findViewById(R.id.name);
            this.ivImgMobile = (ImageView) view.findViewById(R.id.ivImgMobile);


            this.imgUnread = (ImageView) view.findViewById(R.id.imgUnread);

            this.image = (ImageView) view.findViewById(R.id.image);
            this.image2 = (ImageView) view.findViewById(R.id.image2);

        }

        LinearLayout ivPromoProducts;
        TextView_FuturaBold name;
        ImageView ivImgMobile;
        ImageView image;
        ImageView image2;

        ImageView imgUnread;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.part_offers_row, null);

            // The listener is attached only on inflation. Recycled rows keep it, and the position
            // it reads is refreshed by the tag set below.
            rowView.setOnClickListener(goOnClickHandler);
        }

        // The plain tag holds the position as a string for goOnClickHandler. The holder uses a
        // keyed tag, so the two do not overwrite each other.
        rowView.setTag("" + position);

        ViewHolder vh = (ViewHolder) rowView.getTag(R.id.id_holder);
        if (vh == null) {
            vh = new ViewHolder(rowView);
            rowView.setTag(R.id.id_holder, vh);
        }

        ProductOfferEntry entry = getItem(position);
        // The literal string "null" from the data is treated as missing. The name text is then
        // cleared.
        if (entry.getOffer_name() != null && !entry.getOffer_name().equals("null")) {
            vh.name.setText(entry.getOffer_name().toUpperCase());
        } else {
            vh.name.setText("");
        }

        // null, the literal "null" and an empty string all count as no image, and the view is
        // removed from the layout.
        if (entry.getImg_mobile() != null && !entry.getImg_mobile().equals("null") && !entry.getImg_mobile().isEmpty()) {
            vh.ivImgMobile.setTag(entry.getImg_mobile());
            mImageLoader.displayImage(entry.getImg_mobile(), vh.ivImgMobile, null, imageLoadingListener);
            vh.ivImgMobile.setVisibility(View.VISIBLE);
        } else {
            vh.ivImgMobile.setVisibility(View.GONE);
        }

        // if offer was read, then hide the unread marker
        if (entry.isOfferRead()) {
            vh.imgUnread.setVisibility(View.GONE);
        } else {
            vh.imgUnread.setVisibility(View.VISIBLE);
        }

        ProductEntry promoProduct1Entry = entry.getPromoProduct1Entry();
        ProductEntry promoProduct2Entry = entry.getPromoProduct2Entry();
        // The promo strip appears when either promo product exists. Each image is cleared first,
        // so a recycled row does not show the previous entry's picture while loading.
        if (promoProduct1Entry != null || promoProduct2Entry != null) { // display
            // images
            vh.ivPromoProducts.setTag(Integer.valueOf(position));
            // The strip's tag is an Integer while the row's tag is a String; the click handler
            // calls toString, so both parse to the same position.
            vh.ivPromoProducts.setOnClickListener(goOnClickHandler);
            vh.image.setImageDrawable(null);
            vh.image.setVisibility(View.VISIBLE);
            if (promoProduct1Entry != null && promoProduct1Entry.getImg2x2() != null) {
                String imgUrl;
                try {
                    // The file name is URL-encoded and appended to the CDN base; for example, an
                    // img2x2 of "a b.jpg" becomes "a+b.jpg" after the base.
                    imgUrl = promoProduct1Entry.getCdn_base()
                            + URLEncoder.encode(promoProduct1Entry.getImg2x2(),
                            "UTF-8");
                    vh.image.setTag(imgUrl);
                    mImageLoader.displayImage(imgUrl, vh.image, null, promoImageLoadingListener);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            vh.image2.setImageDrawable(null);
            vh.image2.setVisibility(View.VISIBLE);
            if (promoProduct2Entry != null && promoProduct2Entry.getImg2x2() != null) {
                String imgUrl;
                try {
                    imgUrl = promoProduct2Entry.getCdn_base()
                            + URLEncoder.encode(promoProduct2Entry.getImg2x2(), "UTF-8");
                    vh.image2.setTag(imgUrl);
                    mImageLoader.displayImage(imgUrl, vh.image2, null, promoImageLoadingListener);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }
            vh.ivPromoProducts.setVisibility(View.VISIBLE);
        } else {
            vh.ivPromoProducts.setVisibility(View.GONE);
        }

        return rowView;
    }

    private View.OnClickListener goOnClickHandler = new View.OnClickListener() {
        public void onClick(View v) {
            // Works for both tag forms set in getView; the cast below fails for any context other
            // than OffersActivity.
            int position = Integer.parseInt(v.getTag().toString());

            ((OffersActivity) mContext).handleRedirection(position);
        }
    };

}
