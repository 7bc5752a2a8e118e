/*
 * Holds the items for subclasses, which create and bind the holders. The count is always the
 * list's size, so a subclass that changes items has to notify the adapter itself.
 */
package com.lorvolia.base.ui

import androidx.recyclerview.widget.RecyclerView

/**
 * An adapter over a list of items that its subclasses bind.
 */
abstract class BaseRecyclerAdapter<T, VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {
    val items: MutableList<T> = ArrayList()

    override fun getItemCount(): Int = items.size
}
