/*
 * Mutable holder filled through setters; only the photo list can be read back, and it stays null
 * until setPhotoList is called.
 */
package com.syronor.knowction.camera;

import java.util.List;

/**
 * An album: the pictures of one folder.
 */
public class PhotoFolder {

    private String name;
    private String dirPath;
    private List<Photo> photoList;

    public void setName(String name) {
        this.name = name;
    }

    public void setDirPath(String dirPath) {
        this.dirPath = dirPath;
    }

    public List<Photo> getPhotoList() {
        return photoList;
    }

    public void setPhotoList(List<Photo> photoList) {
        this.photoList = photoList;
    }
}
