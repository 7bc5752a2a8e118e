/*
 * Binds a list of User records into item_patient rows and sends every tap back to the host through
 * one callback, which gets the clicked view, the record, an action code and the row position. The
 * host sets isDoctor and appConfiguration. Both are read only when a row is bound, so changing
 * them takes effect after the rows are bound again.
 */
package com.lorvolia.covid.comm.presentation.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lorvolia.base.ui.BaseRecyclerAdapter
import com.lorvolia.covid.agent.domain.models.AppConfiguration
import com.lorvolia.covid.comm.R
import com.lorvolia.covid.comm.domain.models.User
import com.lorvolia.covid.comm.presentation.adapters.viewholders.PatientViewHolder

class PatientsAdapter(
    var isDoctor: Boolean,
    private val mCallback: (view: View, user: User, action: Int, position: Int) -> Unit
) :
    BaseRecyclerAdapter<User, PatientViewHolder>() {

    /**
     * Null until the host sets it, and passed to each holder's bind as it stands.
     */
    var appConfiguration:AppConfiguration? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PatientViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.item_patient, parent, false)
        return PatientViewHolder(itemView)
    }

    // Action codes passed to the callback: 600 state, 601 chat, 602 call, 603 details
    override fun onBindViewHolder(holder: PatientViewHolder, position: Int) {
        // The callbacks below capture this position from bind time, so they report the row's index
        // as it was when it was last bound.
        val record = items[position]
        holder.bind(record,appConfiguration)
        if (isDoctor) {
            holder.layoutActions.visibility = View.VISIBLE
            holder.layoutActions.setOnClickListener {
                mCallback.invoke(it, record, 600, position)
            }
        } else {
            // GONE also blocks a click listener left over from an earlier doctor bind on a
            // recycled holder, because a GONE view cannot be tapped.
            holder.layoutActions.visibility = View.GONE
        }

        holder.layoutChat.setOnClickListener {
            mCallback.invoke(it, record, 601, position)
        }
        holder.layoutCall.setOnClickListener {
            mCallback.invoke(it, record, 602, position)
        }
        holder.itemView.setOnClickListener {
            mCallback.invoke(it, record, 603, position)
        }
    }
}
