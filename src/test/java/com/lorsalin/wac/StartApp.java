/*
 * Runs MainActivity against the real folder named by the storage property and waits for its scan
 * the same way the tests do. It then prints each home card's texts on one line and renders the
 * window into a PNG file. printCards walks the view tree down to each CardView, where collectTexts
 * gathers every TextView's text depth-first, two spaces apart.
 */
package com.lorsalin.wac;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app's start (not one of the tests): MainActivity on the storage folder -Dstorage names,
 * with the storage permissions granted; prints each home card and saves the home screen to
 * -Dscreenshot (target/home.png).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        // The storage property has no default, so it must be set; without it getProperty returns
        // null and Paths.get throws.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("storage")).toAbsolutePath());
        grantStorage();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        await(() -> !text(main, R.id.txt_total_files).isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        printCards(main.findViewById(android.R.id.content));

        View root = main.getWindow().getDecorView();
        // The decor view is laid out by setup, so the bitmap matches the window size; NATIVE
        // graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // PNG is lossless, so the quality value of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(System.getProperty("screenshot", "target/home.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void printCards(View view) {
        if (view instanceof CardView) {
            StringBuilder line = new StringBuilder();
            collectTexts(view, line);
            // trim removes the two-space separator left after the last text.
            System.out.println(line.toString().trim());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printCards(((ViewGroup) view).getChildAt(i));
        }
    }

    /**
     * Appends a view's own text before its children's texts, so each line reads in layout tree
     * order.
     */
    static void collectTexts(View view, StringBuilder line) {
        if (view instanceof TextView) line.append(((TextView) view).getText()).append("  ");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), line);
        }
    }
}
