/*
 * Named list of channels; login sets type 0 for live groups and 1 for video groups.
 */
package com.Velvifen.data;

import java.util.ArrayList;

public class ChannelGroup {
    public int type, id;
    public String name;
    public ArrayList<Channel> channels = new ArrayList<Channel>();
    public long epgFetchTime = 0;
}
