/*
 * Records microphone audio as 16-bit mono PCM at 8000 Hz on a background thread and passes each
 * block to native LAME encoder functions, appending the returned MP3 bytes to a timestamped file
 * in the save directory. start() launches the thread; the volatile recording flag keeps its loop
 * running until stop() clears it and joins the thread, after which the encoder is flushed, the
 * file closed and the native encoder closed. Progress and errors go out as Handler message codes.
 * getVoiceLevel reads the volume field that the loop writes, and cancel deletes the finished file.
 */
package com.example.lamemp3;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import com.syronor.knowction.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 用于实现录音与音频压缩为mp3 格式，这依赖于本地方法.
 */
public class MP3Recorder {
    private static MP3Recorder instance;

    static {
        // Runs once at class load, so the native library is loaded before any of the native
        // methods below can be called.
        System.loadLibrary("mp3lame");
        Logger.debug("knowction","init mp3lame.so file");
    }

    private String filePath = null;
    private String saveDir;
    private int sampleRate = 0;
    /**
     * Written by stop() on the caller's thread and read by the recording loop, so it is volatile
     * and the loop sees the change.
     */
    private volatile boolean recording = false;
    private boolean paused = false;
    private Handler handler = null;
    private boolean active=true;

    /**
     * Loudness of the latest block in decibels, written by the recording thread and read by
     * getVoiceLevel.
     */
    private int volume;
    private Thread thread;

    private MP3Recorder(String dir) {
        sampleRate = 8000;
        this.saveDir=dir;
    }

    /**
     * The directory is used only by the call that creates the instance; later calls return that
     * instance and ignore their argument.
     */
    public static MP3Recorder getInstance(String dir) {
        if(instance==null){
            synchronized (MP3Recorder.class){
                if(instance==null){
                    instance=new MP3Recorder(dir);
                }
            }
        }
        return instance;
    }


    public static native void init(int inSampleRate, int numChannels, int outSampleRate, int outBitrate, int quality);

    /**
     * The code treats the result as the number of MP3 bytes written into mp3buf, with a negative
     * value meaning an encoder error.
     */
    public static native int encode(short[] buffer_l, short[] buffer_r, int samples, byte[] mp3buf);

    /**
     * Called once after the loop to emit the remaining frames; the result is read the same way as
     * encode's.
     */
    public static native int flush(byte[] mp3buf);

    public static native void close();


    public RecordListener listener;

    /**
     * onRecordStart runs on the recording thread, right after startRecording succeeds.
     */
    public interface RecordListener {
        void onRecordStart();
    }

    public void setRecordListener(RecordListener listener) {
        this.listener = listener;
    }


