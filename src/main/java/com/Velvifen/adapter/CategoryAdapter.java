/*
 * Shows each ChannelGroup's name in a one-line activated row, so a list in choice mode highlights
 * the chosen category.
 */
package com.Velvifen.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.Velvifen.data.ChannelGroup;

import java.util.List;

public class CategoryAdapter extends ArrayAdapter<ChannelGroup> {
    public CategoryAdapter(Context context, List<ChannelGroup> groups) {
        super(context, android.R.layout.simple_list_item_activated_1, groups);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The stock activated_1 row is a bare TextView, so the view super returns is cast and its
        // text replaced by the group's name instead of toString().
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).name);
        return view;
    }
}
