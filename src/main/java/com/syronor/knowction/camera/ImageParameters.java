package com.syronor.knowction.camera;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Camera layout state handed from the capture screen to the crop screen: the orientation, and the
 * size of the capture screen's top bar, which the crop screen copies.
 */
public class ImageParameters implements Parcelable {

    public boolean portrait;
    public int width, height;
    public int displayOrientation, screenRotation;

    public ImageParameters() {
    }

    private ImageParameters(Parcel in) {
        portrait = in.readByte() == 1;
        width = in.readInt();
        height = in.readInt();
        displayOrientation = in.readInt();
        screenRotation = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (portrait ? 1 : 0));
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(displayOrientation);
        dest.writeInt(screenRotation);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ImageParameters> CREATOR = new Creator<ImageParameters>() {
        @Override
        public ImageParameters createFromParcel(Parcel in) {
            return new ImageParameters(in);
        }

        @Override
        public ImageParameters[] newArray(int size) {
            return new ImageParameters[size];
        }
    };
}
