package com.kevin.o.chriss.offlinee;

/**
 * A track as the player sees it: its media id (its file as the playlist names it), title,
 * description, type, and the URL that it plays from.
 */
public class AudioItem {
    public String id;
    public String title;
    public String description;
    public String type;
    public String url;
}
