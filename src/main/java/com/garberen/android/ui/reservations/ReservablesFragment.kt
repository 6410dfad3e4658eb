/*
 * Shows the list of reservable spaces and rentables and forwards a tapped space to the host
 * activity. The host must implement OnReservableSpaceClickListener, which onAttach checks and
 * onDetach clears. Data comes from a ReservablesViewModel scoped to the activity, observed with
 * the view's lifecycle, and pushed into one adapter kept for the fragment's whole life.
 */
package com.garberen.android.ui.reservations

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.garberen.android.model.ReservableSpace
import com.garberen.android.util.TrackedFragment
import com.niido.niidomd.R

class ReservablesFragment : TrackedFragment() {

    /**
     * Non-null only between onAttach and onDetach; clicks outside that window are dropped by the
     * safe call in the adapter callback.
     */
    private var listener: OnReservableSpaceClickListener? = null
    private val title = "Reservable Spaces"

    /**
     * The fixed title is what this screen reports as its screenName.
     */
    override val screenName get() = title

    interface OnReservableSpaceClickListener {
        fun onReservableSpaceClick(reservableSpace: ReservableSpace)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host without the interface fails at attach time rather than on the first click.
        if (context is OnReservableSpaceClickListener) {
            listener = context
        } else {
            throw ClassCastException("$context must implement OnReservableSpaceClickListener")
        }
    }

    override fun onDetach() {
        listener = null
        super.onDetach()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_reservables, container, false)
    }

    /**
     * Built once with the fragment, so it outlives view recreation; the lambda reads listener at
     * click time rather than capturing its value.
     */
    private val adapter = ReservablesAdapter(onReservableSpaceClick = { listener?.onReservableSpaceClick(it) })

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each newly created view's RecyclerView gets the same adapter, which still holds the last
        // items set.
        view.findViewById<RecyclerView>(R.id.reservablesRecycler).adapter = adapter
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Activity scope means any caller using the same activity gets this ViewModel instance.
        // Observing with viewLifecycleOwner stops updates once the view is destroyed, and null
        // data is skipped so the previous items stay shown.
        ViewModelProviders.of(requireActivity()).get(ReservablesViewModel::class.java).let { viewModel ->
            viewModel.getReservables().observe(viewLifecycleOwner, Observer { data ->
                if (data == null)
                    return@Observer
                adapter.setItems(data.reservableSpaces, data.rentables)
            })
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Takes no arguments, since the fragment needs only its host and the shared ViewModel.
         */
        fun newInstance() = ReservablesFragment()
    }
}
