/*
 * Shows one question picture as a page: the host sets the image path, Glide loads it into the
 * ImageView, and a tap opens SpaceImageDetailActivity with that path and the thumbnail's on-screen
 * position and size, so the detail screen can animate outward from where the thumbnail sits.
 */
package com.syronor.knowction.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.syronor.knowction.R;
import com.syronor.knowction.base.BaseFragment;

public class QnaPictureFragment extends BaseFragment {

    private ImageView imageView;

    private Context context;

    private String imagePath;

    /**
     * The field is read when initData starts the Glide load and again on each tap to fill the
     * img_path extra; if it is never set, null goes to both.
     */
    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
        afterAttach();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflating with a null parent means the root view's layout parameters are not resolved
        // against the container.
        return LayoutInflater.from(context).inflate(R.layout.picture_page_fragment_layout, null);
    }


    @Override
    protected void initViews(View view) {
        imageView = (ImageView) view.findViewById(R.id.page_fragment_image_view);

    }

    @Override
    protected void initData() {

        Glide.with(context)
                .load(imagePath)
                .centerCrop()
                .placeholder(R.drawable.img_question_placeholder)
                .dontAnimate()
                .into(imageView);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SpaceImageDetailActivity.class);
                intent.putExtra("img_path", imagePath);
                // Screen coordinates plus width and height give the detail activity the
                // thumbnail's exact box to zoom from; overridePendingTransition(0, 0) removes the
                // system window animation so only that zoom is seen.
                int[] location = new int[2];
                imageView.getLocationOnScreen(location);
                intent.putExtra("locationX", location[0]);
                intent.putExtra("locationY", location[1]);

                intent.putExtra("width", imageView.getWidth());
                intent.putExtra("height", imageView.getHeight());
                startActivity(intent);
                getActivity().overridePendingTransition(0, 0);
            }
        });

    }
}
