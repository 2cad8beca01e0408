/*
 * Describes one file or directory by its name, path, permission text and a long date, with a
 * switch for how two entries count as equal. With byStamp on, equality and hash follow the
 * FileStamp inherited from FileList; otherwise they follow the path, with case ignored. Because it
 * extends FileList, each entry also carries its own count, file list and stamp.
 */
package com.lorsalin.wac.files;

import java.io.Serializable;
import java.util.Locale;

public class FileEntry extends FileList implements Serializable {

    long date;
    boolean directory;
    String permission;
    String name;
    String path;
    boolean byStamp;

    /**
     * idBasedOnStamp is not stored; byStamp stays false until setByStamp turns it on.
     */
    public FileEntry(String name, String path, String perm, long date, boolean isDirectory, boolean idBasedOnStamp){
        this.name = name;
        this.date = date;
        this.directory = isDirectory;
        this.path = path;
        this.permission = perm;
    }

    /**
     * Set this before putting the entry into a HashSet or HashMap, because it changes which hash
     * the entry gives.
     */
    public void setByStamp(boolean byStamp) {
        this.byStamp = byStamp;
    }

    public long getDate() {
        return date;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    // Compares by stamp when byStamp is set, otherwise by path ignoring case
    @Override
    public boolean equals(Object o) {
        // The argument is cast without a type check, so it must be a FileEntry; in stamp mode both
        // stamps must be set, or the comparison throws.
        if(byStamp) {
            FileEntry other = (FileEntry) o;
            if (other.getStamp().equals(getStamp())) {
                return true;
            }
        } else{
            FileEntry other = (FileEntry) o;
            // Paths that differ only in case count as equal here, and hash alike.
            if(path.equalsIgnoreCase(other.getPath()))
                return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return (byStamp) ? getStamp().hashCode() : path.toLowerCase(Locale.ROOT).hashCode();
    }

    @Override
    public String toString() {
        return "CommonFile{" +
                "date=" + date +
                ", isDirectory=" + directory +
                ", permisson='" + permission + '\'' +
                ", name='" + name + '\'' +
                ", path='" + path + '\'' + "count " + count +
                '}';
    }
}
