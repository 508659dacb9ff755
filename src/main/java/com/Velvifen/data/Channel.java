/*
 * Plain data holder for one channel or video item; login fills only number and title.
 */
package com.Velvifen.data;

public class Channel {
    public int number;
    public String title, description, currentSummary, nextTitle, nextSummary;
    public Long nextEnd, currentEnd;
    public long epgFetchTime = 0;
    public Long currentStart = 0L, nextStart = 0L;
}
