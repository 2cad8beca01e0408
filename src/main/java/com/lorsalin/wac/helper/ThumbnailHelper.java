package com.lorsalin.wac.helper;

import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.lorsalin.wac.files.FileList.FileStamp;

import java.io.File;

public class ThumbnailHelper {
    /**
     * One retriever is shared by every call, and each extract replaces its data source.
     */
    private static final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

    /**
     * Types 1, 6 and 7 (images, wallpaper, profile photos) read image bounds, types 2 and 3 read
     * video metadata, and types 4 and 5 (audio, voice notes) read audio metadata. Any other type
     * returns null.
     */
    public static FileStamp extract(File file, int type) {
        FileStamp fStamp = null;
        switch (type) {
            case 1:
            case 6:
            case 7:
                fStamp = extractImage(file, type);
                break;
            case 2:
            case 3:
                fStamp = extractVideo(file, type);
                break;
            case 4:
            case 5:
                fStamp = extractAudio(file, type);
                break;
        }
        return fStamp;
    }

    private static FileStamp extractAudio(File file, int type) {
        retriever.setDataSource(file.getAbsolutePath());
        // Audio has no frame size, so width and height are always 0.
        Integer width = 0;
        Integer height = 0;
        // A metadata key the container lacks (extractMetadata returns null) counts as 0.
        Long duration = Long.valueOf(orZero(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
        Integer bitrate = Integer.valueOf(orZero(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)));
        return new FileStamp(width, height, duration, bitrate, file.length(), type);
    }

    private static FileStamp extractImage(File file, int type) {
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // Only read the image dimensions, without decoding the pixels.
        bmOptions.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this returns null, and only the out fields are filled. They
        // are -1 if the file cannot be decoded.
        BitmapFactory.decodeFile(file.getAbsolutePath(), bmOptions);
        return new FileStamp(bmOptions.outWidth, bmOptions.outHeight, file.length(), type);
    }

    private static FileStamp extractVideo(File file, int type) {
        retriever.setDataSource(file.getAbsolutePath());
        String durationText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        String bitrateText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        Integer width = Integer.valueOf(orZero(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)));
        Integer height = Integer.valueOf(orZero(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
        // Absent entries count as 0, as for audio.
        Long duration = Long.valueOf(orZero(durationText));
        Integer bitrate = Integer.valueOf(orZero(bitrateText));
        return new FileStamp(width, height, duration, bitrate, file.length(), type);
    }

    private static String orZero(String metadata) {
        return metadata == null ? "0" : metadata;
    }
}
