/*
 * Reads the app's storage folder names from string resources once, when the class first loads, and
 * keeps them as shared constants.
 */
package com.lorsalin.wac.helper;

import com.lorsalin.wac.MainActivity;
import com.lorsalin.wac.R;

public class AppConstants {

    /**
     * Each initializer here reads MainActivity.resources, so it must be set before any field of
     * this class is first read, or class initialization fails.
     */
    public static final String images = MainActivity.resources.getString(R.string.whatsapp_images);

    public static final String animatedGif = MainActivity.resources.getString(R.string.whatsapp_animated_gif);

    public static final String profiles = MainActivity.resources.getString(R.string.whatsapp_Profiles);

    public static final String wallpaper = MainActivity.resources.getString(R.string.whatsapp_wallpaper);

    public static final String audio = MainActivity.resources.getString(R.string.whatsapp_audio);

    public static final String voice = MainActivity.resources.getString(R.string.whatsapp_voice);

    public static final String documents = MainActivity.resources.getString(R.string.whatsapp_Documents);

    public static final String videos = MainActivity.resources.getString(R.string.whatsapp_Videos);
}
