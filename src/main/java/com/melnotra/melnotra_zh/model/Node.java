/*
 * Flat row of the region picker. Each node records its parent id, parent name and depth, so the
 * tree can be shown as one indented list.
 */
package com.melnotra.melnotra_zh.model;

/**
 * 地区选择列表的节点（CountryActivity 把 CountryModel 的地区树展开成带层级的列表）
 */
public class Node {

    private Integer id;//Integer：List<Integer>.remove(getId()) 按对象删除
    private String name;
    private int pid;//上级地区id，0为国家
    private String pName;//上级地区名称
    private int level;//层级，用于缩进
    private boolean hasChild;

    /**
     * hasChild is not a constructor argument; it starts false and must be set with setHasChild
     * once the node's children are known.
     */
    public Node(int id, String name, int pid, String pName, int level) {
        this.id = id;
        this.name = name;
        this.pid = pid;
        this.pName = pName;
        this.level = level;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getPid() {
        return pid;
    }

    public String getpName() {
        return pName;
    }

    public int getLevel() {
        return level;
    }

    /**
     * Returns false until setHasChild(true) has been called.
     */
    public boolean isHasChild() {
        return hasChild;
    }

    public void setHasChild(boolean hasChild) {
        this.hasChild = hasChild;
    }
}
