/*
 * Fills one pet row from a Pet.
 */
package com.garberen.android.ui.pets

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.garberen.android.R.id.petsListItemBirthday
import com.garberen.android.R.id.petsListItemBirthdayIcon
import com.garberen.android.R.id.petsListItemName
import com.garberen.android.R.id.petsListItemPhoto
import com.garberen.android.R.id.petsListItemRegistrationStatus
import com.garberen.android.model.Pet
import com.garberen.android.util.loadImage

class PetViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Every view is set on each bind, and visibility is set both ways, so a recycled row keeps
     * nothing from the pet it showed before.
     */
    fun bind(pet: Pet) {
        itemView.findViewById<TextView>(petsListItemName).text = pet.name

        itemView.findViewById<TextView>(petsListItemBirthday).apply { text = pet.birthday }
        // A null or blank birthday hides both the text and its icon. GONE also removes the space
        // they would take up.
        val hasBirthday = !pet.birthday.isNullOrBlank()
        itemView.findViewById<TextView>(petsListItemBirthday).visibility = if (hasBirthday) View.VISIBLE else View.GONE
        itemView.findViewById<ImageView>(petsListItemBirthdayIcon).visibility = if (hasBirthday) View.VISIBLE else View.GONE

        itemView.findViewById<TextView>(petsListItemRegistrationStatus).text = pet.registrationStatus

        val photoView = itemView.findViewById<ImageView>(petsListItemPhoto)
        photoView.loadImage(pet.photoUrl)
    }
}
