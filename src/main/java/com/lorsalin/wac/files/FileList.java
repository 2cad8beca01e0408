package com.lorsalin.wac.files;

import java.util.ArrayList;

/**
 * Holds file entries in the order they were added, together with an optional stamp.
 */
public class FileList {


    public static class FileStamp {
        int type;
        int flags;
        long timestamp;
        int permission;
        long modified;
        long length;
        public FileStamp(int type, int flags, long timestamp, int permission) {
            this.type = type;
            this.flags = flags;
            this.timestamp = timestamp;
            this.permission = permission;
        }
        /**
         * The int modified value is widened to long when it is stored.
         */
        public FileStamp(int type, int flags, long timestamp, int modified, long length, int permission) {
            this.type = type;
            this.flags = flags;
            this.timestamp = timestamp;
            this.modified = modified;
            this.permission = permission;
            this.length = length;
        }

        // The permission value takes no part in equality
        @Override
        public boolean equals(Object o) {
            // Any object that is not a FileStamp causes a ClassCastException, and null causes a
            // NullPointerException.
            FileStamp stamp = (FileStamp) o;
            if(stamp.type == this.type && stamp.flags == this.flags && stamp.timestamp==this.timestamp
                    && stamp.length == this.length && stamp.modified == this.modified)
                return true;
            return false;
        }

        @Override
        public int hashCode() {
            // The sum is computed in long and then cut to int, so large timestamps wrap around.
            return (int) ((37 * this.timestamp + ((this.type + this.flags) ^ 21) + (this.length + this.modified)) ^ 13);
        }
    }

    int count=0;
    ArrayList<FileEntry> files = new ArrayList<>();
    FileStamp stamp;

    public void setStamp(FileStamp stamp) {
        this.stamp  = stamp;
    }

    /**
     * Since count grows with each add, every entry goes on the end of the list.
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
