/*
 * Writes a bitmap as a JPEG at quality 60 into a "knowction" folder on external storage, named by
 * the current time in milliseconds. It then asks the media scanner to index the file. The method
 * returns true only when compress reports success and no IOException occurs.
 */
package com.syronor.knowction;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageSaver {
    public static boolean saveBitmap(Context context, Bitmap bitmap) {
        boolean isSaved = false;
        String fileDir = Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + "knowction";
        File dir = new File(fileDir);
        if (!dir.exists()) {
            // mkdir creates only the last folder level and its result is not checked; a failure
            // shows up as an IOException when the stream opens.
            dir.mkdir();
        }
        // Two saves in the same millisecond get the same name, and the second overwrites the
        // first.
        String fileName = System.currentTimeMillis() + ".jpg";
        File f = new File(dir, fileName);
        try {
            FileOutputStream fos = new FileOutputStream(f);
            boolean save = bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fos);
            fos.flush();
            fos.close();
            Uri uri = Uri.fromFile(f);
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(uri);
            // The scan broadcast is sent whatever compress returned.
            context.sendBroadcast(intent);

            if (save) {
                isSaved = true;
            }
        } catch (IOException e) {
            // Any IOException leaves isSaved false.
            e.printStackTrace();

        }

        return isSaved;
    }
}
