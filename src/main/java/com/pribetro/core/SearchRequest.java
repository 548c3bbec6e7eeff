package com.pribetro.core;

/** Values of a public search request. */
public class SearchRequest {
    /** Asks for video previews as MP4. */
    public static final String VIDEO_PREVIEW_FORMAT_MP4 = "mp4";
}
