/*
 * Shows the device's JPEG and PNG images in a grid, most recently modified first, with an optional
 * camera tile in the first cell. Tapping a photo opens CameraActivity with that file's path;
 * tapping the tile opens the camera after a permission check. initData starts an AsyncTask whose
 * background step builds a map of photo folders from MediaStore and whose post step fills the grid
 * from the all-photos entry. Without storage read permission the background step asks for it
 * instead and yields an empty map, and a grant under request code 4 runs the whole load again.
 */
package com.syronor.knowction.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.syronor.knowction.R;
import com.syronor.knowction.AppActivityStack;
import com.syronor.knowction.PhotoAdapter;
import com.syronor.knowction.base.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 相册选取图片的Activity
 */
public class PhotoPickerActivity extends BaseActivity 
{

	// “所有照片”相册的名称及键
	private static final String ALL_PHOTOS = "所有照片";

	private GridView gridView;
	private Map<String, PhotoFolder> folders; // 所有图片文件夹
	private PhotoAdapter adapter;
	private AsyncTask<Object, Integer, Void> loadTask;
	/**
	 * Read from the "key_show_camera" extra; when true the adapter adds a camera item and position
	 * 0 is treated as that tile.
	 */
	private boolean showCamera = false;

	@Override
	protected void initLayout() 
	{
	    setContentWithTitleBar(R.layout.activity_photo_picker, R.drawable.icon_navigation_back,
	        R.string.select_ptoto, -1);
	}

	@Override
	protected void initViews() 
	{
		gridView = (GridView) findViewById(R.id.photo_grid_view);
	}

	@Override
	protected void initData(Bundle savedInstanceState) 
	{
		showCamera = getIntent().getBooleanExtra("key_show_camera", false);
		loadPhotos();
	}

