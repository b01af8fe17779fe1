/*
 * Reports whether an item position is last in its column, row or page.
 */
package com.melnotra.melnotra_zh.layoutmanager;

public interface PageDecorationLastJudge {

    boolean isLastColumn(int itemPosition);

    boolean isLastRow(int itemPosition);

    boolean isPageLast(int itemPosition);
}
