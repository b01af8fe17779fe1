/*
 * Records microphone audio as AAC in an MPEG-4 file under the cache path. While recording, it
 * samples the peak amplitude every 100 ms, turns it into decibels and hands it to a listener.
 * startRecording configures and starts a MediaRecorder and begins sampling. stopRecording and
 * cancelRecording drop the pending sample message and release the recorder. getDate reads the
 * finished file into memory. All these methods share mRecorder, mFileName, startTime and
 * isRecording.
 */
package com.melnotra.melnotra_zh.manager;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

import com.melnotra.melnotra_zh.utils.FileUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * <p>录音类</p>
 */
public class RecorderVolumeManager {

    private String mFileName = null;
    private MediaRecorder mRecorder = null;
    private boolean isRecording;

    /**
     * Message 1 drives the sampling loop: updateMicStatus reposts it, so sampling continues until
     * the message is removed or the recorder is null. Handler(Callback) binds to the constructing
     * thread's Looper, so this class must be created on a thread that has one.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                updateMicStatus();
            }
            return false;
        }
    });

    private long startTime;
    private long timeInterval;

    public RecorderVolumeManager() {
        mFileName = FileUtil.getCacheFilePath("tempAudio1.mp4");
    }

    public void startRecording(String name) {
        mFileName = FileUtil.getCacheFilePath(name);
        startRecording();
    }

    public void startRecording() {

        if (mFileName == null) {
            return;
        }

        // A recorder that is still running is released without stop, so the new one can take its
        // place.
        if (isRecording) {
            mRecorder.release();
            mRecorder = null;
        }


        LogUtil.e("Voice OnTouch mFileName:" + mFileName);

        try {
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // 设置录制音频输出格式支持的格式：与音频编码一起使用
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setOutputFile(mFileName);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // The timestamp is taken before prepare, and stopRecording measures elapsed time from
            // this point.
            startTime = System.currentTimeMillis();
            // 捕获并编码数据到文件开始准备-必须调用才开始捕获和编码
            mRecorder.prepare();
            // 开始录制
            mRecorder.start();
            isRecording = true;
            // Sends the first sample at once, and this call also starts the 100 ms repost loop.
            updateMicStatus();
        } catch (Exception e) {
            LogUtil.e("Voice prepare() failed");
        }
    }

    public void stopRecording() {
        if (mHandler.hasMessages(1)) {
            mHandler.removeMessages(1);
        }
        if (mFileName == null) {
            return;
        }
        // A startTime of 0 means no recording has reached the timestamp, so there is nothing to
        // stop.
        if (startTime == 0) {
            return;
        }
        timeInterval = System.currentTimeMillis() - startTime;
        try {
            // stop is called only after more than 1000 ms. For example, an 800 ms recording is
            // released without stop.
            if (timeInterval > 1000) {
                mRecorder.stop();
            }
            mRecorder.release();
            mRecorder = null;
            isRecording = false;
        } catch (Exception e) {
            LogUtil.e("Voice release() failed");
        }
    }


    public synchronized void cancelRecording() {
        if (mHandler.hasMessages(1)) {
            mHandler.removeMessages(1);
        }
        if (mRecorder != null) {
            try {
                mRecorder.release();
                mRecorder = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // deleteOnExit only schedules deletion for JVM exit; the file stays on disk until
            // then.
            new File(mFileName).deleteOnExit();
        }

        isRecording = false;
    }

    /**
     * 获取录音
     *
     * @return 返回
     */
    public byte[] getDate() {
        if (mFileName == null) {
            return null;
        }
        try {
            return readFile(new File(mFileName));
        } catch (IOException e) {
            LogUtil.e("Voice read file error" + e);
        }
        return null;
    }

    public String getFilePath() {
        return mFileName;
    }

    public long getTimeInterval() {
        // Integer division truncates to whole seconds, so 2500 ms gives 2.
        return timeInterval / 1000;
    }

    private static byte[] readFile(File file) throws IOException {
        //open file
        RandomAccessFile f = new RandomAccessFile(file, "r");
        try {
            long longlength = f.length();
            // The int cast fails the equality check for lengths past Integer.MAX_VALUE.
            int length = (int) longlength;
            if (length != longlength) {
                throw new IOException("File size >= 2 GB");
            }

            byte[] data = new byte[length];
            f.readFully(data);

            return data;
        } finally {
            f.close();
        }
    }

    public boolean isRecording() {
        return isRecording;
    }

    private final Runnable mUpdateMicStatusTimer = new Runnable() {
        public void run() {
            updateMicStatus();
        }
    };

    private final int BASE = 1;
    private final int SPACE = 100;// 间隔取样时间

    private void updateMicStatus() {
        if (mRecorder != null) {
            // With BASE 1 the ratio equals the raw peak since the last call, and db =
            // 20·log10(ratio). For example, 1000 gives 60 dB, while a ratio of 0 or 1 leaves 0.
            double ratio = (double) mRecorder.getMaxAmplitude() / BASE;
            double db = 0;// 分贝
            if (ratio > 1)
                db = 20 * Math.log10(ratio);

            if (onMicStatusListener != null) {
                onMicStatusListener.onMicAmplitude(
                        db
                );
            }

            // The repost is skipped once mRecorder is null, which ends the loop.
            mHandler.sendEmptyMessageDelayed(1, SPACE);
        }
    }


    /**
     * When this is null, samples are computed but dropped.
     */
    private OnMicStatusListener onMicStatusListener;

    public void setOnMicStatusListener(OnMicStatusListener onMicStatusListener) {
        this.onMicStatusListener = onMicStatusListener;
    }

    /**
     * Receives one decibel value per sample, about every 100 ms, on the Handler's thread.
     */
    public interface OnMicStatusListener {

        void onMicAmplitude(double db);

    }
}
