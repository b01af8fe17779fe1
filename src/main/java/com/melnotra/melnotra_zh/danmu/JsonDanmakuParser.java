/*
 * Turns the BarrageModel inside a BarrageSource into right-to-left scrolling danmaku items.
 * parse() checks the source type and passes the model to doParse. doParse makes one item for each
 * entry with non-empty text, turning seconds into milliseconds and a hex color into opaque ARGB,
 * and gives each item the parser's timer and the context's global flags.
 */
package com.melnotra.melnotra_zh.danmu;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.melnotra.melnotra_zh.model.BarrageModel;
import com.melnotra.melnotra_zh.utils.MeasureUtil;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;
import master.flame.danmaku.danmaku.util.DanmakuUtils;

/**
 * Json弹幕解析器，负责按照自定义规则解析弹幕
 */
public class JsonDanmakuParser extends BaseDanmakuParser {
  /**
   * Used only to convert sp to pixels; it is separate from the engine's mContext.
   */
  private Context activityContext;
  public JsonDanmakuParser(Context context) {
    activityContext = context;
    new DanmakuTimer();
  }

  @Override
  protected IDanmakus parse() {
    // Any other source type, or no source, yields an empty collection rather than null.
    if (mDataSource != null && mDataSource instanceof BarrageSource) {
      return doParse(((BarrageSource) mDataSource).data());
    } else {
      return new Danmakus();
    }
  }

  private Danmakus doParse(BarrageModel barrageData) {
    Danmakus danmakus = new Danmakus();
    // A null model, a null array or zero entries all return the empty collection.
    if (barrageData == null || barrageData.getDatas() == null ||barrageData.getDatas().length == 0) return danmakus;

    for (int i = 0; i < barrageData.getDatas().length; i++) {
      String text = barrageData.getDatas()[i].getContent();
      // Skipping leaves gaps in item.index, which takes the loop counter.
      if (TextUtils.isEmpty(text))
        continue;
      BaseDanmaku item = mContext.mDanmakuFactory.createDanmaku(BaseDanmaku.TYPE_SCROLL_RL, mContext);
      // The cast truncates: 2.5 seconds gives 2500 ms, and 1.0009 gives 1000.
      long time = (long) (barrageData.getDatas()[i].getSecond() * 1000.0);
      int textColor = 0xFFFFFFFF; // 颜色为16进制字符串，解析成int
      int textShadowColor = 0xFFFFFFFF;
      try {
        if (!TextUtils.isEmpty(barrageData.getDatas()[i].getColor())) {
          // "FF0000" parses to 0xFF0000, and OR-ing in full alpha gives 0xFFFF0000. Text that
          // isn't hex, or that overflows int such as "80FF0000", throws, and the color stays
          // white.
          textColor = Integer.valueOf(barrageData.getDatas()[i].getColor(), 16) | 0xFF000000;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      if (item != null) {
        item.setTime(time);
        item.textSize = MeasureUtil.sp2px(activityContext, 14.0F);
        item.textColor = textColor;
        // As signed ints, every opaque color lies from 0xFF000000 (black, the smallest) up to -1,
        // so every color but pure black gets a black shadow and black gets white.
        textShadowColor = textColor > Color.BLACK ? Color.BLACK : Color.WHITE;
        item.textShadowColor = textShadowColor;

        DanmakuUtils.fillText(item, text);
        item.index = i;
        item.setTimer(mTimer);
        item.flags = mContext.mGlobalFlagValues;

        danmakus.addItem(item);
      }
    }
    return danmakus;
  }

  /**
   * Returns 0 for text that isn't a number instead of throwing.
   */
  private float parseFloat(String line) {
    try {
      return Float.parseFloat(line);
    } catch(NumberFormatException e) {
    }
    return 0;
  }
}
