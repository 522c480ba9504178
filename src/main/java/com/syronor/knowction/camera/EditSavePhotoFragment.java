/*
 * Shows a photo taken by the camera or picked from storage and lets the user drag a crop rectangle
 * over it. It then saves the cropped part as a JPEG in the app's external files directory and
 * hands its path back to the hosting CameraActivity as the result. The two factory methods pack
 * the source into the arguments. onViewCreated reads them back, decodes and sizes the bitmap,
 * wires the save and back buttons, and posts the crop setup to the handler so it runs after
 * onViewCreated returns. The save button cuts from the bitmap field using the highlightView that
 * this posted setup stores, so saving relies on the setup having run.
 */
package com.syronor.knowction.camera;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.syronor.knowction.R;
import com.syronor.knowction.RotatedBitmap;
import com.syronor.knowction.ImageUtils;
import com.syronor.knowction.CommonUtils;
import com.syronor.knowction.ScreenUtils;
import com.syronor.knowction.BitmapDecoder;
import com.syronor.knowction.Logger;
import com.syronor.knowction.crop.CropImageView;
import com.syronor.knowction.crop.HighlightView;
import com.syronor.knowction.crop.ImageViewTouchBase;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 裁剪、编辑、保存图片Fragment
 */
public class EditSavePhotoFragment extends Fragment 
{
    

    /**
     * The CropImageView object
     */
    private CropImageView cropImageView;

    /**
     * HighlightView which contains crop methods
     */
    private HighlightView highlightView;

    // Handler; set here too, as a fragment the system restores has had no factory method run
    private static Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Fragment TAG
     */
    public static final String TAG = EditSavePhotoFragment.class.getSimpleName();

    // Bitmap decoded from the byte array or the picture file.
    private Bitmap bitmap;

    // Sized bitmap used for UI display
    private RotatedBitmap sizedBitmap;

    /**
     * Set in onViewCreated; the save thread uses it to find the output folder and to deliver the
     * result.
     */
    private CameraActivity activity;

    // Whether the image was taking from byte[]
    private static boolean fromBytes;
    
    /**
     * Create a new edit photo fragment from a byte array
     * 
     * @param byteArray
     *            the bitmap in byte[]
     * @param rotation
     *            rotation of the bitmap in degrees
     * @param parameters
     *            layout parameters of the camera preview
     * @return the newly created fragment
     */
    public static Fragment newInstanceFromBytes(byte[] byteArray, int rotation, 
        @NonNull ImageParameters parameters) 
    {
        Fragment fragment = new EditSavePhotoFragment();
        // onViewCreated takes the mode from the arguments, which the system keeps when it restores
        // the fragment: only camera mode has a byte array.
        fromBytes = true;
        Bundle args = new Bundle();
        args.putByteArray("bitmap_byte_array", byteArray);
        args.putInt("rotation", rotation);
        args.putParcelable("image_info", parameters);
        // Replaces the static handler, which every instance shares, with one on the calling
        // thread's looper; the crop setup is later posted to it.
        handler = new Handler();
        fragment.setArguments(args);

        return fragment;
    }

