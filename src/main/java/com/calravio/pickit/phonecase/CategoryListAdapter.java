package com.calravio.pickit.phonecase;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calravio.pickit.R;
import com.calravio.pickit.common.lazylist.ImageLoader;

import java.util.ArrayList;

public class CategoryListAdapter extends BaseAdapter {

    Context context;
    ArrayList<Category> categories;
    ImageLoader imageLoader;
    int selectedPosition = -1;

    public CategoryListAdapter(Context context, ArrayList<Category> categories, ImageLoader imageLoader) {
        this.context = context;
        this.categories = categories;
        this.imageLoader = imageLoader;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Category getItem(int position) {
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_phonecase_category, parent, false);
        }

        Category category = categories.get(position);
        ImageView icon = (ImageView) convertView.findViewById(R.id.imageview_phonecase_category);
        TextView name = (TextView) convertView.findViewById(R.id.textview_phonecase_category);

        String iconImage = (position == selectedPosition) ? category.checkIcon : category.uncheckIcon;
        imageLoader.DisplayImage(Phonecase.GET_IMAGE_URL + iconImage, icon);
        name.setText(category.name);

        return convertView;
    }
}
