package com.zhy.view.flowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the flow layout library's TagFlowLayout: one child per adapter item, laid out by
 * FlowLayout. A tap selects or unselects a tag and shows it through the child's selected state.
 */
public class TagFlowLayout extends FlowLayout {
    private final Set<Integer> selected = new HashSet<>();

    public TagFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(TagAdapter<String> adapter) {
        removeAllViews();
        selected.clear();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            View tagView = adapter.getView(this, i, adapter.getItem(i));
            if (adapter.getPreCheckedList().contains(i) || adapter.setSelected(i, adapter.getItem(i))) {
                selected.add(i);
                tagView.setSelected(true);
            }
            // Taps toggle without limit or listeners, while the library's TagFlowLayout caps
            // selection by max_select and reports taps to its listeners.
            tagView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!selected.remove(position)) {
                        selected.add(position);
                    }
                    v.setSelected(selected.contains(position));
                }
            });
            addView(tagView);
        }
    }

    public Set<Integer> getSelectedList() {
        return new HashSet<>(selected);
    }
}
