// Stand-in for DanmakuFlameMaster (bilibili, master.flame.danmaku), which no registry serves: the playback clock the
// items are timed against.
package master.flame.danmaku.danmaku.model;

public class DanmakuTimer {
    /** 当前播放时间（毫秒），由播放器推进 */
    public long currMillisecond;
}
