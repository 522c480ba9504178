package com.syronor.knowction.camera;

/**
 * One picture of the album grid; the camera tile is a Photo with no path.
 */
public class Photo {

    private int id;
    private String path;
    private boolean isCamera;

    public Photo(String path) {
        this.path = path;
    }

    public int getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public boolean isCamera() {
        return isCamera;
    }

    public void setIsCamera(boolean isCamera) {
        this.isCamera = isCamera;
    }
}
