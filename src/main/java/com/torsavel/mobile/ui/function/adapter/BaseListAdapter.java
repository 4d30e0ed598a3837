/*
 * List adapter base that maps positions onto a list of items and leaves only bindView to
 * subclasses. getView obtains a ViewHolder, reusing the one on a recycled view, and binds the item
 * at that position.
 */
package com.torsavel.mobile.ui.function.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class BaseListAdapter<T> extends BaseAdapter {
    protected Context context;
    protected List<T> items;
    protected final int layoutId;

    public BaseListAdapter(Context context, List<T> items, int layoutId) {
        this.context = context;
        LayoutInflater.from(context);
        this.items = items;
        this.layoutId = layoutId;
    }

    public int getCount() {
        return this.items.size();
    }

    public T getItem(int position) {
        return this.items.get(position);
    }

    public long getItemId(int position) {
        // The id is just the position, so ids are not stable when the list changes.
        return position;
    }

    public abstract void bindView(ViewHolder viewHolder, T t);

    public View getView(int position, View convertView, ViewGroup parent) {
        // The position is handed to the holder so bindView can tell which row it is filling.
        ViewHolder holder = ViewHolder.obtain(this.context, convertView, parent, this.layoutId, position);
        // A position past the end of the list still returns a view, only without binding.
        if (position < this.items.size()) {
            bindView(holder, this.items.get(position));
        }
        return holder.getItemView();
    }
}
