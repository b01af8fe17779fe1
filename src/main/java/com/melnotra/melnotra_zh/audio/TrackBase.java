/*
 * A playback thread fed by a bounded queue. Callers add packets with addPacket, and the run loop
 * polls them and writes their bytes to a streaming AudioTrack on the voice-call stream. The thread
 * must be started and begin() called before anything plays. over() pauses and drops queued
 * packets, and release() ends the loop and frees the track for good.
 */
package com.melnotra.melnotra_zh.audio;

import android.media.AudioManager;
import android.media.AudioTrack;

import com.melnotra.melnotra_zh.utils.LogUtil;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 语音播放线程：缓存收到的语音包，begin() 后按 RecordConfig（8kHz 单声道 PCM16）顺序播放
 */
public class TrackBase extends Thread implements BaseAudio {

    // 缓存的语音包上限，满时丢弃新包
    private static final int MAX_PACKETS = 50;

    private final LinkedBlockingQueue<RTPPackage> mPackets = new LinkedBlockingQueue<>(MAX_PACKETS);
    private AudioTrack mAudioTrack;
    /**
     * Both flags are volatile because begin, over and release run on threads other than the run
     * loop.
     */
    private volatile boolean isPlaying;
    private volatile boolean isRunning = true;

    public TrackBase() {
        init();
    }

    @Override
    public void init() {
        int sampleRate = RecordConfig.SAMPLE_RATE_INHZ.getValue();
        int channel = RecordConfig.CHANNEL_OUT_CONFIG.getValue();
        int format = RecordConfig.AUDIO_FORMAT.getValue();
        int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channel, format);
        // The buffer is at least 1600 bytes; a smaller minimum, or a negative error code from
        // getMinBufferSize, gives way to 1600.
        mAudioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, sampleRate, channel, format,
                Math.max(bufferSize, 1600), AudioTrack.MODE_STREAM);
    }

    /**
     * 加入待播放的语音包，缓存已满时返回false
     */
    public boolean addPacket(RTPPackage packet) {
        return mPackets.offer(packet);
    }

    @Override
    public void run() {
        while (isRunning) {
            try {
                // While not playing, the loop idles in 20 ms sleeps instead of draining the queue.
                // Packets added meanwhile stay queued until begin or over.
                if (!isPlaying) {
                    Thread.sleep(20);
                    continue;
                }
                // The 20 ms timeout lets the loop recheck isRunning and isPlaying when no packets
                // arrive.
                RTPPackage packet = mPackets.poll(20, TimeUnit.MILLISECONDS);
                // 16位小端 PCM 原样按字节写入
                byte[] data = packet == null ? null : packet.getOpusData();
                if (data != null) {
                    mAudioTrack.write(data, 0, data.length);
                }
            } catch (InterruptedException e) {
                // The interrupt from release ends the thread; any other error is logged and the
                // loop goes on.
                break;
            } catch (Exception e) {
                LogUtil.e("TrackBase write error:" + e);
            }
        }
    }

    @Override
    public void begin() {
        isPlaying = true;
        mAudioTrack.play();
    }

    /**
     * 停止播放并清空缓存
     */
    @Override
    public void over() {
        isPlaying = false;
        mPackets.clear();
        if (mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
            mAudioTrack.pause();
            mAudioTrack.flush();
        }
    }

    /**
     * 结束线程并释放播放器
     */
    @Override
    public void release() {
        isRunning = false;
        isPlaying = false;
        // Wakes a pending sleep or poll so the loop exits without waiting out its timeout.
        interrupt();
        mAudioTrack.release();
    }
}
