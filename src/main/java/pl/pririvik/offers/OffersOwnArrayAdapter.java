/*
 * Binds product entries to rows showing image, name, package size, prices, promo text and an
 * add-to-basket button. getView reuses rows, keeps the looked-up child views in a ViewHolder under
 * the R.id.id_holder tag and stores the row's position in its plain tag. A row click opens that
 * product and the button adds it to the shopping list, both through the OffersOwnFragment given to
 * the constructor. Thumbnails load asynchronously, and the listener draws only a bitmap whose URL
 * still matches the view's tag.
 */
package pl.pririvik.offers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.DecimalFormat;
import java.util.List;

import pl.pririvik.R;
import pl.pririvik.model.ProductListEntry;
import pl.mm.TextView_FuturaBold;

/**
 * Adapter dla listy produktów 
 */
public class OffersOwnArrayAdapter extends ArrayAdapter<ProductListEntry> {

	/**
	 * Set by each ViewHolder from fonts/arial.ttf and applied to the amount and promo price texts.
	 */
	Typeface tf_arial;

	/**
	 * Obiekty z którego pobierane są dane do wyścwietlenia
	 */
	private List<ProductListEntry> objectsList;

	/**
	 * Zmienna służąca do pobierania obrazów asynchronicznie z internetu.
	 * Osobna klasa
	 */
	private ImageLoader mImageLoader;

	/**
	 * Referencja do kontekstu, używana do czcionki arial.ttf
	 */
	private Context mContext;
	
	private OffersOwnFragment mFragment;

	public OffersOwnArrayAdapter(Context context, int textViewResourceId,
			List<ProductListEntry> objects, ImageLoader imageLoader, OffersOwnFragment offersOwnFragment) {
		super(context, textViewResourceId, objects);
		mImageLoader = imageLoader;
		mContext = context;
		objectsList = objects;
		mFragment = offersOwnFragment;
	}
	
	
	
	@Override
	public int getCount() {
		// The count comes from the list passed to the constructor.
		return objectsList.size();
	}




