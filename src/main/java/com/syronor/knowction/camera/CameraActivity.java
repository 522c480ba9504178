/*
 * Hosts one fragment container with the action bar hidden and chooses its content from the
 * launching intent. A "local_photo_path" extra opens the edit-and-save fragment for that file on
 * every creation. Without it, the camera fragment is added only on first creation, because after
 * recreation the fragment manager restores the fragment already in place.
 */
package com.syronor.knowction.camera;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.syronor.knowction.Logger;
import com.syronor.knowction.R;

public class CameraActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        setContentView(R.layout.activity_camera);
        String photoPath = getIntent().getStringExtra("local_photo_path");
        if (photoPath != null) {
            Logger.debug("TAG", "photoPath=" + photoPath);
            getSupportFragmentManager().beginTransaction()
                  .replace(R.id.fragment_container, EditSavePhotoFragment.newInstanceFromPath(photoPath), EditSavePhotoFragment.TAG)
                  .commit();
        } else {
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                      .replace(R.id.fragment_container, CameraFragment.newInstance(), CameraFragment.TAG)
                      .commit();
            }
        }
    }
}
