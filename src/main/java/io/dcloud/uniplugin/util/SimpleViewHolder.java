/*
 * Holds one row view, inflated from the given layout using the parent's context and layout params.
 * The row is not attached here, because RecyclerView attaches rows itself.
 */
package io.dcloud.uniplugin.util;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class SimpleViewHolder extends RecyclerView.ViewHolder {
    public SimpleViewHolder(int layoutRes, ViewGroup parent){
        super(LayoutInflater.from(parent.getContext())
                        .inflate(layoutRes, parent, false));
    }
}
