package com.lordavia.videomp3converter.adapter.base;

/**
 * Row click callback; receives the bean bound to the tapped row.
 */
public interface ItemClickListener<T> {
    void onItemClick(T bean);
}
