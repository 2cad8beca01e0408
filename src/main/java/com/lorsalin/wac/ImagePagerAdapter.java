/*
 * Builds one ImageView per page and has Glide load into it the file at the path getPath returns
 * for that position, with a loading drawable until the picture is ready. The page object is the
 * view itself, added to and removed from the container.
 */
package com.lorsalin.wac;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.lorsalin.wac.files.FileEntry;

import java.util.List;

/**
 * One page a file, showing the picture itself.
 */
public class ImagePagerAdapter extends PagerAdapter {
    Context context;
    List<FileEntry> items;

    public ImagePagerAdapter(Context context, List<FileEntry> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * instantiateItem reaches items only through this method, so an override can take paths from
     * another source.
     */
    String getPath(int position) {
        return items.get(position).getPath();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView image = new ImageView(context);
        Glide.with(context).load("file://" + getPath(position)).fitCenter().placeholder(R.drawable.ic_loading).crossFade().into(image);
        container.addView(image);
        return image;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
