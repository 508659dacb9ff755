package com.Velvifen.data;

public class Channel {
    public int number;
    public String title, description, logo, image, url;
    public Long endTime, startTime;
    public long offset = 0;
    public Long position = 0L, watched = 0L;
}
