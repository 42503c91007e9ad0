/*
 * Wraps a list so it can be returned whole; getList hands back the same list object it was given.
 */
package com.seltatra.gaia.os;

import java.util.List;

/** A list handed back to a guest in one piece. */
public class ParceledListSliceG<T> {
    private final List<T> list;

    public ParceledListSliceG(List<T> list) {
        this.list = list;
    }

    public List<T> getList() {
        return list;
    }
}
