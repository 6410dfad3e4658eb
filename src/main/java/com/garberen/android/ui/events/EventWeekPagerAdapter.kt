/*
 * Pages through a list of weeks, creating one WeekFragment per week for the given calendar, while
 * setWeeks replaces the whole list and makes the pager refresh.
 */
package com.garberen.android.ui.events

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import com.garberen.android.model.Week

// Provides a WeekFragment for each week, in a paged interface
class EventWeekPagerAdapter(
    fm: FragmentManager,
    private val eventCalendarId: String
) : FragmentStatePagerAdapter(fm) {

    private var weeks = listOf<Week>()
    fun setWeeks(newWeeks: List<Week>) {
        weeks = newWeeks
        notifyDataSetChanged()
    }

    override fun getItem(position: Int): Fragment {
        // The first and last positions tell the fragment to hide its back or forward chevron, so a
        // single week hides both; an empty list yields no pages.
        return WeekFragment.newInstance(
            eventCalendarId,
            weeks[position].id,
            position == 0,
            position == weeks.lastIndex
        )
    }

    override fun getCount(): Int {
        return weeks.size
    }
}
