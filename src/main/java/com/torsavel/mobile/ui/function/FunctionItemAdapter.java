/*
 * Grid adapter for function items that paints each item's focus background, icon and label, and
 * attaches a click listener that reports the item's FuncMode to the registered callback. It also
 * keeps the circular progress view of one item so callers can drive its visibility, maximum and
 * value from outside.
 */
package com.torsavel.mobile.ui.function;

import android.content.Context;
import android.widget.TextView;

import com.torsavel.mobile.R;
import com.torsavel.mobile.bean.FuncMode;
import com.torsavel.mobile.component.view.CircleProgressView;
import com.torsavel.mobile.ui.function.adapter.BaseListAdapter;
import com.torsavel.mobile.ui.function.adapter.ViewHolder;

import java.util.List;

public class FunctionItemAdapter extends BaseListAdapter<FuncMode> {

    /**
     * Package-visible so FunctionClickListener can read it when a click happens.
     */
    ItemCallback callback;
    private CircleProgressView progressView;

    public FunctionItemAdapter(Context context, List<FuncMode> items, int layoutId) {
        // Stores the application context rather than the given one.
        super(context.getApplicationContext(), items, layoutId);
    }

    @Override
    public void bindView(ViewHolder holder, FuncMode funcMode) {
        // The progress view is taken from the item at position 1
        if (progressView == null && holder.getPosition() == 1) {
            progressView = holder.findView(R.id.circleProgressbar);
        }
        if (funcMode.isFocus) {
            holder.setImageResource(R.id.item_bg_imageView, R.drawable.function_item_bg_focus);
        } else {
            holder.setImageResource(R.id.item_bg_imageView, R.drawable.function_item_bg);
        }
        holder.setImageResource(R.id.item_function_imageView, funcMode.resId);
        TextView textView = holder.findView(R.id.item_function_textView);
        textView.setText(funcMode.text);
        // A new listener is attached on every bind, so a recycled view reports the mode of the
        // item it now shows rather than its previous one.
        holder.getItemView().setOnClickListener(new FunctionClickListener(this, funcMode));
    }

    public void setProgressVisibility(int visibility) {
        if (progressView != null) {
            progressView.setVisibility(visibility);
        }
    }

    public void setCallback(ItemCallback callback) {
        this.callback = callback;
    }

    public void setMaxProgress(int maxProgress) {
        if (progressView != null) {
            progressView.setMaxProgress(maxProgress);
        }
    }

    public void setProgress(int progress) {
        if (progressView != null) {
            progressView.setProgress(progress);
        }
    }


    /**
     * Declares no methods; FunctionClickListener casts it to MainActivityNew before use.
     */
    public interface ItemCallback {

    }
}
