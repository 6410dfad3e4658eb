/*
 * Keeps events whose id is in the week's eventIds; a null list keeps none.
 */
package com.garberen.android.model

fun List<Event>.filterEventsByWeek(week: Week) = filter({ week.eventIds.orEmpty().contains(it.id) })
