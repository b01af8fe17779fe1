// Stand-in for DanmakuFlameMaster (bilibili, master.flame.danmaku), which no registry serves: the barrage data cannot
// be read.
package master.flame.danmaku.danmaku.loader;

public class IllegalDataException extends Exception {
}
