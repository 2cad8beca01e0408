package com.lorsalin.wac;

import android.content.Context;

import com.lorsalin.wac.files.FileEntry;

import java.util.List;

/**
 * The pages of VideoPagerAdapter, whose play button hands the file to an audio player.
 */
public class AudioPagerAdapter extends VideoPagerAdapter {
    public AudioPagerAdapter(Context context, List<FileEntry> items) {
        // Only the MIME type handed to the player differs from the video pages.
        super(context, items, "audio/*");
    }
}
