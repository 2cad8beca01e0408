package com.lorsalin.wac;

/**
 * Folder names below external storage.
 */
public class Utils {
    /**
     * Paths relative to the external storage root, joined below it.
     */
    public static final String MEDIA_DIR = "WhatsApp/Media";
    public static final String PROFILE_PHOTOS_DIR = "WhatsApp Profile Photos";
}
