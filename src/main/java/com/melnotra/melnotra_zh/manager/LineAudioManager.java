/*
 * Captures microphone audio and feeds it either to a room voice socket or to a loudness meter, and
 * passes incoming encoded frames to a TrackBase for playback. One process-wide instance owns a
 * single 8000 Hz mono 16-bit AudioRecord. The send path and the meter path each run it on their
 * own thread, stopped by clearing a flag. The send thread cuts audio into 1600-byte chunks and
 * skips silent ones. The meter thread maps decibels onto a 0–100 level for a listener.
 */
package com.melnotra.melnotra_zh.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.util.Base64;

import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.audio.RTPPackage;
import com.melnotra.melnotra_zh.audio.TrackBase;
import com.melnotra.melnotra_zh.utils.AudioUtil;
import com.melnotra.melnotra_zh.utils.ByteUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;

import java.util.LinkedList;

public class LineAudioManager {

    private final Context mContext;

    private AudioRecord mAudioRecord;

    // 任务队列
    private final int mSampleRateInHz = 8000;
    private final int mPcmEncoding = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Chunk size sent per socket message: at 8000 Hz and 2 bytes per mono sample, 1600 bytes is
     * 800 samples, or 100 ms of audio.
     */
    private final int mWriteSize = 1600;
    private LinkedList<byte[]> mInQList;

    // 录音
    private int mInBuffSize;
    private byte[] mInBytes;
    private boolean mInRunning;
    private Thread mRecordThread;

    // 播放
    protected int mOutBuffSize;
    protected byte[] mOutBytes;

    private int mSessionId = -1;

    private AcousticEchoCanceler mAcousticEchoCanceler;
    private NoiseSuppressor mNoiseSuppressor;

    private static LineAudioManager instance;

    /**
     * Built lazily under the class lock with the application context, so the singleton holds no
     * Activity. After release() clears it, the next call builds a fresh recorder and TrackBase.
     */
    public static LineAudioManager getInstance() {
        synchronized (LineAudioManager.class) {
            if (instance == null) {
                instance = new LineAudioManager(MyApplication.getApplication());
            }
        }
        return instance;
    }

    /**
     * The recorder is prepared and the TrackBase thread started here, so playAudio and startAudio
     * can be used as soon as construction returns.
     */
    public LineAudioManager(Context context) {
        mContext = context;
        initRecord();

        trackBase = new TrackBase();
        trackBase.start();

    }

    /**
     * 是否发送麦声
     */
    private String isSocketMic = "0";

    /**
     * Any value other than "0" makes the record thread send non-silent chunks to
     * AudioSocketManager. "0" keeps recording running but sends nothing.
     */
    public void setIsSocketMic(String isSocketMic) {
        this.isSocketMic = isSocketMic;
    }

    public String getIsSocketMic() {
        return isSocketMic;
    }

