package com.lorsalin.wac;

import android.content.Context;

import java.io.File;

/**
 * The picture pages of ImagePagerAdapter, over the files of a folder.
 */
public class PhotoPagerAdapter extends ImagePagerAdapter {
    File[] files;

    public PhotoPagerAdapter(Context context, File[] files) {
        // No list is passed. getPath and getCount read the array instead, and instantiateItem goes
        // through getPath, so items is not read.
        super(context, null);
        this.files = files;
    }

    @Override
    String getPath(int position) {
        return files[position].getAbsolutePath();
    }

    @Override
    public int getCount() {
        return files.length;
    }
}
