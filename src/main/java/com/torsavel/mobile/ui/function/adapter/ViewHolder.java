/*
 * Row holder that inflates the layout once per new row, stores itself as the row's tag so recycled
 * rows give it back, and caches child views by id so repeated binds skip findViewById.
 */
package com.torsavel.mobile.ui.function.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ViewHolder {
    private final SparseArray<View> views;
    private View itemView;
    private int position;

    private ViewHolder(Context context, ViewGroup parent, int layoutId, int position) {
        this.position = position;
        this.views = new SparseArray();
        this.itemView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        // The tag is how obtain gets this holder back from a recycled convertView.
        this.itemView.setTag(this);
    }

    public static ViewHolder obtain(Context context, View convertView, ViewGroup parent, int layoutId, int position) {
        if (convertView == null) {
            return new ViewHolder(context, parent, layoutId, position);
        }
        // A convertView must have come from obtain; any other tag fails this cast or yields null.
        ViewHolder holder = (ViewHolder) convertView.getTag();
        // A recycled holder is moved to its new position, so getPosition always reflects the
        // latest bind.
        holder.position = position;
        return holder;
    }

    public int getPosition() {
        return this.position;
    }

    public View getItemView() {
        return this.itemView;
    }

    /**
     * T is not checked here; asking for the wrong view type throws ClassCastException at the
     * caller. An id that is not found is cached as null, so it is searched again on every later
     * call.
     */
    public <T extends View> T findView(int viewId) {
        View v = this.views.get(viewId);
        if (v != null) {
            return (T) v;
        }
        v = this.itemView.findViewById(viewId);
        this.views.put(viewId, v);
        return (T) v;
    }

    public ViewHolder setImageResource(int viewId, int resId) {
        ((ImageView) findView(viewId)).setImageResource(resId);
        return this;
    }
}
