// Stand-in for DanmakuFlameMaster (bilibili, master.flame.danmaku), which no registry serves: one barrage item (text,
// style, time in ms).
package master.flame.danmaku.danmaku.model;

public class BaseDanmaku {
    /** 从右向左滚动 */
    public static final int TYPE_SCROLL_RL = 1;

    public final int type;
    public CharSequence text;
    public float textSize;
    public int textColor;
    public int textShadowColor;
    public int index;
    public int flags;
    public DanmakuTimer timer;
    private long mTime;

    public BaseDanmaku(int type) {
        this.type = type;
    }

    public long getTime() {
        return mTime;
    }

    public void setTime(long time) {
        mTime = time;
    }

    public void setTimer(DanmakuTimer timer) {
        this.timer = timer;
    }
}
