/*
 * Small replacement for the support library's ArraySet (com.android.support), which no reachable
 * registry serves. Only the members that the app calls; the framework's ArraySet holds the items.
 */
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.Iterator;

public final class ArraySet<E> extends AbstractSet<E> {
    private final android.util.ArraySet<E> items = new android.util.ArraySet<>();

    @Override
    public boolean add(E item) {
        return items.add(item);
    }

    @Override
    public boolean remove(Object item) {
        return items.remove(item);
    }

    @Override
    public boolean contains(Object item) {
        return items.contains(item);
    }

    @Override
    public Iterator<E> iterator() {
        return items.iterator();
    }

    @Override
    public int size() {
        return items.size();
    }
}
