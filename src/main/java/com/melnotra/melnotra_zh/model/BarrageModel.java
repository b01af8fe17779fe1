/*
 * Holds a server response listing timed text entries. datas is an array of Array items, each
 * carrying a double second, a content string and a color string. toString uses Arrays.toString,
 * which prints "null" when datas was never set and otherwise prints each entry through its own
 * toString.
 */
package com.melnotra.melnotra_zh.model;

import com.melnotra.melnotra_zh.http.HttpModel;

import java.util.Arrays;

public class BarrageModel extends HttpModel {

    private Array[] datas;

    @Override
    public String toString() {
        return "BarrageModel{" +
                "datas=" + Arrays.toString(datas) +
                '}';
    }

    public Array[] getDatas() {
        return datas;
    }

    public void setDatas(Array[] datas) {
        this.datas = datas;
    }

    /**
     * This is a non-static inner class, so every Array instance belongs to an enclosing
     * BarrageModel.
     */
    public class Array {
        private double second;
        private String content;
        private String color;

        @Override
        public String toString() {
            return "Array{" +
                    "second=" + second +
                    ", content='" + content + '\'' +
                    ", color='" + color + '\'' +
                    '}';
        }

        public String getColor() {
            return color;
        }

        public void setColor(String color) {
            this.color = color;
        }

        public double getSecond() {
            return second;
        }

        public void setSecond(double second) {
            this.second = second;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }
    }

}