	/**
	 * 加载手机中的所有图片
	 */
	private void loadPhotos() 
	{
		loadTask = new AsyncTask<Object, Integer, Void>() 
		{

			@Override
			protected void onPreExecute() 
			{
			}

			@Override
			protected Void doInBackground(Object... params) 
			{

				loadFolders(params);

				return null;
			}

			// Runs on the background thread and replaces the folders map wholesale; populateGrid
			// reads it afterwards on the UI thread from onPostExecute.
			protected Void loadFolders(Object... params) 
			{
				folders = loadPhotoFolders(PhotoPickerActivity.this);
				return null;
			}
			
			protected void onFoldersLoaded(Void result) 
			{
				populateGrid();

				loadTask = null;
			}

			@Override
			protected void onPostExecute(Void result) 
			{
				onFoldersLoaded(result );
			}
		};
		loadTask.execute();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onRequestPermissionsResult(int,
	 * java.lang.String[], int[])
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults) 
	{

	    // Counts as granted only when exactly one result came back and it is a grant, matching the
	    // single permission each request asks for.
	    boolean granted = grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
		switch (requestCode) 
		{
		case 1:
			if (granted) 
			{
				// Camera permission granted, so the camera opens; openCamera ignores the request
				// code.
				openCamera(-1);
			}
			break;

		case 4:
			if (granted) 
			{
				// Read permission granted, so the load runs again and now passes the permission
				// check.
				loadPhotos();
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}

	@Override
	protected void openCamera(int requestCode) 
	{
		// Unlike a tapped photo, no local_photo_path extra is added here.
		Intent intent = new Intent(this, CameraActivity.class);
		intent.putExtra("is_photo_for_avatar", true);
		startActivity(intent);
	}

	/**
	 * 显示所有照片的列表
	 */
	private void populateGrid() 
	{
		List<Photo> list = new ArrayList<Photo>();
		// The map is empty when read permission was missing or the query gave no cursor. When it
		// is non-empty it always holds the ALL_PHOTOS entry, since that entry is put first in the
		// only branch that adds anything.
		if (folders != null && folders.size() > 0) 
		{
			list.addAll(folders.get(ALL_PHOTOS).getPhotoList());
		}
		adapter = new PhotoAdapter(getApplicationContext(), list);
		adapter.addCameraItem(showCamera);

		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				AppActivityStack.getInstance().addActivity(PhotoPickerActivity.this);
				if (showCamera && position == 0) 
				{ // 拍照
				    openCameraWithPermission(PhotoPickerActivity.this, -1);
				                    
				} 
				else 
				{ // 图片预览

					Intent intent = new Intent(PhotoPickerActivity.this, CameraActivity.class);
					intent.putExtra("is_photo_for_avatar", true);
					intent.putExtra("local_photo_path", adapter.getPhoto(position).getPath());
					PhotoPickerActivity.this.startActivity(intent);

				}
			}
		});
	}

	@Override
	public void requestPermission(Activity activity, String permission) 
	{
		// Code 1 (the camera tile) and 4 (photo read) are what onRequestPermissionsResult expects.
		ActivityCompat.requestPermissions(activity, new String[]{permission},
				Manifest.permission.CAMERA.equals(permission) ? 1 : 4);
	}
	
    /**
     * 加载所有相册信息
     */
    private Map<String, PhotoFolder> loadPhotoFolders(Context context) 
    {
        Map<String, PhotoFolder> folders = new HashMap<String, PhotoFolder>();

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) 
        {
           
            // This runs on the AsyncTask's background thread, so the rationale dialog is posted to
            // the UI thread.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) 
            {
                runOnUiThread(new Runnable() 
                {
                    @Override
                    public void run() 
                    {
                        showPermissionRationale(PhotoPickerActivity.this, 
                            "获取相册图片需要申请开通相册读取权限，是否申请开通？", Manifest.permission.READ_EXTERNAL_STORAGE);
                    }
                });
                
            } 
            else 
            {
                requestPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            
        } 
        else 
        { // 加载所有照片
        
            // Only JPEG and PNG rows are returned, newest modification first, and this order
            // becomes the grid's order.
            Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
                                                null, "mime_type in(?, ?)",
                                                new String[] { "image/jpeg", "image/png" }, 
                                                "date_modified desc");

            if (cursor != null)
            {

                PhotoFolder photoFolderAll = new PhotoFolder();
                photoFolderAll.setName(ALL_PHOTOS); // “所有照片”相册
                photoFolderAll.setDirPath(ALL_PHOTOS);
                photoFolderAll.setPhotoList(new ArrayList<Photo>());
                folders.put(ALL_PHOTOS, photoFolderAll);
                // 图片路径获取栏索引值
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);

                if (cursor.moveToFirst()) 
                {
                    do 
                    {
                        // 获取图片路径
                        String path = cursor.getString(index);
                        // Rows whose path has no parent directory are skipped entirely, including
                        // from the all-photos list.
                        File parentFile = new File(path).getParentFile();
                        if (parentFile != null) 
                        {
                            String dirPath = parentFile.getAbsolutePath();
                            if (folders.containsKey(dirPath)) 
                            {
                                // The same Photo object goes into its directory's folder and into
                                // the all-photos list.
                                Photo photo = new Photo(path);
                                folders.get(dirPath).getPhotoList().add(photo);
                                folders.get(ALL_PHOTOS).getPhotoList().add(photo);
                            } 
                            else 
                            {
                                PhotoFolder photoFolder = new PhotoFolder();
                                List<Photo> photos = new ArrayList<Photo>();
                                Photo photo = new Photo(path);
                                photos.add(photo);
                                photoFolder.setPhotoList(photos);
                                photoFolder.setDirPath(dirPath);
                                // The folder name is the last path segment, so a directory ending
                                // in /DCIM/Camera is named Camera.
                                photoFolder.setName(dirPath.substring(dirPath.lastIndexOf(File.separator) + 1,
                                        dirPath.length()));
                                folders.put(dirPath, photoFolder);
                                folders.get(ALL_PHOTOS).getPhotoList().add(photo);
                            }
                        }

                    } while (cursor.moveToNext());

                }
                
                cursor.close();
                
            }
        }

        return folders;
    }
}
