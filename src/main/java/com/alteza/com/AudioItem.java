package com.alteza.com;

/**
 * One track of a playlist. Any field may be null.
 */
public class AudioItem {

    public String url;
    public String title;
    public String description;
    public String type;

    public AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
