/*
 * Shows a capture mask over the camera and hands photos on to PhotoEditFragment. The capture
 * button asks the host QuestionActivity to take a picture with this fragment as the callback;
 * onPictureTaken then reads the rotation from the same host, pushes an edit fragment holding the
 * image bytes into photo_edit_container and calls setPreviewing(true) on the host. The host
 * reference is set in onCreate, before the view and its button exist.
 */
package com.syronor.knowction.module.question.presenter.questioner;

import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syronor.knowction.Logger;
import com.syronor.knowction.R;
import com.syronor.knowction.module.question.QuestionActivity;

public class PhotoQuestionFragment extends Fragment implements Camera.PictureCallback {

    private QuestionActivity questionActivity;

    public static PhotoQuestionFragment newInstance() {
        return new PhotoQuestionFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result of getActivity() is cast to QuestionActivity, so any other host type throws
        // ClassCastException here.
        questionActivity = (QuestionActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo_question_mask, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImageView btnCaptureImage = (ImageView) view.findViewById(R.id.btn_capture_image);

        btnCaptureImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing this fragment makes onPictureTaken receive the captured bytes.
                questionActivity.takePicture(PhotoQuestionFragment.this);
            }
        });
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // The host's rotation is logged and passed with the bytes to the edit fragment.
        int pictureRotation = questionActivity.getPictureRotation();
        Logger.debug("PhotoQuestion", "Rotate Picture by: " + pictureRotation);
        PhotoEditFragment editFragment = PhotoEditFragment.newInstance(data, pictureRotation);
        // The edit fragment is added on the back stack, so Back removes it and shows this mask
        // again.
        getFragmentManager().beginTransaction().add(R.id.photo_edit_container, editFragment, "PhotoEditFragment")
                .addToBackStack("PhotoEditFragment").commit();
        questionActivity.setPreviewing(true);
    }
}
