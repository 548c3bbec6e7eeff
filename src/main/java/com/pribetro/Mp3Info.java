package com.pribetro;

/**
 * The tags of an MP3 file; its title sorts the file among others.
 */
public class Mp3Info {
    String mTitle;

    public String getTitle() {
        return mTitle;
    }
}
