/*
 * A lazily created singleton keeps the latest BarrageModel wrapped in a BarrageSource so the
 * parser can read it. The URI and stream overloads are empty, so only load(BarrageModel) sets the
 * source.
 */
package com.melnotra.melnotra_zh.danmu;

import com.melnotra.melnotra_zh.model.BarrageModel;

import java.io.InputStream;

import master.flame.danmaku.danmaku.loader.ILoader;
import master.flame.danmaku.danmaku.loader.IllegalDataException;

// 弹幕内容读取类
public class JsonDanmakuLoader implements ILoader {
  /**
   * volatile lets the double-checked creation in instance() publish a fully built object to other
   * threads.
   */
  private static volatile JsonDanmakuLoader instance = null;
  private BarrageSource dataSource;

  private JsonDanmakuLoader() {

  }

  public static JsonDanmakuLoader instance() {
    if (instance == null) {
      synchronized (JsonDanmakuLoader.class) {
        // The second check inside the lock stops two threads that both saw null from each creating
        // an instance.
        if (instance == null) {
          instance = new JsonDanmakuLoader();
        }
      }
    }
    return instance;

  }

  @Override
  public void load(String uri) throws IllegalDataException {

  }

  @Override
  public void load(InputStream stream) throws IllegalDataException {

  }

  @Override
  public BarrageSource getDataSource() {
    return dataSource;
  }

  public void load(BarrageModel danmuData) {
    try {
      // Each call replaces the earlier source. A null model is still wrapped, and the parser turns
      // that into an empty result.
      dataSource = new BarrageSource(danmuData);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
