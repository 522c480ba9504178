/*
 * Feeds a list with chat rows built from a List of ChatMsgRecord, which is used by reference and
 * not copied. getItemViewType maps each record's msgType and its received flags to one of six
 * layouts: voice, text or picture, each sent or received. getView either inflates that layout and
 * caches its views in a holder, or rebinds a recycled row through the holder already stored in its
 * tag. Avatars and pictures load through Glide, and voice bars get a width that grows with the
 * clip's duration. Tapping a picture passes its ImageView and path to CommonUtils.openImageDetail.
 */
package com.syronor.knowction;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

public class ChatMsgAdapter extends BaseAdapter {
    /**
     * These view type codes must stay within 0 to 5 to match getViewTypeCount, because the list
     * keeps one recycling pool per code.
     */
    private final int viewTypeVoiceSend = 0;    //语音发送消息
    private final int viewTypeVoiceReceive = 1; //语音接收消息
    private final int viewTypeTextSend = 2;     //文本发送消息
    private final int viewTypeTextReceive = 3;  //文本接收消息
    private final int viewTypePicSend = 4;      //图片发送消息
    private final int viewTypePicReceive = 5;   //图片接收消息
    private Activity activity;
    private List<ChatMsgRecord> messages;
    private LayoutInflater inflater;
    /**
     * Voice bar sizes in pixels, set once from the screen width as 30% and 13% of it; on a
     * 1080-pixel-wide screen they come to 324 and 140.
     */
    private int maxVoiceWidth;
    private int minVoiceWidth;

    public ChatMsgAdapter(Activity activity, List<ChatMsgRecord> messages) {
        this.activity = activity;
        this.messages = messages;
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        maxVoiceWidth = (int) (displayMetrics.widthPixels * 0.3f); //占手机屏幕宽的30%
        minVoiceWidth = (int) (displayMetrics.widthPixels * 0.13f);
        inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an item's id changes when records are inserted or
        // removed before it.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Starts at 0, so any msgType outside 1 to 6 is drawn as a sent voice message.
        int type = 0;
        ChatMsgRecord message = messages.get(position);

        // Each of the three kinds has two msgType codes, and only the matching received flag
        // chooses between the send and receive layouts; for example, msgType 5 with
        // isReceivedTxtMsg true gives viewTypeTextReceive (3).
        switch (message.getMsgType()) {
            case 1: //语音类型
            case 2:
                if (message.isReceivedVoiceMsg()) {
                    type = viewTypeVoiceReceive;
                } else {
                    type = viewTypeVoiceSend;
                }
                break;
            case 3:    //文本类型
            case 5:
                if (message.isReceivedTxtMsg()) {
                    type = viewTypeTextReceive;
                } else {
                    type = viewTypeTextSend;
                }
                break;
            case 4:    //图片类型
            case 6:
                if (message.isReceivedPicMsg()) {
                    type = viewTypePicReceive;
                } else {
                    type = viewTypePicSend;
                }
                break;
        }
        return type;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType can return, 0 to 5, because each row's type has
        // to be below this count for the list's recycling.
        return 6;   //0-5
    }

    /**
     * Builds or rebinds one row. The list only passes back a recycled row of the same view type,
     * which is why the holder casts in the reuse branch match the tag set at inflation.
     */
    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ChatMsgRecord message = messages.get(position);
        // The avatar URL is read once and used by every branch; each row type shows the user_photo
        // drawable while it loads.
        final String avatarUrl = message.getAvatarUrl();
        int itemType = getItemViewType(position);
        TextView durationText, textContent;
        ImageView avatarView;
        View waveformView;
        ImageView picView;

        // Logs the record on every bind; its toString leaves out avatarUrl, duration and
        // contactName.
        Logger.debug("knowction","preHandle->" + message.toString());
        //计算语音播放时长
        String duration = String.valueOf(message.getDuration()) + "\"";