    @SuppressLint("MissingPermission")
    public void initRecord() {
        try {
            // The buffer is the platform minimum for this format, so each read returns at most
            // that many bytes. The send loop regroups them into fixed 1600-byte chunks.
            mInBuffSize = AudioRecord.getMinBufferSize(mSampleRateInHz,
                    AudioFormat.CHANNEL_IN_MONO, mPcmEncoding);
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, mSampleRateInHz,
                    AudioFormat.CHANNEL_IN_MONO, mPcmEncoding, mInBuffSize);
            mInBytes = new byte[mInBuffSize];
            mInQList = new LinkedList<>();
            mSessionId = mAudioRecord.getAudioSessionId();

            // Echo cancelling and noise suppression attach to the recorder's session id and are
            // each enabled only when the device offers them. If an exception is thrown anywhere
            // above, it is printed and the fields set so far stay as they are.
            if (AcousticEchoCanceler.isAvailable()) {
                mAcousticEchoCanceler = AcousticEchoCanceler.create(mSessionId);
                if (mAcousticEchoCanceler != null) {
                    mAcousticEchoCanceler.setEnabled(true);
                }
            }
            if (NoiseSuppressor.isAvailable()) {
                mNoiseSuppressor = NoiseSuppressor.create(mSessionId);
                if (mNoiseSuppressor != null) {
                    mNoiseSuppressor.setEnabled(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void releaseAudio() {
        if (mAudioRecord != null) {
            mAudioRecord.release();
            mAudioRecord = null;
        }
    }

    public void releaseAudioTrack() {
        try {
            if (trackBase != null) {
                trackBase.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the recorder and the player, then drops the singleton. This instance must not be
     * reused afterwards.
     */
    public void release() {
        releaseAudio();
        releaseAudioTrack();
        if (instance != null) {
            instance = null;
        }
    }

    /**
     * The mInRunning check keeps a second call from starting a second reader on the same
     * AudioRecord.
     */
    public void startAudio() {
        if (mInRunning) {
            return;
        }
        if (mRecordThread != null) {
            mRecordThread = null;
        }
        mInRunning = true;
        mRecordThread = new Thread(recordRunnable);
        mRecordThread.start();
    }

    /**
     * Only clears the flag. The record thread ends after its current read, then stops the recorder
     * and discards any partial chunk.
     */
    public void stopAudio() {
        if (mInRunning) {
            mInRunning = false;
        }
    }

    private boolean isTrackBaseBegin = false;
    private TrackBase trackBase;

    /**
     * Each frame and its timestamp become an RTPPackage for TrackBase. begin() is called on the
     * first frame handled by this instance, guarded by isTrackBaseBegin. Failures are logged and
     * never thrown to the caller.
     */
    public void playAudio(String audioFrame, String timeStamp) {
        try {
            if (!addIncoming(audioFrame, timeStamp)) {
                LogUtil.e("addIncoming : Failed !");
            }
            if (!isTrackBaseBegin) {
                trackBase.begin();
                isTrackBaseBegin = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("base64解析错误");
        }
    }

    private boolean addIncoming(String audioFrame, String timeStamp) {
        RTPPackage rtpp = new RTPPackage(audioFrame, timeStamp);
        return trackBase.addPacket(rtpp);
    }

    public void stopAudioTrack() {
        if (trackBase != null) {
            trackBase.over();
        }
    }

    private byte[] mRecordBytes = new byte[0];

    // 录音线程
    Runnable recordRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                mAudioRecord.startRecording();
                while (mInRunning) {
                    int readSize = mAudioRecord.read(mInBytes, 0, mInBuffSize);
                    if (readSize == AudioRecord.ERROR_INVALID_OPERATION
                            || readSize == AudioRecord.ERROR_BAD_VALUE) {
                        LogUtil.e("Could not read audio data.");
                        continue;
                    }
                    if (readSize > 0) {
                        // Reads are appended to mRecordBytes so data that does not fill a
                        // 1600-byte chunk carries over to the next read.
                        mRecordBytes = ByteUtil.mergeArr(mRecordBytes, mInBytes);


                        // Drains every complete chunk. For example, 1700 buffered bytes yield one
                        // chunk and leave the rest for the next pass.
                        while (mRecordBytes.length >= 1600) {
                            byte[] data = new byte[mWriteSize];
                            System.arraycopy(mRecordBytes, 0, data, 0, mWriteSize);
                            mRecordBytes = ByteUtil.remoteArr(mRecordBytes, mWriteSize);

                            // Chunks that AudioUtil.isMute judges silent are taken off the buffer
                            // but never sent.
                            if (AudioUtil.isMute(data, 16)) {
                                continue;
                            }
                            if (!"0".equals(isSocketMic)) {
                                String voiceBase64 = Base64.encodeToString(data, Base64.NO_WRAP);

                                LogUtil.e("data.length:" + data.length + ", mRecordBytes:" + mRecordBytes.length + ", readSize:" + readSize);
                                AudioSocketManager.getInstance().roomVoice(voiceBase64);

                            }
                        }

                    }
                }
                mAudioRecord.stop();
                mRecordBytes = new byte[0];
            } catch (Exception e) {
                e.printStackTrace();
                // After a failure the recorder is released and set to null, while mInRunning stays
                // as it was.
                releaseAudio();
            } finally {
                mRecordThread = null;
            }
        }
    };

    private int maxVolume = 85;
    private int minVolume = 30;

    /**
     * 分贝
     *
     * @param max
     */
    public void setMaxVolume(int max) {
        this.maxVolume = max;
    }

    public int getMaxVolume() {
        return maxVolume;
    }

    public int getMinVolume() {
        return minVolume;
    }

    public void setMinVolume(int minVolume) {
        this.minVolume = minVolume;
    }

    private double lastVolume = 0D;
    private final byte[] mSpeedByteArr = new byte[0];

    /**
     * Uses the same AudioRecord and read buffer as the send path.
     */
    public void startSpeedAudio() {
        if (mSpeedThread != null) {
            mSpeedThread = null;
        }
        mInSpeed = true;
        mSpeedThread = new Thread(speedRunnable);
        mSpeedThread.start();
    }

    /**
     * Also drops the listener, so no level callback reaches the caller after this returns.
     */
    public void stopSpeedAudio() {
        mInSpeed = false;
        setOnAudioSpeedChangeListener(null);
    }

    private boolean mInSpeed;
    private Thread mSpeedThread;
    Runnable speedRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                mAudioRecord.startRecording();
                while (mInSpeed) {
                    int readSize = mAudioRecord.read(mInBytes, 0, mInBuffSize);

                    if (readSize == AudioRecord.ERROR_INVALID_OPERATION
                            || readSize == AudioRecord.ERROR_BAD_VALUE) {
                        LogUtil.e("Could not read audio data.");
                        continue;
                    }
                    double volume = calculateVolume(mInBytes);
                    LogUtil.e("分贝：" + volume);

                    int dif = (volume - lastVolume > 10) ? 10 : 10;
                    if ((volume - lastVolume) > dif) {
                    }
                    lastVolume = volume;
                    // Maps decibels linearly between minVolume and maxVolume. With the defaults,
                    // 57.5 dB gives (57.5 − 30) / 55 × 100 = 50. Anything at or below 30 gives 0,
                    // and the result is capped at 100.
                    double result = (volume - minVolume);
                    if (result < 0) {
                        result = 0;
                    }
                    int r = (int) (result / (maxVolume - minVolume) * 100);
                    if (r > 100) {
                        r = 100;
                    }

                    if (onAudioSpeedChangeListener != null) {
                        // Runs on the meter thread, not the main thread. The first argument is the
                        // decibel value just measured and the second is the 0–100 level.
                        onAudioSpeedChangeListener.onAudioSpeedChange(lastVolume, r);
                    }

                    try {
                        // Throttles callbacks to roughly ten per second, plus the time spent in
                        // the read itself.
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                mAudioRecord.stop();
            } catch (Exception e) {
                e.printStackTrace();
                releaseAudio();
            } finally {
                mSpeedThread = null;
            }
        }
    };

    /**
     * 计算分贝值
     *
     * @param buf
     * @return 分贝值
     */
    private double calculateVolume(byte[] buf) {
        double sumVolume = 0.0;
        double avgVolume;
        double volume;
        for (int i = 0; i < buf.length; i += 2) {
            int v1 = buf[i] & 0xFF;
            int v2 = buf[i + 1] & 0xFF;
            int temp = v1 + (v2 << 8);
            if (temp >= 0x8000) {
                temp = 0xffff - temp;
            }
            sumVolume += Math.abs(temp);
        }
        avgVolume = sumVolume / buf.length / 2;
        volume = Math.log10(1 + avgVolume) * 20;
        return volume;
    }

    private OnAudioSpeedChangeListener onAudioSpeedChangeListener;

    public void setOnAudioSpeedChangeListener(OnAudioSpeedChangeListener onAudioSpeedChangeListener) {
        this.onAudioSpeedChangeListener = onAudioSpeedChangeListener;
    }

    /**
     * Callback for the loudness level that speedRunnable produces after each read.
     */
    public interface OnAudioSpeedChangeListener {

        // 反馈速度
        void onAudioSpeedChange(double doubles, int volume);

    }

}
