/*
 * Keeps a static background flag and a list of listeners for it. The flag starts as true until a
 * start event sets it to false. dispatchBackgroundStatus calls each listener in the order it was
 * added, passing the given value.
 */
package com.melnotra.melnotra_zh.observer;

import java.util.ArrayList;
import java.util.List;

public class AppBackgroundUtil {

    private static List<Observer> observerList = new ArrayList<>();

    public static boolean isBackground = true;

    public static boolean isAppBackground() {
        return AppBackgroundUtil.isBackground;
    }

    public static int observeSize() {
        return null != observerList ? observerList.size() : 0;
    }

    public interface Observer {
        void onChange(boolean isBackground);
    }

    /**
     * Duplicates are not filtered, so a listener added twice is called twice on each dispatch.
     */
    public static void observe(Observer observer) {
        observerList.add(observer);
    }

    public static void stopObserve(Observer observer) {
        observerList.remove(observer);
    }

    public static void clearObserver() {
        observerList.clear();
    }

    public static void dispatchBackgroundStatus(boolean isBackground) {
        for (int i = 0; i < observerList.size(); i++) {
            observerList.get(i).onChange(isBackground);
        }
    }
}
