/*
 * Binds each offer category to a list row, picking the row's icon, unread count and background by
 * its position in the list. getView reuses or inflates the row, caches its child views in a
 * ViewHolder kept under the R.id.id_holder tag, then fills in the name and description. A row
 * click reads the position stored on the row and hands it to the hosting activity.
 */
package pl.pririvik.offers;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

import pl.pririvik.R;
import pl.pririvik.base.Config;
import pl.pririvik.model.OffersCategoryEntry;
import pl.pririvik.model.ProductOfferEntry;
import pl.mm.RoundedSquareNetworkImageView;
import pl.mm.TextView_FuturaBold;

public class OffersCategoriesArrayAdapter extends ArrayAdapter<OffersCategoryEntry> {
    private List<OffersCategoryEntry> objectsList;
    private ImageLoader mImageLoader;
	private Context mContext;

    public OffersCategoriesArrayAdapter(Context context, int textViewResourceId,
                                List<OffersCategoryEntry> objects, ImageLoader imageLoader) {
        super(context, textViewResourceId, objects);
        mImageLoader = imageLoader;
        mContext = context;
        objectsList = objects;
    }
    

	/**
	 * Callbacks for asynchronous image loads; the casts assume the loader is only given
	 * RoundedSquareNetworkImageView targets.
	 */
	private ImageLoadingListener imageLoadingLlistener = new ImageLoadingListener() {

		@Override
		public void onLoadingStarted(String imageUri, View view) {
			((RoundedSquareNetworkImageView) view).setImageDrawable(null);

		}

		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
			// INVISIBLE rather than GONE keeps the image's space, so the row layout does not shift
			// when a download fails.
			view.setVisibility(View.INVISIBLE);

		}

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			// A recycled row may have been rebound to another URI while this load ran, so the
			// bitmap is drawn only when the view's tag still equals the loaded URI.
			if (((String) view.getTag()).compareTo(imageUri) == 0) {
				((RoundedSquareNetworkImageView) view)
						.setImageBitmap(loadedImage);
			}

		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {

		}
	};

	private View.OnClickListener goOnClickHandler = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// The row's tag holds its position as an Integer, and toString plus parseInt turns it
			// back into an int; the cast of mContext means the adapter must be built with an
			// OffersCategoriesActivity, or a click throws ClassCastException.
			int pos = Integer.parseInt(v.getTag().toString()); // pobieramy
																// pozycję

			((OffersCategoriesActivity)mContext).handleRedirection(pos);
		}
	};

    public View getView(int position, View convertView, ViewGroup parent) {
        View categoryRowItem = convertView;
        if (categoryRowItem == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            categoryRowItem = vi.inflate(R.layout.part_offers_category_row, null);
        }
        
        // Keeping the holder under a keyed tag lets a recycled row reuse its looked-up child views
        // without taking the plain tag.
        ViewHolder holder = (ViewHolder) categoryRowItem.getTag(R.id.id_holder);
		if (holder == null) {
			holder = new ViewHolder(categoryRowItem);
			categoryRowItem.setTag(R.id.id_holder, holder);
		}

        final OffersCategoryEntry offerCategoryEntry = getItem(position);
        
		// Set on every bind, not only on inflate, because a recycled row now stands for a
		// different position and the click handler reads this tag.
		holder.category_row_item.setTag(Integer.valueOf(position));
		holder.category_row_item.setOnClickListener(goOnClickHandler);
		
		// A real null and the literal text "null" both count as a missing name, and the text is
		// cleared so a recycled row never keeps an old name.
		if (offerCategoryEntry.name != null
				&& !offerCategoryEntry.name.equals("null")) {
			holder.name.setText(offerCategoryEntry.name.toUpperCase());
		} else {
			holder.name.setText("");
		}
		if (offerCategoryEntry.description != null
				&& !offerCategoryEntry.description.equals("null")) {
			holder.description.setText(offerCategoryEntry.description);
			holder.description.setVisibility(View.VISIBLE);
		} else {
			// GONE collapses the row's height when there is no description.
			holder.description.setVisibility(View.GONE);
		}
		// Only row 0 is yellow; a recycled row gets the layout's background back.
		holder.category_row_item.setBackgroundResource(R.color.pririvik_bg);
		if (position == 0) {
			holder.image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_offers_unread));
			holder.image.setVisibility(View.VISIBLE);
			holder.unread.setVisibility(View.VISIBLE);
			// Row 0's count is the number of offers in its entry, e.g. three offers show "3".
			holder.unread.setText(String.valueOf(offerCategoryEntry.offers.size()));
			holder.category_row_item.setBackgroundResource(R.drawable.background_gradient_yellow_two_state);
		} else if (position == 1) {
			holder.image.setVisibility(View.VISIBLE);
			holder.image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_offers_4u));
			holder.unread.setVisibility(View.GONE);
		} else {
			holder.image.setVisibility(View.VISIBLE);
			// Positions map to icons out of numeric order: 2 to cat_0, 3 to cat_2, 4 to cat_3, 5
			// to cat_4, 6 to cat_5, and every position from 7 up to cat_1.
			switch (position) {
			case 2:
				holder.image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_offers_cat_0));
				break;
			case 3:
				holder.image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_offers_cat_2));
				break;
			case 4:
				holder.image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_offers_cat_3));
				break;
			case 5:
				holder.image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_offers_cat_4));
				break;
			case 6:
				holder.image
						.setImageDrawable(mContext
								.getResources()
								.getDrawable(R.drawable.icon_offers_cat_5));
				break;
			default:
				holder.image
						.setImageDrawable(mContext
								.getResources()
								.getDrawable(R.drawable.icon_offers_cat_1));
			}
			// Zero is shown both when this category has no offers and when its first offer has no
			// products; any other category shows the size of offersIDs instead.
			if (offerCategoryEntry.id == Config.OFFERS_CATEGORY_NOWOSCI_ID) {
				// Dla kategorii o id 5 liczba nieprzeczytanych to liczba produktów pierwszej oferty
				if (offerCategoryEntry.offers.size() > 0) {
					ProductOfferEntry pOE = offerCategoryEntry.offers.get(0);
					if (pOE.getProducts().size() > 0)
						holder.unread.setText(String.valueOf(pOE.getProducts().size()));
					else
						holder.unread.setText(String.valueOf(0));
				} else
					holder.unread.setText(String.valueOf(0));
			} else
				holder.unread.setText(String.valueOf(offerCategoryEntry.offersIDs.size()));
			// Every row from position 2 up shows its count, but position 5 then hides it whatever
			// category sits there.
			holder.unread.setVisibility(View.VISIBLE);
			if (position == 5)
				holder.unread.setVisibility(View.GONE);
		}

        return categoryRowItem;
    }


    /**
     * Looks up the child views once per inflated row; the casts require the ids in
     * part_offers_category_row to have these view types.
     */
    private class ViewHolder  {

        LinearLayout category_row_item;
        TextView_FuturaBold name;
        TextView description;
        ImageView image;
        Button unread;

        public ViewHolder (View base) {

            
            category_row_item = (LinearLayout) base.findViewById(R.id.category_row_item);
            name = (TextView_FuturaBold ) base.findViewById(R.id.name);
            description = (TextView) base.findViewById(R.id.description);
            image = (ImageView ) base.findViewById(R.id.image);
            unread = (Button) base.findViewById(R.id.btnUnread);

            base.setTag(this);
        }
    }
}
