// Stand-in for FloatWindow's Screen (yhao, com.yhao.floatwindow), which no registry serves: which screen side setY(type, ratio)
// takes its ratio of.
package com.yhao.floatwindow;

public class Screen {
    public static final int width = 0;
    public static final int height = 1;
}
