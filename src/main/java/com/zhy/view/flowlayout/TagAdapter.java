package com.zhy.view.flowlayout;

import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Adapter base keeping a private copy of the items plus a set of positions; subclasses build one
 * view per item.
 */
public abstract class TagAdapter<T> {
    private List<T> a;
    private a b;
    private HashSet<Integer> c = new HashSet<>();

    public TagAdapter(T[] data) {
        // Copies into a new list, so later writes to the caller's array do not show here; a null
        // array throws.
        this.a = new ArrayList<>(Arrays.asList(data));
    }

    interface a {
    }

    void a(a listener) {
        this.b = listener;
    }

    /**
     * Returns the live set, not a copy; callers' changes stay.
     */
    HashSet<Integer> a() {
        return c;
    }

    public int b() {
        return a == null ? 0 : a.size();
    }

    public abstract View getView(FlowLayout parent, int position, T t);

    /**
     * Returns false unless a subclass overrides it.
     */
    public boolean a(int position, T node) {
        return false;
    }

    /**
     * Throws IndexOutOfBoundsException when position is outside 0 to b() - 1.
     */
    public T a(int position) {
        return a.get(position);
    }
}