        // A null convertView means no row of this type is free to reuse, so one is inflated and
        // its holder attached with setTag. The duration text built above shows 12 seconds as 12"
        // and is used by both voice branches.
        if (convertView == null) {
            switch (itemType) {
                case viewTypeVoiceSend:
                    VoiceSendHolder voiceSendHolder = new VoiceSendHolder();
                    // Inflated with a null parent, which is why the InflateParams lint warning is
                    // suppressed; the root's layout attributes from the XML are not applied.
                    convertView = inflater.inflate(R.layout.item_layout_voice_send, null);
                    avatarView = convertView.findViewById(R.id.msg_send_avatar);
                    durationText = convertView.findViewById(R.id.msg_audio_time);
                    waveformView = convertView.findViewById(R.id.msg_audio_length);
                    voiceSendHolder.avatar = avatarView;
                    voiceSendHolder.durationText = durationText;
                    voiceSendHolder.waveform = waveformView;
                    convertView.setTag(voiceSendHolder);

                    //设置语音头像
                    Glide.with(activity)
                            .load(avatarUrl)
                            .placeholder(R.drawable.user_photo)
                            .into(avatarView);
                    //设置语音时长
                    durationText.setText(duration);

                    ViewGroup.LayoutParams params = waveformView.getLayoutParams();
                    // The bar width grows linearly with duration, adding maxVoiceWidth/60 per
                    // second. With the 1080-pixel figures, a 10-second clip gets 140 + 5.4 × 10 =
                    // 194 pixels and a 60-second clip gets 464. The params object is changed in
                    // place before the new row is first laid out.
                    params.width = (int) (minVoiceWidth + (maxVoiceWidth / 60f) * message.getDuration());
                    break;

                case viewTypePicSend:
                    PictureSendHolder pictureSendHolder = new PictureSendHolder();
                    convertView = inflater.inflate(R.layout.item_layout_picture_send, null);
                    avatarView = convertView.findViewById(R.id.msg_send_avatar);
                    picView = convertView.findViewById(R.id.img_msg_picture_snd);  //要预先设置好图片占坑id
                    pictureSendHolder.avatar = avatarView;
                    pictureSendHolder.picture = picView;
                    convertView.setTag(pictureSendHolder);

                    // picView is assigned in several branches, so it is not effectively final and
                    // cannot be captured by the click listener; this final copy can.
                    final ImageView picture = picView;
                    Glide.with(activity)
                            .load(avatarUrl)
                            .placeholder(R.drawable.user_photo)
                            .into(avatarView);
                    // A null path skips the picture load, but the click listener below is still
                    // attached and receives the null path.
                    final String filePath = message.getFilePath();
                    if (null != filePath) {
                        Glide.with(activity)
                                .load(filePath)
                                .placeholder(R.drawable.img_question_placeholder)
                                .into(picture);
                    }
                    // The listener captures this message's path. The reuse branch sets a new
                    // listener on every bind, so a recycled row opens the image of the message it
                    // now shows.
                    picView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CommonUtils.openImageDetail(activity, picture, filePath);
                        }
                    });
                    break;

                case viewTypeTextSend:
                    TextSendHolder textSendHolder = new TextSendHolder();
                    convertView = inflater.inflate(R.layout.item_layout_text_send, null);
                    avatarView = convertView.findViewById(R.id.msg_send_avatar);
                    textContent = convertView.findViewById(R.id.msg_text_snd);
                    textSendHolder.avatar = avatarView;
                    textSendHolder.text = textContent;
                    convertView.setTag(textSendHolder);

                    Glide.with(activity)
                            .load(avatarUrl)
                            .placeholder(R.drawable.user_photo)
                            .into(avatarView);
                    textContent.setText(message.getTxtContent());
                    break;

                case viewTypeVoiceReceive:
                    VoiceReceiveHolder voiceReceiveHolder = new VoiceReceiveHolder();
                    convertView = inflater.inflate(R.layout.item_layout_voice_receive, null);
                    avatarView = convertView.findViewById(R.id.msg_from_avatar);
                    durationText = convertView.findViewById(R.id.msg_audio_time);
                    waveformView = convertView.findViewById(R.id.msg_audio_length);
                    voiceReceiveHolder.avatar = avatarView;
                    voiceReceiveHolder.durationText = durationText;
                    voiceReceiveHolder.waveform = waveformView;
                    convertView.setTag(voiceReceiveHolder);

                    Glide.with(activity)
                            .load(avatarUrl)
                            .placeholder(R.drawable.user_photo)
                            .into(avatarView);
                    durationText.setText(duration);

                    ViewGroup.LayoutParams lp = waveformView.getLayoutParams();
                    lp.width = (int) (minVoiceWidth + (maxVoiceWidth / 60f) * message.getDuration());
                    break;

                case viewTypePicReceive:
                    PictureReceiveHolder pictureReceiveHolder = new PictureReceiveHolder();
                    convertView = inflater.inflate(R.layout.item_layout_picture_receive, null);
                    avatarView = convertView.findViewById(R.id.msg_from_avatar);
                    picView = convertView.findViewById(R.id.img_msg_picture_rcv);
                    pictureReceiveHolder.avatar = avatarView;
                    pictureReceiveHolder.picture = picView;
                    convertView.setTag(pictureReceiveHolder);

                    Glide.with(activity)
                            .load(avatarUrl)
                            .placeholder(R.drawable.user_photo)
                            .into(avatarView);
                    final ImageView picRcv = picView;
                    // Received picture rows read the same filePath field as sent ones.
                    final String pathRcv = message.getFilePath();
                    if (null != pathRcv) {
                        Glide.with(activity)
                                .load(pathRcv)
                                .placeholder(R.drawable.img_question_placeholder)
                                .into(picRcv);
                    }
                    picView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CommonUtils.openImageDetail(activity, picRcv, pathRcv);
                        }
                    });
                    break;

                case viewTypeTextReceive:
                    TextReceiveHolder textReceiveHolder = new TextReceiveHolder();
                    convertView = inflater.inflate(R.layout.item_layout_text_receive, null);
                    avatarView = convertView.findViewById(R.id.msg_from_avatar);
                    textContent = convertView.findViewById(R.id.msg_text_rcv);
                    textReceiveHolder.avatar = avatarView;
                    textReceiveHolder.text = textContent;
                    convertView.setTag(textReceiveHolder);

                    Glide.with(activity)
                            .load(avatarUrl)
                            .placeholder(R.drawable.user_photo)
                            .into(avatarView);
                    textContent.setText(message.getTxtContent());
                    break;
            }
        } else {
            // Reuses the holder stored at inflation and rebinds the avatar, text, picture,
            // listener and bar width from the current message.
            switch (itemType) {
                case viewTypeVoiceSend:
                    VoiceSendHolder voiceSendHolder = (VoiceSendHolder) convertView.getTag();

                    // Glide replaces any earlier request on the same ImageView, so a fast scroll
                    // does not leave another row's avatar arriving late.
                    Glide.with(activity)
                            .load(avatarUrl)
                            .placeholder(R.drawable.user_photo)
                            .into(voiceSendHolder.avatar);
                    voiceSendHolder.durationText.setText(duration);

                    ViewGroup.LayoutParams layoutParams = voiceSendHolder.waveform.getLayoutParams();
                    // The recycled bar is resized in place with the same formula as at inflation;
                    // a 30-second clip gets 140 + 5.4 × 30 = 302 pixels on a 1080-pixel screen.
                    layoutParams.width = (int) (minVoiceWidth + (maxVoiceWidth / 60f) * message.getDuration());
                    break;

                case viewTypePicSend:
                    PictureSendHolder pictureSendHolder = (PictureSendHolder) convertView.getTag();

                    Glide.with(activity)
                            .load(avatarUrl)
                            .placeholder(R.drawable.user_photo)
                            .into(pictureSendHolder.avatar);
                    final ImageView picture = pictureSendHolder.picture;
                    // The path is read fresh on each bind, so the listener below captures the path
                    // of the message now in this row.
                    final String filePath = message.getFilePath();
                    if (null != filePath) {
                        Glide.with(activity)
                                .load(filePath)
                                .placeholder(R.drawable.img_question_placeholder)
                                .into(picture);
                    } else {
                        // With no path, clear cancels any load still pending for the reused view
                        // so an older picture cannot land later, and then the placeholder is set
                        // directly.
                        Glide.clear(picture);
                        picture.setImageResource(R.drawable.img_question_placeholder);
                    }
                    picture.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CommonUtils.openImageDetail(activity, picture, filePath);
                        }
                    });
                    break;

                case viewTypePicReceive:
                    PictureReceiveHolder pictureReceiveHolder = (PictureReceiveHolder) convertView.getTag();

                    Glide.with(activity)
                            .load(avatarUrl)
                            .placeholder(R.drawable.user_photo)
                            .into(pictureReceiveHolder.avatar);
                    final ImageView picRcv = pictureReceiveHolder.picture;
                    final String pathRcv = message.getFilePath();
                    if (null != pathRcv) {
                        Glide.with(activity)
                                .load(pathRcv)
                                .placeholder(R.drawable.img_question_placeholder)
                                .into(picRcv);
                    } else {
                        // Handles a null path the same way as the sent picture row.
                        Glide.clear(picRcv);
                        picRcv.setImageResource(R.drawable.img_question_placeholder);
                    }
                    picRcv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CommonUtils.openImageDetail(activity, picRcv, pathRcv);
                        }
                    });
                    break;

                case viewTypeTextSend:
                    TextSendHolder textSendHolder = (TextSendHolder) convertView.getTag();

                    Glide.with(activity)
                            .load(avatarUrl)
                            .placeholder(R.drawable.user_photo)
                            .into(textSendHolder.avatar);
                    textSendHolder.text.setText(message.getTxtContent());
                    break;

                case viewTypeVoiceReceive:
                    VoiceReceiveHolder voiceReceiveHolder = (VoiceReceiveHolder) convertView.getTag();

                    Glide.with(activity)
                            .load(avatarUrl)
                            .placeholder(R.drawable.user_photo)
                            .into(voiceReceiveHolder.avatar);
                    voiceReceiveHolder.durationText.setText(duration);

                    ViewGroup.LayoutParams params = voiceReceiveHolder.waveform.getLayoutParams();
                    params.width = (int) (minVoiceWidth + (maxVoiceWidth / 60f) * message.getDuration());
                    break;

                case viewTypeTextReceive:
                    TextReceiveHolder textReceiveHolder = (TextReceiveHolder) convertView.getTag();

                    Glide.with(activity)
                            .load(avatarUrl)
                            .placeholder(R.drawable.user_photo)
                            .into(textReceiveHolder.avatar);
                    textReceiveHolder.text.setText(message.getTxtContent());
                    break;
            }
        }
        // Logs the row being returned, whether it was reused or newly inflated.
        Logger.info("knowction","convertView == " + convertView);
        return convertView;
    }

    /**
     * Holders keep the views found at inflation and travel with the row through setTag, so
     * rebinding a recycled row needs no findViewById. Voice holders also keep the bar whose width
     * encodes the duration.
     */
    final class VoiceSendHolder {
        //语音头像图片ID提供标识
        ImageView avatar;
        TextView durationText;
        View waveform;
    }

    final class VoiceReceiveHolder {
        //语音头像图片ID提供标识
        ImageView avatar;
        TextView durationText;
        View waveform;
    }

    final class TextSendHolder {
        //文本头像图片ID提供标识
        ImageView avatar;
        TextView text;
    }

    final class TextReceiveHolder {
        //文本头像图片ID提供标识
        ImageView avatar;
        TextView text;
    }

    final class PictureSendHolder {
        //图片头像图片ID提供标识
        ImageView avatar;
        ImageView picture;
    }

    final class PictureReceiveHolder {
        //图片头像图片ID提供标识
        ImageView avatar;
        ImageView picture;
    }
}
