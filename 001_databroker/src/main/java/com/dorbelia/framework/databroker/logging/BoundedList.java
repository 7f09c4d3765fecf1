/*
 * Keeps only the most recent entries up to a fixed capacity, dropping the oldest on each add, and
 * renders them as a numbered text block. Entries live in the inner data list, which both add and
 * toString work on.
 */
package com.dorbelia.framework.databroker.logging;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Implementation of a BoundedList
 * <p>
 * Restricts List size to a maximum upper bound, removing the oldest item on add when at capacity
 * </p>
 */
public class BoundedList<T> extends ArrayList<T>
{

    private static final long serialVersionUID = 2748864749945228604L;
    final ArrayList<T> data;
    final int maxSize;

    public BoundedList(final int maxSize)
    {
        // A bound below 1 is raised to 1, so a list made with 0 or -5 still keeps the latest
        // entry.
        this.maxSize = Math.max(1, maxSize);
        this.data = new ArrayList<T>(this.maxSize);
    }

    @Override
    public boolean add(T value)
    {
        // With maxSize 20 and 20 entries held, one add removes index 0 and then appends, so the
        // count stays at 20.
        while (data.size() >= this.maxSize) {
            data.remove(0);
        }
        return data.add(value);
    }

    @Override
    public void add(int index, T value)
    {
        throw new RuntimeException("Method not implemented");
    }

    @Override
    public boolean addAll(Collection<? extends T> c)
    {
        throw new RuntimeException("Method not implemented");
    }

    @Override
    public boolean addAll(int index, Collection<? extends T> c)
    {
        throw new RuntimeException("Method not implemented");
    }

    @Override
    public String toString()
    {
        // For entries "a" and "b" this yields "Last 2 messages:\n[1: a]\n[2: b]\n"; with no
        // entries only the header line is returned.
        StringBuilder sb = new StringBuilder("Last " + data.size() + " messages:\n");
        int n = 1;
        for (T s : data) {
            sb.append("[").append(n++).append(": ").append(s).append("]\n");
        }
        return sb.toString();
    }
}
