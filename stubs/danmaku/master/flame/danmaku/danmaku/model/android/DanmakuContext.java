// Stand-in for DanmakuFlameMaster (bilibili, master.flame.danmaku), which no registry serves: the settings a parser
// builds items with: the item factory and the global flags stamped on each item.
package master.flame.danmaku.danmaku.model.android;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

public class DanmakuContext {
    public final DanmakuFactory mDanmakuFactory = new DanmakuFactory();
    /** 全局标志位（本替身没有渲染器，只随弹幕保存） */
    public int mGlobalFlagValues;

    public static class DanmakuFactory {
        public BaseDanmaku createDanmaku(int type, DanmakuContext context) {
            return new BaseDanmaku(type);
        }
    }
}
