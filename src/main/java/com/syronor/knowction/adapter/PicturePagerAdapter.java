/*
 * Feeds a ViewPager one QnaPictureFragment per image URL, in list order.
 */
package com.syronor.knowction.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.syronor.knowction.activity.QnaPictureFragment;

import java.util.ArrayList;

/**
 *사진 binging Adapter
 */
public class PicturePagerAdapter extends FragmentPagerAdapter {
    private ArrayList<String> imageUrls;

    /**
     * Keeps a reference to the caller's list itself, so getCount follows later changes to it.
     */
    public PicturePagerAdapter(FragmentManager fm, ArrayList<String> imageUrls) {
        super(fm);
        this.imageUrls = imageUrls;
    }

    @Override
    public int getCount() {
        return imageUrls.size();
    }

    /**
     * Builds a new fragment on each call; FragmentPagerAdapter calls this only for positions whose
     * fragment the FragmentManager does not already hold.
     */
    @Override
    public Fragment getItem(int position) {
        QnaPictureFragment fragment = new QnaPictureFragment();
        fragment.setImagePath(imageUrls.get(position));
        return fragment;
    }
}
