package com.melnotra.melnotra_zh.utils;

import com.melnotra.melnotra_zh.manager.RecorderVolumeManager;

/**
 * 语音签名录音（录到缓存目录的 AAC/MP4 文件），即不用音量回调的 RecorderVolumeManager
 */
public class RecorderUtil extends RecorderVolumeManager {
}
