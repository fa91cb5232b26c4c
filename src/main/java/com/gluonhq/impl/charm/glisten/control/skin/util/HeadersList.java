package com.gluonhq.impl.charm.glisten.control.skin.util;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import javafx.collections.ListChangeListener;
import javafx.collections.transformation.SortedList;
import javafx.collections.transformation.TransformationList;

/**
 * The rows of a list with headers: the sorted items, with a header row before each run of items
 * that share a key. A header row holds the first item of its run. With no key function there are
 * no headers.
 */
public class HeadersList<T, K> extends TransformationList<T, T> {

    private final Function<? super T, K> headersFunction;
    private final BitSet headersIndex = new BitSet();
    /** For each row, the index of its item in the source. */
    private final List<Integer> rows = new ArrayList<>();
    /** The rows as they were last built: what a change reports as removed. */
    private List<T> shown = List.of();

    public HeadersList(SortedList<T> source, Function<? super T, K> headersFunction) {
        super(source);
        this.headersFunction = headersFunction;
        build();
    }

    /**
     * @return the rows that are headers; the same set is updated as the source changes
     */
    public BitSet getHeadersIndex() {
        return headersIndex;
    }

    private void build() {
        rows.clear();
        headersIndex.clear();
        K previous = null;
        for (int i = 0; i < getSource().size(); i++) {
            if (headersFunction != null) {
                K key = headersFunction.apply(getSource().get(i));
                if (i == 0 || !Objects.equals(key, previous)) {
                    headersIndex.set(rows.size());
                    rows.add(i);
                }
                previous = key;
            }
            rows.add(i);
        }
        shown = new ArrayList<>(this);
    }

    @Override
    protected void sourceChanged(ListChangeListener.Change<? extends T> c) {
        // the source has already changed, so the old rows can only be read from the last build
        List<T> removed = shown;
        build();
        beginChange();
        nextRemove(0, removed);
        nextAdd(0, size());
        endChange();
    }

    @Override
    public int getSourceIndex(int index) {
        return rows.get(index);
    }

    @Override
    public int getViewIndex(int index) {
        // the item's own row, which follows its header row when it has one
        return rows.lastIndexOf(index);
    }

    @Override
    public T get(int index) {
        return getSource().get(rows.get(index));
    }

    @Override
    public int size() {
        return rows.size();
    }
}
