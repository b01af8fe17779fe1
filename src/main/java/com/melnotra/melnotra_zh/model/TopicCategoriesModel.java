/*
 * Holds the topic category lists and extends HttpModel. There are three TopicType arrays for menu,
 * post and discover entries, plus a TAGType array for tags. Each TopicType holds an id, a title
 * and two icon strings, and each TAGType holds a code and a title. The model only stores, returns
 * and prints these lists.
 */
package com.melnotra.melnotra_zh.model;

import com.melnotra.melnotra_zh.http.HttpModel;

import java.util.Arrays;

public class TopicCategoriesModel extends HttpModel {
    /**
     * The getters return these arrays themselves, not copies. Any of them may be null until set,
     * and toString then shows "null".
     */
    private TopicType[] menu;
    private TopicType[] post;
    private TopicType[] discover;
    private TAGType[] tag;

    @Override
    public String toString() {
        return "TopicCategoriesModel{" +
                "menu=" + Arrays.toString(menu) +
                ", post=" + Arrays.toString(post) +
                ", discover=" + Arrays.toString(discover) +
                ", tag=" + Arrays.toString(tag) +
                '}';
    }

    public TopicType[] getDiscover() {
        return discover;
    }

    public void setDiscover(TopicType[] discover) {
        this.discover = discover;
    }

    public TopicType[] getMenu() {
        return menu;
    }

    public void setMenu(TopicType[] menu) {
        this.menu = menu;
    }

    public TopicType[] getPost() {
        return post;
    }

    public void setPost(TopicType[] post) {
        this.post = post;
    }

    public TAGType[] getTag() {
        return tag;
    }

    public void setTag(TAGType[] tag) {
        this.tag = tag;
    }

    /**
     * Non-static inner class, so each instance holds a reference to an enclosing
     * TopicCategoriesModel, and code outside must create one as outer.new TopicType().
     */
    public class TopicType {
        private String id;
        private String title;
        /**
         * icon and iconUrl are separate strings, and nothing here chooses between them.
         */
        private String icon;
        private String iconUrl;

        @Override
        public String toString() {
            return "TopicType{" +
                    "id='" + id + '\'' +
                    ", title='" + title + '\'' +
                    ", icon='" + icon + '\'' +
                    ", iconUrl='" + iconUrl + '\'' +
                    '}';
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public void setIconUrl(String iconUrl) {
            this.iconUrl = iconUrl;
        }

    }

    /**
     * Also non-static; it pairs a code string with a display title and has no id or icon.
     */
    public class TAGType {
        private String code;
        private String title;

        @Override
        public String toString() {
            return "TAGType{" +
                    "code='" + code + '\'' +
                    ", title='" + title + '\'' +
                    '}';
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

    }
}
