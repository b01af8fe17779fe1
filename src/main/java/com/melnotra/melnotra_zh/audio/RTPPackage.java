/*
 * Holds one user's voice payload both as the received Base64 text and as its decoded bytes. The
 * bytes can also be read as a short array, which is built on request.
 */
package com.melnotra.melnotra_zh.audio;

import android.util.Base64;

import com.melnotra.melnotra_zh.utils.ByteUtil;

public class RTPPackage {
  private String userId;
  private String voiceData;
  private byte[] opusData;

  public String getUserId() {
    return userId;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public String getVoiceData() {
    return voiceData;
  }

  public void setVoiceData(String voiceData) {
    this.voiceData = voiceData;
  }

  /**
   * Returns null when no bytes are set; otherwise each call converts the bytes through ByteUtil
   * again.
   */
  public short[] getOpusDataByShort() {
    if (opusData == null) return null;
    return ByteUtil.toShortArray(opusData);
  }
  public byte[] getOpusData() {
    return opusData;
  }

  public void setOpusData(byte[] opusData) {
    this.opusData = opusData;
  }

  public RTPPackage(String mUserId, String mVoiceData) {
    userId = mUserId;
    voiceData = mVoiceData;
    // Decoded once here; after that, setVoiceData and setOpusData each change only their own
    // field.
    opusData = Base64.decode(mVoiceData, Base64.NO_WRAP);
  }
}
