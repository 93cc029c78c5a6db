/*
 * Keeps a copy of the given tag array as a list, reports its size and items by position, and
 * leaves the building of each tag's view to a subclass.
 */
package com.zhy.view.flowlayout;

import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public abstract class TagAdapter<T> {
    private List<T> tagDatas;
    private OnDataChangedListener onDataChangedListener;
    /**
     * Starts empty, and getPreCheckedList returns this same set rather than a copy, so changes a
     * caller makes to it show up here.
     */
    private HashSet<Integer> checkedPositions = new HashSet<>();

    public TagAdapter(T[] data) {
        // Copying into a new ArrayList keeps later changes to the array out of the list; a null
        // array throws here.
        this.tagDatas = new ArrayList<>(Arrays.asList(data));
    }

    interface OnDataChangedListener {
    }

    void setOnDataChangedListener(OnDataChangedListener listener) {
        this.onDataChangedListener = listener;
    }

    HashSet<Integer> getPreCheckedList() {
        return checkedPositions;
    }

    public int getCount() {
        return tagDatas == null ? 0 : tagDatas.size();
    }

    public abstract View getView(FlowLayout parent, int position, T t);

    public boolean setSelected(int position, T node) {
        // Returns false for every position unless a subclass overrides it.
        return false;
    }

    /**
     * Throws IndexOutOfBoundsException when position is outside 0 to getCount() - 1.
     */
    public T getItem(int position) {
        return tagDatas.get(position);
    }
}
