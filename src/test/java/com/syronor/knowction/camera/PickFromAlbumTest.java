package com.syronor.knowction.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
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

    /** A picture in that folder of the phone, last changed at that second, that the album lists. */
    private File photo(String path, long modified) throws Exception {
        File file = new File(device.app.getExternalFilesDir(null), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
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
        device.close();
    }
}
