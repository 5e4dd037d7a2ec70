// Stand-in for the Android support library's ArraySet: hands on to android.util.ArraySet.
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.Iterator;

public class ArraySet<E> extends AbstractSet<E> {
    private final android.util.ArraySet<E> set = new android.util.ArraySet<>();

    @Override public Iterator<E> iterator() { return set.iterator(); }
    @Override public int size() { return set.size(); }
    @Override public boolean add(E e) { return set.add(e); }
    @Override public boolean remove(Object o) { return set.remove(o); }
    @Override public boolean contains(Object o) { return set.contains(o); }
}
