package com.syronor.knowction.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;

import com.syronor.knowction.Device;
import com.syronor.knowction.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickFromAlbumTest {

    private final Device device = new Device();

    /** A small red picture in that folder of the phone, last changed at that second, that the album lists. */
    private File photo(String path, long modified) throws Exception {
        File file = new File(device.app.getExternalFilesDir(null), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap red = Bitmap.createBitmap(90, 60, Bitmap.Config.ARGB_8888);
            red.eraseColor(Color.RED);
            red.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        file.setLastModified(modified * 1000);
        device.album(file);
        return file;
    }

    @Test
    public void albumListsMediaStoreImagesByFolderAndATapOpensTheCropScreen() throws Exception {
        photo("DCIM/Camera/a.jpg", 1000);
        File newest = photo("Pictures/b.jpg", 2000);

        PhotoPickerActivity picker = (PhotoPickerActivity) device.start("camera.PhotoPickerActivity");
        device.waitFor(() -> shadowOf(picker).getLastRequestedPermission() != null);   // asked from the loading thread
        device.answerPermission(true);
        GridView grid = (GridView) device.find("photo_grid_view");
        device.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        // "所有照片" plus one album per folder
        assertEquals(3, ((Map<?, ?>) ReflectionHelpers.getField(picker, "folders")).size());

        CameraActivity crop = (CameraActivity) device.item("photo_grid_view", 0);
        assertEquals(newest.getPath(), crop.getIntent().getStringExtra("local_photo_path"));
        assertTrue(crop.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof EditSavePhotoFragment);
        // shown at most three times its size, as its crop box is drawn: 270 x 180 px in the middle of the
        // 320 x 213 view, whose corner shows none of it
        View view = crop.findViewById(R.id.edit_photo_);
        Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        assertEquals(0, Color.red(shown.getPixel(2, 2)));
        assertTrue(Color.red(shown.getPixel(view.getWidth() / 2, view.getHeight() / 2)) > 200);
        device.close();
    }
}
