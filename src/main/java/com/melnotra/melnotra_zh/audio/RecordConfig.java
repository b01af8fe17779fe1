/*
 * Enum constants wrap Android audio constants for mono voice-communication capture and playback,
 * and each value is read through getValue.
 */
package com.melnotra.melnotra_zh.audio;

import android.media.AudioFormat;
import android.media.MediaRecorder;

public enum RecordConfig {
  MIC(MediaRecorder.AudioSource.VOICE_COMMUNICATION),
  /**
   * A plain rate in hertz: 8000 samples per second of mono 16-bit PCM is 16000 bytes per second.
   */
  SAMPLE_RATE_INHZ(8000),
  CHANNEL_IN_CONFIG(AudioFormat.CHANNEL_IN_MONO),
  CHANNEL_OUT_CONFIG(AudioFormat.CHANNEL_OUT_MONO),
  AUDIO_FORMAT(AudioFormat.ENCODING_PCM_16BIT),
  ;


  private int value;

  public int getValue() {
    return value;
  }

  RecordConfig(int value) {
    this.value = value;
  }
}
