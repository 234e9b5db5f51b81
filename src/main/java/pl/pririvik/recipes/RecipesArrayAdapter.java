/*
 * Binds a list of RecipesEntry items to recipe rows: each row shows the upper-cased name, a
 * thumbnail loaded through the supplied ImageLoader and a favourite marker. Views are recycled,
 * with a ViewHolder stored under the R.id.id_holder tag so lookups happen once per view. A tap on
 * a row reads the position stored in its tag, finds the entry in the same list and passes its id
 * to RecipesActivity.handleRedirection, so the context must be a RecipesActivity.
 */
package pl.pririvik.recipes;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

import pl.pririvik.R;
import pl.pririvik.model.RecipesEntry;

public class RecipesArrayAdapter extends ArrayAdapter<RecipesEntry> {

	private ImageLoader mImageLoader;
	private Context mContext;
	private List<RecipesEntry> objectsList;
	
	private ImageLoadingListener imageLoadingLlistener = new ImageLoadingListener(){
		@Override 
		public void onLoadingFailed(final String imageUri, final View view, final FailReason failReason) { 
			view.setVisibility(View.INVISIBLE);
		} 
		@Override 
		public void onLoadingStarted(final String imageUri, final View view) { 
			// A recycled row may still be hidden by an earlier failed load.
			view.setVisibility(View.VISIBLE);
			((ImageView) view).setImageDrawable(null);
		} 
		@Override public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// The image view's tag holds the address it currently wants, so a late load for a row
			// that has since been recycled is dropped; e.g. a row scrolled from recipe A to B
			// ignores A's bitmap.
			if (((String) view.getTag()).compareTo(imageUri) == 0) {
				((ImageView) view).setImageBitmap(loadedImage);
			}
		} 
		@Override 
		public void onLoadingCancelled(final String imageUri, final View view) {  }  
	};

	private View.OnClickListener goOnClickHandler = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// The tag holds the row position set in getView, read back through its text form.
			int pos = Integer.parseInt(v.getTag().toString());
			RecipesEntry obj = objectsList.get(pos);
			((RecipesActivity) mContext).handleRedirection(obj.getId());
		}
	};

	public RecipesArrayAdapter(Context context, int resource, List<RecipesEntry> objects, ImageLoader imageLoader) {
		super(context, resource, objects);
		mImageLoader = imageLoader;
		mContext = context;
		objectsList = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Only a new view is inflated; a recycled one keeps its holder and is rebound below.
		if (convertView == null) {
			LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflater.inflate(R.layout.part_recipe_row, null);
		}

		ViewHolder viewHolder=(ViewHolder) convertView.getTag(R.id.id_holder);
		if (viewHolder==null){
			viewHolder=new ViewHolder(convertView);
			convertView.setTag(R.id.id_holder, viewHolder);
		}


		RecipesEntry obj = getItem(position);
		viewHolder.recipe_row_item.setTag(position);
		viewHolder.recipe_row_item.setOnClickListener(goOnClickHandler);

		if (obj.getThumbnail() != null) {
			// The tag is set before loading so the listener can tell whether the finished load
			// still belongs to this row.
			viewHolder.image.setTag(obj.getThumbnail());
			mImageLoader.displayImage(obj.getThumbnail(), viewHolder.image, null, imageLoadingLlistener);
		}

		if (obj.getName() != null && !obj.getName().equals("null")) {
			viewHolder.name.setText(obj.getName().toUpperCase());
		}
		
		if (obj.isFavourite()) {
			viewHolder.fav.setVisibility(View.VISIBLE);
		} else {
			viewHolder.fav.setVisibility(View.GONE);
		}
		return convertView;
	}

	private class ViewHolder{
		LinearLayout recipe_row_item;
		TextView name;
		ImageView image;
		ImageView fav;
		
		public ViewHolder(View v){
			recipe_row_item=(LinearLayout) v.findViewById(R.id.recipe_row_item);		
			name=(TextView) v.findViewById(R.id.name);
			image=(ImageView) v.findViewById(R.id.image);
			fav=(ImageView) v.findViewById(R.id.fav);
			// The holder is also stored as the view's plain tag, while getView reads the one under
			// R.id.id_holder.
			v.setTag(this);
		}
	}
}
