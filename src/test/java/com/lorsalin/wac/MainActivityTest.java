package com.lorsalin.wac;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestBase {

    @Test
    public void scanShowsEachCardAndTheTotal() throws Exception {
        file("WhatsApp/Media/WhatsApp Images/a.jpg", 1024);
        file("WhatsApp/Media/WhatsApp Images/b.jpg", 2048);
        file("WhatsApp/Databases/msgstore.db", 512);
        grantStorage();

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        await(() -> text(main, R.id.txt_total_files).equals("3 Files"));

        assertEquals("2 Files", text(main, R.id.txt_img_files));
        assertEquals("3.00 KB", text(main, R.id.whatsapp_images_sub_title_text));
        assertEquals("1 Files", text(main, R.id.txt_db_files));
        assertEquals("0 Files", text(main, R.id.txt_video_files));
        assertEquals("3.50", text(main, R.id.txt_total_size));
        assertEquals("KB", text(main, R.id.txt_total_size_word));
    }
}
