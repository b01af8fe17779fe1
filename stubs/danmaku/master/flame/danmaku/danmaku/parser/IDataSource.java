// Stand-in for DanmakuFlameMaster (bilibili, master.flame.danmaku), which no registry serves: the raw barrage data a
// parser reads.
package master.flame.danmaku.danmaku.parser;

public interface IDataSource<T> {
    T data();

    void release();
}
