package io.table;

/**
 * Stand-in for the string table that the released build carries. It decodes nothing: each entry
 * reads as a placeholder naming it, "#" + id.
 */
public class ShortTable {

    public static String decode(int id) {
        return "#" + id;
    }
}
