/*
 * Loads reservable spaces and rentables once and exposes them together with loading and error
 * signals. getReservables launches a coroutine on the main dispatcher under a job owned by this
 * ViewModel, awaits the two API calls one after the other, substitutes an empty list for each
 * failed response while posting its error message, and posts one combined Reservables. Loading
 * goes true before the launch and back to false in the finally block, and onCleared cancels the
 * job.
 */
package com.garberen.android.ui.reservations

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import com.garberen.android.api.reservation.ReservationsApi
import com.garberen.android.api.reservation.ReservationsApi.RentablesResponse
import com.garberen.android.api.reservation.ReservationsApi.ReservableSpacesResponse
import com.garberen.android.model.Rentable
import com.garberen.android.model.ReservableSpace
import com.garberen.android.util.LiveEvent
import com.garberen.android.util.getErrorMessage
import java.io.IOException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ReservablesViewModel: ViewModel(), CoroutineScope {
    private val reservationsApi by lazy {
        ReservationsApi.getApi()
    }
    private val viewModelJob = Job()
    override val coroutineContext: CoroutineContext
        get() = viewModelJob + Dispatchers.Main

    private val loadingLiveData = MutableLiveData<Boolean>().apply { value = false }
    val loading: MutableLiveData<Boolean>
        get() { return loadingLiveData }

    private val reservablesLiveData = MutableLiveData<Reservables>()
    val errorEvents = LiveEvent<String?>()

    fun getReservables(): LiveData<Reservables> {
        // Once a result is stored, later calls return it without a request.
        if (reservablesLiveData.value == null) {
            loadingLiveData.value = true
            launch {
                try {
                    // The rentables request starts only after this one finishes, and an
                    // IOException from either one skips both lists.
                    val reservableSpacesResponse = reservationsApi.getReservableSpaces().await()
                    val rentablesResponse = reservationsApi.getRentables().await()
                    val reservableSpacesBody = reservableSpacesResponse.body()
                    // The type check also rejects a null body, so a successful response without a
                    // body counts as a failure.
                    val reservables = if (reservableSpacesResponse.isSuccessful && reservableSpacesBody is ReservableSpacesResponse) {
                        reservableSpacesBody.reservableSpaces.orEmpty()
                    } else {
                        errorEvents.postValue(reservableSpacesResponse.getErrorMessage())
                        emptyList<ReservableSpace>()
                    }
                    val rentablesBody = rentablesResponse.body()
                    val rentables = if (rentablesResponse.isSuccessful && rentablesBody is RentablesResponse) {
                        rentablesBody.rentables.orEmpty()
                    } else {
                        errorEvents.postValue(rentablesResponse.getErrorMessage())
                        emptyList<Rentable>()
                    }
                    // Posted even after failures, so if spaces fail and rentables return three
                    // items, observers get one error and Reservables with no spaces and three
                    // rentables.
                    reservablesLiveData.postValue(Reservables(reservables, rentables))
                } catch (e: IOException) {
                    // No Reservables is posted here, so the stored value stays null and the next
                    // getReservables call tries again.
                    errorEvents.postValue(null)
                } finally {
                    loadingLiveData.postValue(false)
                }
            }
        }

        return reservablesLiveData
    }

    override fun onCleared() {
        super.onCleared()
        // Cancels a load still in progress so it cannot post to a cleared ViewModel.
        viewModelJob.cancel()
    }
}
