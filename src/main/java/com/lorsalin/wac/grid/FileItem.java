/*
 * Plain holder for a file's name and path, with protected fields so that subclasses can fill them
 * directly.
 */
package com.lorsalin.wac.grid;

public class FileItem {

    protected String name;
    protected String path;

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setName(String name) {
        this.name = name;
    }
}