    /**
     * Start recording and convert to mp3.
     * can only start, can't resume.
     */
    public void start() {
        // Because the flag is set here, before the thread starts, a second call made while a
        // recording is running is ignored.
        if (recording) return;
        recording = true;
        thread = new Thread() {

            @Override
            public void run() {

                File dir = new File(saveDir);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                String fileName = createFileName();
                File file = new File(dir, fileName);
                // Set on the recording thread, so getFilePath may still return the earlier value
                // until this line has run.
                filePath = file.getAbsolutePath();
                System.out.println(filePath);
                // set priority
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

                final int minBuffer = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

                // A negative size is an error from AudioRecord. Clearing the flag here matters, or
                // every later start() would be refused.
                if (minBuffer < 0) {
                    if (handler != null) handler.sendEmptyMessage(-1);
                    recording = false;
                    return;
                }
                // The AudioRecord gets twice the minimum buffer size, which gives reads some
                // slack.
                int recordBuffSize = minBuffer * 2;
                AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recordBuffSize);

                // Holds 8000 * 2 * 5 = 80000 samples, which is ten seconds of mono audio at 8000
                // Hz.
                short[] rawBuffer = new short[sampleRate * 2 * 5];
                // For 80000 samples this is 7200 + 80000 * 2 * 1.25 = 207200 bytes of space for
                // encoded output.
                double mp3buf_size =
                        7200 + rawBuffer.length * 2 * 1.25;
                byte[] mp3buffer = new byte[(int) mp3buf_size];

                FileOutputStream output;
                try {
                    output = new FileOutputStream(new File(filePath));
                } catch (FileNotFoundException e) {
                    if (handler != null) handler.sendEmptyMessage(-2);
                    recording = false;
                    return;
                }
                // Sets up one channel, 8000 Hz in and out, bitrate 32, at quality 7.
                initEncoder(sampleRate, 1, sampleRate, 32);
                paused = false;
                boolean isPaused = false;
                try {
                    try {
                        audioRecord.startRecording();
                        // If startRecording throws, the return below skips the loop but still runs
                        // the outer finally, which closes the encoder and clears the flag. Message
                        // 2 is not sent on that path.
                        if (listener != null) listener.onRecordStart();
                    } catch (IllegalStateException e) {
                        if (handler != null) handler.sendEmptyMessage(-3);
                        audioRecord.release();
                        return;
                    }
                    try {
                        if (handler != null) handler.sendEmptyMessage(1);
                        while (recording) {
                            // While paused, no audio is read. isPaused makes message 3 go out once
                            // when the pause begins and message 4 once when it ends.
                            if (paused) {
                                if (!isPaused && handler != null) {
                                    isPaused = true;
                                    handler.sendEmptyMessage(3);
                                }
                                continue;
                            }
                            if (isPaused) {
                                isPaused = false;
                                handler.sendEmptyMessage(4);
                            }
                            // Blocks until up to minBuffer samples arrive. A result of zero or
                            // less ends the loop with message -4.
                            int samplesRead = audioRecord.read(rawBuffer, 0, minBuffer);
                            if (samplesRead > 0) {
                                // The mono buffer is passed as both the left and the right input.
                                int bytesEncoded = encode(rawBuffer, rawBuffer, samplesRead, mp3buffer);//将音频转为MP3格式
                                if (bytesEncoded < 0) {
                                    if (handler != null) handler.sendEmptyMessage(-5);
                                    break;
                                }
                                if (bytesEncoded != 0) {
                                    try {
                                        output.write(mp3buffer, 0, bytesEncoded);
                                    } catch (IOException e) {
                                        if (handler != null) handler.sendEmptyMessage(-6);
                                        break;
                                    }
                                }
                                // Volume is |10 * log10(sum of squares / samplesRead)|. For
                                // example, a mean square of 1,000,000 gives 60.
                                long v = 0;
                                for (int i = 0; i < rawBuffer.length; i++) {
                                    v += rawBuffer[i] * rawBuffer[i];
                                }
                                volume = Math.abs((int) (10 * Math.log10((double) v / samplesRead)));

                            } else {
                                if (handler != null) handler.sendEmptyMessage(-4);
                                break;
                            }
                        }
                        // Runs once the loop ends, for any reason, so the frames still held by the
                        // encoder reach the file before it is closed.
                        int flushResult = flush(mp3buffer);
                        if (flushResult < 0) {
                            if (handler != null) handler.sendEmptyMessage(-5);
                        }
                        if (flushResult > 0) {
                            try {
                                output.write(mp3buffer, 0, flushResult);
                            } catch (IOException e) {
                                if (handler != null) handler.sendEmptyMessage(-6);
                            }
                        }
                        try {
                            output.close();
                        } catch (IOException e) {
                            if (handler != null) handler.sendEmptyMessage(-7);
                        }

                    } finally {
                        // Stops and releases the microphone even if encoding or writing throws.
                        audioRecord.stop();
                        audioRecord.release();
                    }
                } finally {
                    // Closes the native encoder and clears the flag on every exit from this block,
                    // so start() can be called again.
                    close();
                    recording = false;
                }

                // Sent only when the thread reaches this point, after the file is closed.
                if (handler != null) handler.sendEmptyMessage(2);

            }
        };
        thread.start();
    }

    /* 实时获取录音时的音量大小*/
    public int getVoiceLevel(int maxLevel) {
        if (this.recording) {
            try {
                Logger.debug("knowction","voice volume=" + volume);

                int volumeLevel = ((volume * maxLevel) / 100) + 1;
                Logger.debug("knowction","voice volume Level=" + volumeLevel);

                return volumeLevel;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 1;
    }


    public static void initEncoder(int inSampleRate, int channel, int outSampleRate, int outBitrate) {
        init(inSampleRate, channel, outSampleRate, outBitrate, 7);
    }

    private String createFileName() {
        // The name has one-second resolution: voi_ followed by fourteen date and time digits, then
        // .mp3.
        return "voi_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".mp3";

    }


    /**
     * Stop recording; returns once the mp3 file is flushed and closed.
     */
    public void stop() {
        recording = false;
        try {
            if (thread != null) thread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt status, so the caller can still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Get the file path of encoded mp3.
     *
     * @return file path of encoded mp3
     */
    public String getFilePath() {
        return filePath;
    }


    /**
     * Give up the encoded mp3.
     */
    public void cancel() {
        // the recording thread closes the encoder itself once it has stopped
        stop();
        if (filePath != null) {
            new File(filePath).delete();
            filePath = null;
        }
    }


}
