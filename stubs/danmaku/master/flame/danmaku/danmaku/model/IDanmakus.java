// Stand-in for DanmakuFlameMaster (bilibili, master.flame.danmaku), which no registry serves: a collection of barrage
// items.
package master.flame.danmaku.danmaku.model;

import java.util.Collection;

public interface IDanmakus {
    boolean addItem(BaseDanmaku item);

    int size();

    Collection<BaseDanmaku> getCollection();
}
