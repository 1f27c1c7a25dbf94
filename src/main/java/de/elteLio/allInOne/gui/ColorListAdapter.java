package de.elteLio.allInOne.gui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Lists colours given as strings that Color.parseColor accepts, each row filled with its colour.
 */
class ColorListAdapter extends ArrayAdapter<String> {

    public ColorListAdapter(Context context, String[] colors) {
        super(context, android.R.layout.simple_list_item_1, colors);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        int color = Color.parseColor(getItem(position));
        view.setBackgroundColor(color);
        // The colour's name stays readable on light and dark rows alike.
        view.setTextColor(Color.red(color) + Color.green(color) + Color.blue(color) > 382 ? Color.BLACK : Color.WHITE);
        return view;
    }
}
