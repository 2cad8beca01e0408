package com.lorsalin.wac;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalin.wac.files.FileEntry;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

/**
 * One page a file, showing its name and a play button that hands the file to a player.
 */
public class VideoPagerAdapter extends PagerAdapter {
    Context context;
    List<FileEntry> items;
    String mimeType;

    public VideoPagerAdapter(Context context, List<FileEntry> items) {
        this(context, items, "video/*");
    }

    /**
     * This constructor is package-private so that a subclass in the package can choose the MIME
     * type sent with the play request.
     */
    VideoPagerAdapter(Context context, List<FileEntry> items, String mimeType) {
        this.context = context;
        this.items = items;
        this.mimeType = mimeType;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The file is final so the click listener can capture this page's file.
        final File file = new File(items.get(position).getPath());
        // The page is inflated with attachToRoot false and added once below. Attaching it here as
        // well would add it to the container twice.
        View page = LayoutInflater.from(context).inflate(R.layout.media_page, container, false);
        ((TextView) page.findViewById(R.id.txt_name)).setText(file.getName());
        page.findViewById(R.id.btn_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play(file);
            }
        });
        container.addView(page);
        return page;
    }

    void play(File file) {
        if (Build.VERSION.SDK_INT >= 24) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(Uri.fromFile(file), mimeType);
        // When no installed app handles the URI and MIME type, the user gets a toast instead of a
        // crash.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "No application found to open this file.", Toast.LENGTH_LONG).show();
        }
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
