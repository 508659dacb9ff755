/*
 * Shows each Channel as a two-line activated row in the channel list, with the title on the first
 * line and the description under it.
 */
package com.Velvifen.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.Velvifen.data.Channel;

import java.util.List;

public class ChannelAdapter extends ArrayAdapter<Channel> {
    public ChannelAdapter(Context context, List<Channel> channels) {
        // text1 is passed as the field the super adapter fills with toString(); getView then
        // overwrites both lines from the Channel itself, so the row never shows toString().
        super(context, android.R.layout.simple_list_item_activated_2, android.R.id.text1, channels);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        Channel channel = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(channel.title);
        ((TextView) view.findViewById(android.R.id.text2)).setText(channel.description);
        return view;
    }
}
