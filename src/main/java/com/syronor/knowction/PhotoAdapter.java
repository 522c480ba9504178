/*
 * Adapter for a grid of square Photo cells, with an optional camera entry at the head of the list.
 * Camera items use view type 0 and are inflated fresh each time. Photos use view type 1 and reuse
 * convertView through a ViewHolder, loading the file with Glide, cropped to itemSize.
 * addCameraItem changes the list the caller passed in.
 */
package com.syronor.knowction;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.syronor.knowction.camera.Photo;

import java.io.File;
import java.util.List;

/**
 * GridView图片列表的适配器
 */
public class PhotoAdapter extends BaseAdapter {
    // 图片集合
    private List<Photo> photos = null;
    // 上下文对象
    private Context context;
    // GridView每一项的高度，等于宽度
    private int itemSize;

    public PhotoAdapter(Context context, List<Photo> photos) {
        this.photos = photos;
        this.context = context;
        // Screen width less a 4dp allowance, split over three columns; if the allowance is 12 px
        // on a 1080 px screen, each cell is 356 px.
        itemSize = (CommonUtils.getScreenWidth(this.context) - CommonUtils.dp2px(this.context, 4)) / 3;
    }

    // 返回图片的数量
    @Override
    public int getCount() {
        // Requires a non-null list, even though getPhoto tolerates null.
        return photos.size();
    }

    /**
     * 数据Item类型
     */
    @Override
    public int getViewTypeCount() {
        // Type 0 is the camera cell and type 1 is a photo; getItemViewType must return only these
        // values.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getPhoto(position) != null && getPhoto(position).isCamera() ? 0 : 1;
    }

    public Photo getPhoto(int position) {
        // Null for a null or empty list; any other position is not range-checked.
        return photos == null || photos.size() == 0 ? null : photos.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getPhoto(position);
    }

    @Override
    public long getItemId(int position) {
        // The camera placeholder also answers through Photo.getId.
        return photos.get(position).getId();
    }

    /**
     * 添加头部 相机拍照功能到列表中
     */
    public void addCameraItem(boolean shouldCamera) {
        if (shouldCamera) {
            // The placeholder has a null path and goes in at index 0, shifting every photo down by
            // one; each call with true adds another one.
            Photo photo = new Photo(null);
            photo.setIsCamera(true);
            photos.add(0, photo);
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == 0) {    //项图片显示拍照按钮
            // Camera cells ignore convertView, and their null tag marks them as holding no
            // ViewHolder.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_camera_layout, null);
            convertView.setTag(null);
            convertView.setLayoutParams(new AbsListView.LayoutParams(itemSize, itemSize));
        } else {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.photo_item_layout, null);
                holder.imageView = (ImageView) convertView
                        .findViewById(R.id.image_view_photo);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Photo photo = getPhoto(position);
            // override plus centerCrop fills the square cell exactly.
            Glide.with(context).load(new File(photo.getPath())).override(itemSize, itemSize).centerCrop().into(holder.imageView);

        }
        return convertView;
    }

    class ViewHolder {
        private ImageView imageView;

        private ViewHolder() {
        }
    }

}
