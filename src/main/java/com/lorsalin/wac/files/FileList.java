/*
 * Groups FileEntry records in insertion order with a running count, and can tag the group with a
 * FileStamp of media properties. FileStamp compares by width, height, duration, bitrate and
 * length, and hashes from those same fields, so equal stamps always hash alike.
 */
package com.lorsalin.wac.files;

import java.util.ArrayList;

public class FileList {


    public static class FileStamp {
        int width;
        int height;
        long duration;
        int type;
        long bitrate;
        long length;
        /**
         * Duration and bitrate stay 0 here, so a stamp built this way equals a full one only when
         * that one's duration and bitrate are 0 too.
         */
        public FileStamp(int width, int height, long length, int type) {
            this.width = width;
            this.height = height;
            this.length = length;
            this.type = type;
        }
        /**
         * The int bitrate is widened to long when it is stored.
         */
        public FileStamp(int width, int height, long duration, int bitrate, long length, int type) {
            this.width = width;
            this.height = height;
            this.duration = duration;
            this.bitrate = bitrate;
            this.type = type;
            this.length = length;
        }

        // The type takes no part in equality
        @Override
        public boolean equals(Object o) {
            FileStamp stamp = (FileStamp) o;
            if(stamp.width == this.width && stamp.height == this.height && stamp.duration==this.duration
                    && stamp.length == this.length && stamp.bitrate == this.bitrate)
                return true;
            return false;
        }

        /**
         * For width 1920, height 1080, length 1000 and duration and bitrate 0: 3000 ^ 21 gives
         * 2989, adding 1000 gives 3989, and 3989 ^ 13 gives 3992.
         */
        @Override
        public int hashCode() {
            // The sum is computed in long and then cut to int, so large values wrap around.
            return (int) ((37 * this.duration + ((this.width + this.height) ^ 21) + (this.length + this.bitrate)) ^ 13);
        }
    }

    int count=0;
    ArrayList<FileEntry> files = new ArrayList<>();
    FileStamp stamp;

    public void setStamp(FileStamp stamp) {
        this.stamp  = stamp;
    }

    /**
     * Inserts at index count and then bumps it, so while files changes only here, each entry lands
     * at the end; if the list shrinks below count, add throws.
     */
    public void addFile(FileEntry entry){
        files.add(count,entry);
        count++;
    }

    public ArrayList<FileEntry> getFiles(){
        return files;
    }

    public FileStamp getStamp() {
        return stamp;
    }
}
