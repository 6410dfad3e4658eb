/*
 * Loads one event calendar from the events API and keeps it, along with a local map of RSVP
 * results, for screens that observe it. loadCalendar fetches only when the stored calendar has a
 * different id. It returns a merged stream that re-sends the calendar each time the RSVP map
 * changes. loadEvent picks one event out of that stream and overlays its local RSVP state.
 * submitRsvp and cancelRsvp write to the map on success, which drives both streams again, and
 * errors go out through errorMessage as one-shot events.
 */
package com.garberen.android.ui.events

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MediatorLiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Transformations
import android.arch.lifecycle.ViewModel
import com.garberen.android.api.SuccessResponse
import com.garberen.android.api.events.EventsApi
import com.garberen.android.model.Event
import com.garberen.android.model.EventCalendar
import com.garberen.android.model.GuestOption
import com.garberen.android.model.PurchaseOption
import com.garberen.android.util.LiveEvent
import com.garberen.android.util.getErrorMessage
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EventCalendarViewModel : ViewModel() {
    private val eventsApi: EventsApi by lazy { EventsApi.getApi() }

    val errorMessage: LiveEvent<String> = LiveEvent()
    val rsvpSaved: LiveEvent<Any> = LiveEvent()
    val rsvpRemoved: LiveEvent<Any> = LiveEvent()

    /**
     * Starts at false so the progress view stays hidden before any load begins.
     */
    private val isLoading: MutableLiveData<Boolean> = MutableLiveData<Boolean>().apply { value = false }
    val loading: LiveData<Boolean> get() = isLoading

    private val calendar: MutableLiveData<EventCalendar> = MutableLiveData()
    /**
     * Maps an event id to its reserved flag after each successful RSVP call; it starts empty, so
     * loadEvent never reads a null map.
     */
    private val rsvps: MutableLiveData<Map<String, Boolean>> = MutableLiveData<Map<String, Boolean>>().apply { value = emptyMap() }

    fun loadCalendar(eventCalendarId: String): LiveData<EventCalendar> {
        // The request runs only when the stored calendar is missing or has another id; a repeat
        // call with the same id just returns a new stream over the stored value.
        if (calendar.value?.id != eventCalendarId) {
            isLoading.value = true
            eventsApi.getEventCalendar(eventCalendarId).enqueue(object : Callback<EventsApi.EventCalendarResponse> {
                override fun onResponse(call: Call<EventsApi.EventCalendarResponse>, response: Response<EventsApi.EventCalendarResponse>) {
                    isLoading.value = false
                    val calendar = response.body()?.eventCalendar
                    if (response.isSuccessful && calendar != null) {
                        this@EventCalendarViewModel.calendar.value = calendar
                    } else {
                        errorMessage.value = response.getErrorMessage()
                    }
                }
                override fun onFailure(call: Call<EventsApi.EventCalendarResponse>, t: Throwable) {
                    isLoading.value = false
                    errorMessage.value = null
                }
            })
        }
        // A new mediator is built on each call. Since rsvps already holds a value, its source
        // fires on first observe and sends calendar.value, which is null until the fetch lands, so
        // observers must skip null.
        val result = MediatorLiveData<EventCalendar>()
        result.addSource(calendar) { result.value = it }
        result.addSource(rsvps) { result.value = calendar.value } // re-emit the calendar whenever the RSVP state changes
        return result
    }

    fun loadEvent(eventId: String, eventCalendarId: String): LiveData<Event> {
        // Goes through loadCalendar, so it can start a fetch too, and yields null when the event
        // id is not in the calendar. For example, rsvps {"e1" to false} turns a fetched e1 with
        // reserved true into a copy with reserved false.
        return Transformations.map(loadCalendar(eventCalendarId)) { eventCalendar ->
            eventCalendar?.events?.find { it.id == eventId }?.let { event ->
                // prefer the locally recorded RSVP state, otherwise fall back to event.reserved
                event.copy(reserved = rsvps.value?.get(eventId) ?: event.reserved)
            }
        }
    }

    fun cancelRsvp(event: Event) {
        eventsApi.destroyRsvp(event.id).enqueue(object : Callback<SuccessResponse> {
            override fun onResponse(call: Call<SuccessResponse>, response: Response<SuccessResponse>) {
                if (response.isSuccessful) {
                    // The plus builds a new map with this key overwritten: {"e1" to true} plus e1
                    // to false gives {"e1" to false}. Assigning a new map is what makes the
                    // mediator re-emit.
                    rsvps.value = rsvps.value.orEmpty() + mapOf(event.id to false)
                } else {
                    errorMessage.value = response.getErrorMessage()
                }
            }
            override fun onFailure(call: Call<SuccessResponse>, t: Throwable) {
                errorMessage.value = null
            }
        })
    }

    fun submitRsvp(event: Event, guestOption: GuestOption? = null, purchaseOption: PurchaseOption? = null) {
        eventsApi.createRsvp(event.id, guestOption?.id, purchaseOption?.id).enqueue(object : Callback<SuccessResponse> {
            override fun onResponse(call: Call<SuccessResponse>, response: Response<SuccessResponse>) {
                if (response.isSuccessful) {
                    rsvps.value = rsvps.value.orEmpty() + mapOf(event.id to true)
                    // rsvpRemoved is fired here as well, and the activity's rsvpRemoved observer
                    // pops the payment screen after a successful RSVP.
                    rsvpSaved.value = Unit
                    rsvpRemoved.value = Unit
                } else {
                    errorMessage.value = response.getErrorMessage()
                }
            }
            override fun onFailure(call: Call<SuccessResponse>, t: Throwable) {
                errorMessage.value = null
            }
        })
    }
}