    public static Fragment newInstanceFromPath(String picPath) 
    {
        Fragment fragment = new EditSavePhotoFragment();
        fromBytes = false;
        Bundle args = new Bundle();
        // The path reuses the "image_info" key that camera mode uses for ImageParameters. The
        // mode flag, read back from the arguments, decides which type is read back.
        args.putString("image_info", picPath);
        fragment.setArguments(args);
        handler = new Handler();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {

        return inflater.inflate(R.layout.fragment_edit_save_photo, container,
            false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) 
    {
        super.onViewCreated(view, savedInstanceState);

        activity = (CameraActivity) getActivity();
        fromBytes = getArguments().containsKey("bitmap_byte_array");
        
        cropImageView = (CropImageView) view.findViewById(R.id.edit_photo_);
        View topBar = view.findViewById(R.id.topView);

        if (fromBytes) 
        { // 相机拍摄

            // check the bundle info
            final int rotation = getArguments().getInt("rotation");
            final byte[] byteArray = getArguments().getByteArray("bitmap_byte_array");
            final ImageParameters params = getArguments().getParcelable("image_info");
            if (params == null) 
            {
                // Without parameters nothing else is set up: no bitmap is decoded, neither button
                // gets a listener and no crop area is scheduled.
                return;
            }
            int orientation = getResources().getConfiguration().orientation;
            // Portrait is taken from the current configuration, overriding whatever value was
            // parcelled with the parameters, and it picks which top-bar dimension is sized.
            params.portrait = orientation == Configuration.ORIENTATION_PORTRAIT;

            // size the top bar from the image parameters
            if (params.portrait) 
            {
                // In portrait the bar's height is set from the parameters; in landscape its width
                // is, and the other dimension keeps its layout value.
                topBar.getLayoutParams().height = params.height;
            } 
            else 
            {
                topBar.getLayoutParams().width = params.width;
            }

            // create the bitmap from byte array
            bitmap = decodeRotatedBitmap(rotation, byteArray);
        } 
        else 
        { // 本地相册选取
            String picPath = getArguments().getString("image_info");
            // The file is decoded at full size and then turned upright from its EXIF rotation, so
            // the bitmap is already oriented when it is wrapped with rotation 0.
            bitmap = BitmapFactory.decodeFile(picPath);
            if (ImageUtils.isExifRotated(picPath)) 
            {
                bitmap = ImageUtils.rotateBitmap(bitmap, ImageUtils.getExifRotationDegrees(picPath));
            }

        }

        // create the sized bitmap from the original bitmap
        sizedBitmap = new RotatedBitmap(bitmap, 0);

        RelativeLayout.LayoutParams params;
        if(!fromBytes) 
        {//本地图片选取时，计算ImageView显示图片的真实宽高来设置ImageView的尺寸
            // The displayed size keeps the aspect ratio: narrow images are widened to the screen
            // width and wide ones shrunk to it. With a 1080-pixel screen the threshold is 972
            // (integer 1080*9/10); a 600x800 image becomes 1080x1440, a 2000x1500 one becomes
            // 1080x810, and a 1000x500 one, between 972 and 1080, keeps its size.
            int imgWidth = sizedBitmap.getRotatedWidth();
            int imgHeight = sizedBitmap.getRotatedHeight();
            int screenWidth = ScreenUtils.getScreenWidth();
            // 图片宽度小于屏幕宽度的9/10时，按屏幕宽度等比放大图片
            if(sizedBitmap.getRotatedWidth() < screenWidth * 9/10) 
            {
                imgHeight = (int) (sizedBitmap.getRotatedHeight()* screenWidth * 1.0f / sizedBitmap.getRotatedWidth());
                imgWidth = screenWidth;
                // 指定宽度，按照比例进行缩放图片得到高度
            } 
            else if(imgWidth > screenWidth) {
                // The multiply comes before the integer divide so the ratio is not truncated
                // first.
                imgHeight = imgHeight * screenWidth / imgWidth;
                imgWidth = screenWidth;
            }

            params = new RelativeLayout.LayoutParams(imgWidth, imgHeight);
            
        } 
        else
        {// 相机拍摄时，图片显示尺寸，不大与RelativeLayout容器控件的大小
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
            
        }
        
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        cropImageView.setLayoutParams(params);

        cropImageView.setImageState(sizedBitmap, true);
        // Bitmaps the crop view lets go of are recycled here, followed by a request for garbage
        // collection.
        cropImageView.setRecycler(new ImageViewTouchBase.BitmapRecycler() 
        {
            @Override
            public void recycle(Bitmap b) 
            {
                b.recycle();
                System.gc();
            }
        });

        // 选择图片后点击“保存”保存图片
        view.findViewById(R.id.save_photo).setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                // The loading indicator is shown on the UI thread; cropping, encoding and writing
                // the file happen on a new background thread.
                CommonUtils.showLoading(activity, R.string.data_processing_);
                new Thread(new Runnable() 
                {
                    @Override
                    public void run() 
                    {
                        String pictureDir = activity.getExternalFilesDir(null).getAbsolutePath();
                        // The name is pic_ plus a timestamp down to the second, so saves made in
                        // different seconds get different files.
                        String pictureName = "pic_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";

                        // The rectangle comes from the highlight view placed by the crop setup, at
                        // scale 1.0. It is cut from the full decoded bitmap field, not from the
                        // local of the same name, and createBitmap throws if it falls outside that
                        // bitmap.
                        Rect r = highlightView.getScaledRect(1.0f);
                        Bitmap bitmap = Bitmap.createBitmap(EditSavePhotoFragment.this.bitmap, r.left, r.top,
                            r.width(), r.height());
                        String picPath = CommonUtils.saveBitmapToDir(pictureDir, pictureName, bitmap);
                        CommonUtils.dismissLoading();

                        returnResult(picPath);
                    }
                }).start();
            }
        });

