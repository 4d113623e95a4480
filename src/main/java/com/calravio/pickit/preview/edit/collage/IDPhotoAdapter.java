/*
 * Binds Collage entries into grid items that show each entry's iconPush image and its title in
 * white Roboto Light. getView reuses recycled item views through a ViewHolder stored as the view's
 * tag.
 */
package com.calravio.pickit.preview.edit.collage;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calravio.pickit.R;

import java.util.List;

public class IDPhotoAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	Context context;
	List<Collage> collages;
	int margin;

	class ViewHolder {
		ImageView imageView;
		TextView textView;
	}

	public IDPhotoAdapter(Context c, List<Collage> collages, int margin) {
		this.collages = collages;
		this.margin = margin;
		this.context = c;
		mInflater = LayoutInflater.from(c);
	}

	public int getCount() {
		return collages.size();
	}

	public Object getItem(int position) {
		return collages.get(position);
	}

	public long getItemId(int position) {
		// Every position reports the id 0.
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new item is inflated against parent without being attached to it, then gets its holder
		// as the tag and a red background; a reused item gets its holder back from the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.idphoto_grid_item, parent, false);
			holder = new ViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.imageview_thumbnail);
			holder.textView = (TextView) convertView.findViewById(R.id.text_item);

			convertView.setTag(holder);
			convertView.setBackgroundColor(Color.RED);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Collage collage = (Collage) getItem(position);

		holder.imageView.setTag(holder);
		((LinearLayout.LayoutParams) holder.imageView.getLayoutParams()).setMargins(20, 10, 20, 10);
		holder.textView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf"));
		holder.textView.setTextColor(Color.WHITE);
		holder.textView.setText(collage.title);
		holder.imageView.setScaleType(ScaleType.FIT_CENTER);

		// The icon is decoded from its file path on every bind; width and height fall back to 0
		// when the file cannot be read.
		Drawable dr = Drawable.createFromPath(collage.iconPush);
		holder.imageView.setImageDrawable(dr);
		int width = dr != null ? dr.getIntrinsicWidth() : 0;
		int height = dr != null ? dr.getIntrinsicHeight() : 0;
		
		return convertView;
	}
}
