/*
 * Callback interface: catchCount takes a long, and playTimeOut takes no arguments.
 */
package com.melnotra.melnotra_zh.audio.callback;

public interface TrackCallback {
  void catchCount(long count);
  void playTimeOut();
}
