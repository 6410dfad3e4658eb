/*
 * Shows reservable spaces, then rentables, then an optional Mindbody logo row in one RecyclerView
 * list. setItems stores both lists and forces a full rebind. getItemCount and getItemViewType work
 * out each row's kind from its position against the two list sizes, and onCreateViewHolder maps
 * that kind to a holder. Only space rows are clickable, and they report the bound space through
 * the constructor callback. The logo row appears only when some space is flagged for Mindbody
 * clients only, and onBindViewHolder gives it no item data.
 */
package com.garberen.android.ui.reservations

import android.support.constraint.Group
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.garberen.android.model.Rentable
import com.garberen.android.model.ReservableSpace
import com.garberen.android.ui.purchase.MindBodyLogoViewHolder
import com.garberen.android.util.inflate
import com.garberen.android.util.loadImage
import com.niido.niidomd.R
import java.text.DecimalFormat

class ReservablesAdapter(
    private val onReservableSpaceClick: (ReservableSpace)->Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Both lists start empty, so the list shows no rows until setItems is called.
     */
    private var reservableSpaces: List<ReservableSpace> = emptyList()
    private var rentables: List<Rentable> = emptyList()

    override fun getItemCount(): Int {
        // One extra trailing row for the Mindbody logo when any space is for Mindbody clients only
        val hasMindbodyOnly = reservableSpaces.any { it.mindbodyClientOnly }
        // Example: 3 spaces, 2 rentables and at least one Mindbody-only space give 6 rows, with
        // positions 0 to 2 as spaces, 3 and 4 as rentables, and 5 as the logo.
        return reservableSpaces.size +
                rentables.size +
                (if (hasMindbodyOnly) 1 else 0)
    }

    override fun getItemViewType(position: Int): Int {
        // Kinds follow the row order: 0 is a space, 1 is a rentable, and 2 is anything past both
        // lists, which getItemCount only allows as the single logo row; these numbers must match
        // the cases in onCreateViewHolder.
        return if (position < reservableSpaces.size) {
            0
        } else if (position < (reservableSpaces.size + rentables.size)) {
            1
        } else {
            2
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> ReservableSpaceViewHolder(parent.inflate(R.layout.row_reservable_space))
            1 -> RentableViewHolder(parent.inflate(R.layout.row_rentable))
            2 -> MindBodyLogoViewHolder.create(parent)
            else -> throw IllegalArgumentException("Unknown view type $viewType")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The logo holder matches neither branch and is left as created, since its row shows no
        // item data.
        when (holder) {
            is ReservableSpaceViewHolder -> {
                // These guards catch a holder whose kind disagrees with its position, which would
                // mean the view types and the item lookup are out of step.
                if (position >= reservableSpaces.size)
                    throw IllegalArgumentException("Position is not within expected bounds")
                val reservableSpace = reservableSpaces[position]
                holder.bind(reservableSpace)
            }
            is RentableViewHolder -> {
                if (position < reservableSpaces.size)
                    throw IllegalArgumentException("Position is not within expected bounds")
                // Rentables are indexed after the spaces, so with 3 spaces position 4 binds
                // rentables[1].
                val rentable = rentables[position - reservableSpaces.size]
                holder.bind(rentable)
            }
        }
    }

    fun setItems(reservableSpaces: List<ReservableSpace>, rentables: List<Rentable>) {
        this.reservableSpaces = reservableSpaces
        this.rentables = rentables
        // Every row is rebound after the swap, since no per-item changes are computed.
        notifyDataSetChanged()
    }

    /**
     * Holds one space row and keeps the last bound space for its click handler.
     */
    inner class ReservableSpaceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var reservableSpace: ReservableSpace? = null

        /**
         * The listener is set once per holder and reads the field at click time, so a recycled row
         * reports whichever space it now shows; before the first bind the field is null and clicks
         * do nothing.
         */
        init { itemView.setOnClickListener { reservableSpace?.let { onReservableSpaceClick(it) } } }

        fun bind(reservableSpace: ReservableSpace) {
            this.reservableSpace = reservableSpace

            itemView.findViewById<TextView>(R.id.rowReservableSpaceName).text = reservableSpace.name

            itemView.findViewById<ImageView>(R.id.rowReservableSpaceImage).let { imageView ->
                imageView.visibility = if (reservableSpace.photoUrl != null) View.VISIBLE else View.GONE
                // With no photo the image is reset with resource id 0, so a recycled row does not
                // keep another space's picture.
                if (reservableSpace.photoUrl != null) {
                    imageView.loadImage(reservableSpace.photoUrl)
                } else {
                    imageView.setImageResource(0)
                }
            }

            // The description is hidden when null or blank, but its text is still set.
            itemView.findViewById<TextView>(R.id.rowReservableSpaceDescription).let { descriptionTextView ->
                descriptionTextView.visibility = if (!reservableSpace.description.isNullOrBlank()) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
                descriptionTextView.text = reservableSpace.description
            }

            // The group is hidden when there is no maximum time; the text below is only set when
            // one exists, so a hidden group can keep an earlier row's text unseen.
            itemView.findViewById<Group>(R.id.rowReservableSpaceMaximumReservationTimeGroup)
                .visibility = reservableSpace.maxReservationTime?.let { View.VISIBLE } ?: View.GONE

            reservableSpace.maxReservationTime?.let { maxReservationTime ->
                val decimalFormat = DecimalFormat().apply {
                    isDecimalSeparatorAlwaysShown = false
                }
                itemView.findViewById<TextView>(R.id.rowReservableSpaceMaximumReservationTime)
                    .text = itemView.context.getString(
                        R.string.formatted_maximum_reservation_time_hours,
                        decimalFormat.format(maxReservationTime.toDouble())
                    )
            }

            // Spaces that disallow resident reservations show a phone icon with the contact-staff
            // text; others show the angle icon and hide that text. Each branch sets its own icon,
            // content description and visibility, so a recycled row never mixes the two states.
            itemView.findViewById<ImageView>(R.id.rowReservableSpaceSelectIcon).let { iconView ->
                itemView.findViewById<TextView>(R.id.rowReservableSpaceContactStaffText).let { textView ->
                    if (reservableSpace.disallowResidentReservations) {
                        iconView.setImageResource(R.drawable.md_phone)
                        iconView.contentDescription = itemView.context.getString(
                            R.string.content_description_reservable_space_call_staff_icon)
                        textView.visibility = View.VISIBLE
                    } else {
                        iconView.setImageResource(R.drawable.md_angle_right)
                        iconView.contentDescription = itemView.context.getString(
                            R.string.content_description_reservable_space_select_this_icon)
                        textView.visibility = View.GONE
                    }
                }
            }

            // The billable icon is shown only when the space requires a purchase.
            itemView.findViewById<ImageView>(R.id.rowReservableSpaceViewBillableIcon).visibility =
                if (!reservableSpace.requiresPurchase()) View.GONE else View.VISIBLE
        }
    }

    /**
     * Rentable rows have no click handling and only set text, with availability written as
     * remaining of total, so 2 and 5 give "2 of 5 available for rental.".
     */
    inner class RentableViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(rentable: Rentable) {
            itemView.findViewById<TextView>(R.id.rowRentableName).text = rentable.name
            itemView.findViewById<TextView>(R.id.rowRentableDescription).text = rentable.description
            itemView.findViewById<TextView>(R.id.rowRentableInstructions).text = rentable.instructions
            itemView.findViewById<TextView>(R.id.rowRentableAvailability).text =
                "%d of %d available for rental.".format(rentable.remaining, rentable.total)
        }
    }
}
