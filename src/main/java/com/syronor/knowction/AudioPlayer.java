/*
 * Plays local audio files through one shared static MediaPlayer. play creates the player on first
 * use and resets it on later calls. stop halts and resets it only while it is playing. release
 * frees it and clears the field, so the next play builds a fresh one.
 */
package com.syronor.knowction;

import android.media.AudioManager;
import android.media.MediaPlayer;

public class AudioPlayer {
    private static MediaPlayer mediaPlayer;  //应用程序调用MediaPlayer类提供的方法来控制音频文件的播放

    /**
     * 直接播放本地语音文件
     * @param filePath The path of the audio file
     */
    public static void play(String filePath, MediaPlayer.OnCompletionListener listener) {
        Logger.debug("MediaPlay", "the playing audio filePath=" + filePath);
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    mediaPlayer.reset();
                    return false;
                }
            });
        } else {
            // A reused player must return to the idle state before setDataSource may be called
            // again.
            mediaPlayer.reset();
        }
        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(listener);
            mediaPlayer.setDataSource(filePath);
            // prepare() is synchronous, so play blocks the calling thread until the file is ready;
            // any failure in these steps is only logged and nothing plays.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * 停止播放
     */
    public static void stop() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.reset();
        }
    }

    /**
     * 关闭播放资源
     */
    public static void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
