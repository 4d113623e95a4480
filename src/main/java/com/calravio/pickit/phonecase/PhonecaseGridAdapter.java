package com.calravio.pickit.phonecase;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.calravio.pickit.R;
import com.calravio.pickit.common.lazylist.ImageLoader;

import java.util.ArrayList;

public class PhonecaseGridAdapter extends BaseAdapter {

    Context context;
    ArrayList<PhonecaseImage> images;
    ImageLoader imageLoader;

    public PhonecaseGridAdapter(Context context, ArrayList<PhonecaseImage> images, ImageLoader imageLoader) {
        this.context = context;
        this.images = images;
        this.imageLoader = imageLoader;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public PhonecaseImage getItem(int position) {
        return images.get(position);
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
            convertView = inflater.inflate(R.layout.item_phonecase_grid, parent, false);
        }

        ImageView image = (ImageView) convertView.findViewById(R.id.imageview_phonecase_grid_item);
        imageLoader.DisplayImage(Phonecase.GET_IMAGE_URL + images.get(position).previewImage, image);

        return convertView;
    }
}
