package com.calravio.pickit.phonecase;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calravio.pickit.R;

import java.util.ArrayList;

public class CustomAdapter extends BaseAdapter {

    ArrayList<Phone> phones;
    Context context;
    int selectedPosition = -1;
    int selectedColor = 0xFFFDB800;
    int unselectColor = 0x00000000;

    public CustomAdapter(ArrayList<Phone> phones, Context context) {
        this.phones = phones;
        this.context = context;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public String getText(int position) {
        return phones.get(position).name;
    }

    @Override
    public int getCount() {
        return phones.size();
    }

    @Override
    public Object getItem(int position) {
        return phones.get(position);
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
            convertView = inflater.inflate(R.layout.item_phonecase_phone, parent, false);
        }

        TextView name = (TextView) convertView.findViewById(R.id.textview_phonecase_phone_name);
        name.setText(phones.get(position).name);
        convertView.setBackgroundColor(position == selectedPosition ? selectedColor : unselectColor);

        return convertView;
    }
}
