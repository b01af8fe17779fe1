/*
 * Picks fractional positions for the speed and vibration icons from the device SVG name and
 * whether that SVG is cached. It then pins the icons inside the WebView's bounds with
 * ConstraintSet biases, mirroring horizontally for the opposite side.
 */
package com.melnotra.melnotra_zh.utils;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

/**
 * 互动页：把速度模式/振动模式图标放到设备SVG上对应马达的位置
 */
public final class HudongModeLocationUtil {

    private HudongModeLocationUtil() {
    }

    /**
     * @param svgName       设备SVG名称
     * @param webId         显示设备SVG的WebView
     * @param vibrateModeId 振动模式图标布局，-1 表示没有
     * @param side          0 我方（右侧设备图），1 对方（左侧设备图，水平镜像）
     */
    public static void initModePosition(String svgName, ConstraintLayout root, int webId, int speedModeId, int vibrateModeId, int side) {
        // 与页面一致：未下载设备SVG时显示 speed.svg
        boolean cached = svgName != null && (CacheUtil.playSVGExists(root.getContext(), svgName)
                || CacheUtil.playSVGExists(root.getContext(), svgName + (side == 1 ? "_left" : "_right")));
        // 相对设备图的 {速度x, 速度y, 振动x, 振动y}（右侧设备图）
        float[] pos;
        // The cached check comes first and short-circuits, so a null name never reaches matches().
        // The regex catches 02-07 and 09 but not 08, which has its own side-by-side layout.
        if (!cached || svgName.matches(".*0[2-79]device.*")) {
            // 竖直棒状设备（speed.svg 及 02~07、09）：速度在头部，振动在中部
            pos = new float[]{0.5f, 0.15f, 0.5f, 0.6f};
        } else if (svgName.contains("08device")) {
            pos = new float[]{0.3f, 0.5f, 0.7f, 0.5f};
        } else {
            // 横向设备
            pos = new float[]{0.2f, 0.5f, 0.6f, 0.5f};
        }
        ConstraintSet cs = new ConstraintSet();
        // clone copies the layout's current constraints, so only the two icons change when applyTo
        // commits.
        cs.clone(root);
        // Mirroring flips the x bias: 0.2 on the right-side image becomes 0.8 for side 1.
        place(cs, speedModeId, webId, side == 1 ? 1 - pos[0] : pos[0], pos[1]);
        if (vibrateModeId != -1) {
            place(cs, vibrateModeId, webId, side == 1 ? 1 - pos[2] : pos[2], pos[3]);
        }
        cs.applyTo(root);
    }

    /**
     * Tying all four edges to the WebView makes the biases place the icon within its box, with 0
     * at start/top and 1 at end/bottom.
     */
    private static void place(ConstraintSet cs, int id, int webId, float x, float y) {
        cs.connect(id, ConstraintSet.START, webId, ConstraintSet.START);
        cs.connect(id, ConstraintSet.END, webId, ConstraintSet.END);
        cs.connect(id, ConstraintSet.TOP, webId, ConstraintSet.TOP);
        cs.connect(id, ConstraintSet.BOTTOM, webId, ConstraintSet.BOTTOM);
        cs.setHorizontalBias(id, x);
        cs.setVerticalBias(id, y);
    }
}
