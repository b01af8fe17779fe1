/*
 * Wraps one BarrageModel so the danmaku library can read it as an IDataSource. data() returns the
 * same instance given to the constructor, and release() does nothing.
 */
package com.melnotra.melnotra_zh.danmu;

import com.melnotra.melnotra_zh.model.BarrageModel;

import master.flame.danmaku.danmaku.parser.IDataSource;

public class BarrageSource implements IDataSource<BarrageModel> {
  private BarrageModel dataSource;
  public BarrageSource(BarrageModel barrageModel) {
    dataSource = barrageModel;
  }

  @Override
  public BarrageModel data() {
    return dataSource;
  }

  @Override
  public void release() {

  }
}
