/*
 * Response with a region tree in which each City carries an id, a name and its own citys array, so
 * nesting can go to any depth.
 */
package com.melnotra.melnotra_zh.model;

import com.melnotra.melnotra_zh.http.HttpModel;

public class CountryModel extends HttpModel {

    private City[] countrys;

    public City[] getCountrys() {
        return countrys;
    }

    /**
     * 国家/地区，citys 为下级地区
     */
    public static class City {
        private int id;
        private String name;
        /**
         * Stays null unless filled, so code that walks the tree must check it before descending.
         */
        private City[] citys;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public City[] getCitys() {
            return citys;
        }
    }
}
