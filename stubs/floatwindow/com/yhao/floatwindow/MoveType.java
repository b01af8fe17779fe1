// Stand-in for FloatWindow's MoveType (yhao, com.yhao.floatwindow), which no registry serves: slide = draggable, snaps to the
// nearer screen edge on release.
package com.yhao.floatwindow;

public class MoveType {
    public static final int slide = 3;
}
