/*
 * Plain name and path holder that GalleryFragment builds for each scanned file and ThumbAdapter
 * binds into grid cells.
 */
package com.lorsalin.wac.gallery;

public class MediaEntry {
	protected String name;
    protected String path;

    public String getName() {
        return name;
    }

    public void setName(String mName) {
    	name = mName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String mPath) {
    	path = mPath;
    }
}