	/**
	 * Zdarzenie odbierające asynchronicznie ściągnięte zdjęcie i wrzucenie go na górne zdjęcie.
	 */
	private ImageLoadingListener imageLoadingLlistener = new ImageLoadingListener() {

		@Override
		public void onLoadingStarted(String imageUri, View view) {
			((ImageView) view).setImageDrawable(null);

		}

		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
			// GONE removes the image from the layout when its download fails.
			view.setVisibility(View.GONE);

		}

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			// The tag holds the URL the view was last bound to, so a late bitmap for a recycled
			// row is dropped.
			if (((String) view.getTag()).compareTo(imageUri) == 0) {
				((ImageView) view).setImageBitmap(loadedImage);
			}

		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {

		}
	};

	/**
	 * Metoda onClick dla listy produktów, służy do przejścia do wybranego produktu
	 */
	private View.OnClickListener goOnClickHandler = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// The row's plain tag carries its position, which selects the entry whose id goes to
			// the fragment.
			int pos = Integer.parseInt(v.getTag().toString()); // pobieramy
																// pozycję

			ProductListEntry productListEntry = objectsList.get(pos);
			
			mFragment.goToProduct(productListEntry.getId());
		}
	};

	/**
	 * Tworzy element na liście. Zasadniczo nie powinno być tworzone nowych obiektów ale podane convertView
	 * za parametrem powinno być przerobione by wyświetlić nową wartość
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		
		View favoritesItem = convertView;
		if (favoritesItem == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			favoritesItem = vi.inflate(R.layout.part_product_offer_row_one, null);			
		}

		ViewHolder holder = (ViewHolder) favoritesItem.getTag(R.id.id_holder);
		if (holder == null) {
			holder = new ViewHolder(favoritesItem);
			favoritesItem.setTag(R.id.id_holder, holder);
		}

		final ProductListEntry entry = getItem(position);
		if (entry.getThumbnail() != null) {
			// The tag is set before displayImage so the listener can compare URLs.
			holder.image.setTag(entry.getThumbnail());
			holder.image.setVisibility(View.VISIBLE);
			mImageLoader.displayImage(entry.getThumbnail(), holder.image, null,
					imageLoadingLlistener);
		}

		
		// The literal text "null" counts as a missing name.
		if (entry.getNazwa() != null
				&& !entry.getNazwa().equals(
						"null")) {
			holder.name.setText(entry.getNazwa().toUpperCase());
		} else {
			holder.name.setText("");
		}

		if (entry.getCena() != null
				&& !entry.getCena().equals(
						"null")) {
			// The price is text parsed as a double, and non-numeric text throws
			// NumberFormatException. "#0.00" keeps two decimals and at least one integer digit,
			// e.g. 5.5 prints 5.50 and 0.456 prints 0.46.
			double normal_price = Double.valueOf(entry.getCena());
			DecimalFormat formatter = new DecimalFormat("#0.00");
			holder.price.setText(formatter.format(normal_price));
			// A zero price hides the whole price area.
			if (normal_price == 0.0) {
				holder.price_area.setVisibility(View.GONE);
			}
			else {
				holder.price_area.setVisibility(View.VISIBLE);
			}
			if (entry.getPromoPrice() != null
					&& !entry.getPromoPrice().equals(
							"null")) {
				double promo_price = Double.valueOf(entry
						.getPromoPrice());
				// With a non-zero promo price the fields swap: price shows the promo price and
				// promo_price the normal one struck through, e.g. 10 and 7.5 show 7.50 next to a
				// crossed-out 10.00.
				if (promo_price != 0.0) {					
					holder.promo_price.setText(formatter.format(normal_price));
					holder.price.setText(formatter.format(promo_price));					
					holder.promo_price.setVisibility(View.VISIBLE);
					// Cross out promo price
					holder.promo_price.setPaintFlags(holder.promo_price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				} else {
					holder.promo_price.setVisibility(View.GONE);
				}
			} else {
				holder.promo_price.setVisibility(View.GONE);			
			}
			if (entry.getPromoText() != null
					&& !entry.getPromoText().equals(
							"null")) {
				holder.promo_text.setText(entry.getPromoText().toUpperCase());
				holder.promo_text.setVisibility(View.VISIBLE);
			} else {
				holder.promo_text.setVisibility(View.GONE);			
			}
		} else {
			// Without a price the whole price area is hidden.
			holder.price_area.setVisibility(View.GONE);			
		}

		if (entry.getOpakowanie() != null
				&& !entry.getOpakowanie().equals(
						"null")) {
			holder.amount.setText(entry.getOpakowanie());
		} else {
			holder.amount.setText("");
		}

		// A new listener per bind captures this row's entry, so a recycled row's button adds the
		// entry it currently shows.
		holder.btnAddToBasket.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

					mFragment.goAddToShopList(entry);					
			}
		});

		
		// Replaces the holder that ViewHolder put in the plain tag; getView finds the holder
		// through the keyed tag, and the click handler reads this position.
		favoritesItem.setTag(position);
		favoritesItem.setOnClickListener(goOnClickHandler);

		return favoritesItem;
	}

	/**
	 * Przechowuje referencje do widoków wiersza listy.
	 * 
	 */
	private class ViewHolder {

		LinearLayout price_area;
		TextView_FuturaBold name;
		TextView amount;
		TextView price;
		TextView promo_price;
		TextView promo_text;
		ImageView image;
		ImageButton btnAddToBasket;

		public ViewHolder(View base) {
			// A Typeface is created from the asset for every new holder, that is, for every
			// inflated row.
			tf_arial = Typeface.createFromAsset(mContext.getAssets(), "fonts/arial.ttf");
			name = (TextView_FuturaBold) base.findViewById(R.id.name);
			amount = (TextView) base.findViewById(R.id.amount);
			amount.setTypeface(tf_arial);
			price = (TextView) base.findViewById(R.id.price);
			promo_price = (TextView) base.findViewById(R.id.promo_price);
			promo_price.setTypeface(tf_arial);
			promo_text = (TextView) base.findViewById(R.id.promo_text);
			image = (ImageView) base.findViewById(R.id.image);
			price_area = (LinearLayout) base.findViewById(R.id.price_area);
			btnAddToBasket = (ImageButton) base.findViewById(R.id.btnAddToBasket);
			base.setTag(this);
		}
	}
}
