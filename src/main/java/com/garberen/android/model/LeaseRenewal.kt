/*
 * Holds a nullable renewal due date and the lease term options on offer.
 */
package com.garberen.android.model

import com.google.gson.annotations.SerializedName
import java.util.Date

data class LeaseRenewal(
    @SerializedName("due_at") val dueAt: Date?,

    @SerializedName("lease_term_options") val leaseTermOptions: List<LeaseTermOption>
) {
  /**
   * The empty companion lets extension members be called on the LeaseRenewal name.
   */
  companion object
}
