/*
 * Supplies list rows for Font choices, inflating listitem_font and drawing each name in its own
 * typeface and style.
 */
package com.calravio.pickit.preview.decorate;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calravio.pickit.R;

import java.util.List;

/** Lists the fonts of the text popup, each name written in its own font **/
public class FontListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	List<Font> fonts;

	public FontListAdapter(Context c, List<Font> fonts) {
		this.fonts = fonts;
		mInflater = LayoutInflater.from(c);
	}

	public int getCount() {
		return fonts.size();
	}

	public Object getItem(int position) {
		return fonts.get(position);
	}

	/**
	 * The position serves as the id, so ids follow list order.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView;
		// Inflates only when no view is recycled; typeface and text are set every time because a
		// recycled row still shows an older font.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.listitem_font, parent, false);
		}
		textView = (TextView) convertView.findViewById(R.id.textview_font_name);

		Font font = fonts.get(position);
		textView.setTypeface(font.typeface, font.style);
		textView.setText(font.name);

		return convertView;
	}
}
