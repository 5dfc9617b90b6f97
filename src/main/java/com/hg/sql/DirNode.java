package com.hg.sql;

/**
 * A directory in a listing of directory nodes, beside the items (ItemNode) it holds.
 */
public class DirNode {
    public String name;
}
