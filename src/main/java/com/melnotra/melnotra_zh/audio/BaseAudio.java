/*
 * Declares four no-argument lifecycle methods that audio implementations must provide.
 */
package com.melnotra.melnotra_zh.audio;

public interface BaseAudio {
  public void init();

  public void begin();

  public void over();

  public void release();
}