        // Back button
        view.findViewById(R.id.cancel_edit_photo).setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View view) 
            {
                // Gallery mode closes the whole activity; camera mode pops the back stack,
                // returning to the fragment under this one.
                if (!fromBytes) 
                { // 相册选取
                    getActivity().finish(); // 返回图片加载界面
                    
                } 
                else 
                { // 相机拍摄
                    getFragmentManager().popBackStack();
                }
            }
        });

        // Posted rather than run now, so the crop rectangle is built in a later main-thread
        // message.
        new CropInitializer().scheduleCropSetup();
    }

    /**
     * Sets up cropImage window and handle its actions
     */
    class CropInitializer 
    {	
    	private CropInitializer() {}
        /**
         * Prepare the highlight view for the crop area
         */
        private void applyCropArea() 
        {
            // With no bitmap, no highlight view is added, and the fragment's highlightView stays
            // unset.
            if (sizedBitmap == null) 
            {
                return;
            }
            cropImageView.initScaleType();
            // This local shadows the fragment field; scheduleCropSetup copies the added view into
            // that field afterwards.
            HighlightView highlightView = new HighlightView(cropImageView);
            int width = sizedBitmap.getRotatedWidth();
            int height = sizedBitmap.getRotatedHeight();
            Rect originalImageRect = new Rect(0, 0, width, height);
            
            // 裁减窗口初始化使其小于预览高度的80%
            int w = (int) (width * 0.9);
            int h = (int) (height * 0.8);
            Logger.debug(TAG,
                "cropImage width=" + width + ", height=" + height + ", cropHeight=" + h);

            // The initial crop area covers 90% of the width and 80% of the height, centred: for a
            // 1000x800 image w=900 and h=640, so x=50 and y=80 give the rectangle
            // (50,80)-(950,720).
            int x = (width - w) / 2;
            int y = (height - h) / 2;
            
            RectF initialCropRect = new RectF(x, y, x + w, y + h);
            highlightView.initialize(cropImageView.getUnrotatedMatrix(),
                originalImageRect, initialCropRect, false);

            cropImageView.addHighlightView(highlightView);
        }

        /**
         * Schedule a cropImage initialization
         */
        void scheduleCropSetup() 
        {
            handler.post(new Runnable() 
            {
                @Override
                public void run() 
                {
                    applyCropArea();
                    cropImageView.invalidate();
                    // The view is stored in the fragment's field and shown only when exactly one
                    // highlight view exists; until then the field used by the save button is null.
                    if (cropImageView.highlightViews.size() == 1) 
                    {
                        highlightView = cropImageView.highlightViews.get(0);
                        highlightView.setVisible(true);
                    } 
                }
            });
        }
    }

    /**
     * 根据指定的旋转角度旋转图片
     * 
     * @param rotation
     *            旋转角度
     * @param jpegData
     *            原图
     * @return 返回旋转后的图片
     */
    private Bitmap decodeRotatedBitmap(int rotation, byte[] jpegData) 
    {
        // Rotates with a matrix only when rotation is nonzero; for 90 or 270 degrees the width and
        // height swap. The original is recycled only when a new bitmap replaced it, so a zero
        // rotation returns the decoded bitmap itself.
        Bitmap original = BitmapDecoder.decodeByteArray(getActivity(), jpegData);

        Logger.debug(TAG, "original bitmap width " + original.getWidth() + " height " + original.getHeight());

        Bitmap bitmap = original;
        
        if (rotation != 0) 
        {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            bitmap = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, false);
            original.recycle();
        }
        
        return bitmap;
    }

    // 返回提问界面后展示图片
    private void returnResult(String picPath) 
    {
        
        // The path goes back under "question_picture" with RESULT_OK, and finishing the activity
        // delivers it to the caller.
        Intent intent = new Intent();
        intent.putExtra("question_picture", picPath);
        Logger.debug(TAG, "picture file path==" + picPath);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish(); // 返回提问界面
    }

   

}
