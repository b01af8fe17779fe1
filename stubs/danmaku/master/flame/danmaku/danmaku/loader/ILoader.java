// Stand-in for DanmakuFlameMaster (bilibili, master.flame.danmaku), which no registry serves: loads a barrage source
// for a parser.
package master.flame.danmaku.danmaku.loader;

import java.io.InputStream;

import master.flame.danmaku.danmaku.parser.IDataSource;

public interface ILoader {
    void load(String uri) throws IllegalDataException;

    void load(InputStream stream) throws IllegalDataException;

    IDataSource<?> getDataSource();
}
