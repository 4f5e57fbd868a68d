package com.melvodex.yamato.slideshowclock.google;

import java.util.List;

/**
 * One page of the media items of an album from the photo service, read by Gson.
 */
public class JSONAlbum {
    /**
     * Gson fills these by field name, so the names must match the JSON keys. A key the response
     * omits leaves the field null.
     */
    private List<MediaItem> mediaItems;
    private String nextPageToken;

    public List<MediaItem> getMediaItems() {
        return mediaItems;
    }

    /**
     * Null when the response names no further page.
     */
    public String getNextPageToken() {
        return nextPageToken;
    }

    public static class MediaItem {
        private String id;
        private String baseUrl;
        private String mimeType;
        private String filename;

        public String getId() {
            return id;
        }

        public String getBaseUrl() {
            return baseUrl;
        }

        public String getMimeType() {
            return mimeType;
        }

        public String getFilename() {
            return filename;
        }
    }
}
