/*
 * Holds one decoded page of the album list, with each album's id and title and the page token of
 * the reply; Gson fills the private fields by matching their names to the JSON keys.
 */
package com.melvodex.yamato.slideshowclock.google;

import java.util.List;

/**
 * One page of the photo service's album list, read by Gson.
 */
public class JSONAlbums {
    private List<Album> albums;
    private String nextPageToken;

    public List<Album> getAlbumList() {
        return albums;
    }

    public String getNextPageToken() {
        return nextPageToken;
    }

    public static class Album {
        private String id;
        private String title;

        public String getTitle() {
            return title;
        }

        public String getId() {
            return id;
        }
    }
}
