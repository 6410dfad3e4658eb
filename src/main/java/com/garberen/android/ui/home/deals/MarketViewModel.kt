/*
 * Loads deals and categories from the deals API and exposes them, together with loading and error
 * state, as live data for the market screen. The visible deals come from a mediator that
 * recomputes the filtered list whenever either the loaded deals or the selected category changes,
 * so a category chosen before or after the load yields the same list. Loading starts lazily when
 * visibleDeals is read while no deals are held.
 */
package com.garberen.android.ui.home.deals

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MediatorLiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModel
import com.garberen.android.api.deals.DealsApi
import com.garberen.android.api.deals.DealsResponse
import com.garberen.android.model.Category
import com.garberen.android.model.Deal
import com.garberen.android.util.LiveEvent
import com.garberen.android.util.getErrorMessage
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MarketViewModel : ViewModel() {

    private val repository: DealsApi = DealsApi.getApi()

    private val dealsLiveData = MutableLiveData<List<Deal>>()
    private val categoriesLiveData = MutableLiveData<List<Category>>()
    /**
     * Starts at the all-category entry so the first filter pass returns every deal.
     */
    private val selectedCategory = MutableLiveData<Category?>().apply { setValue(Category.allCategory) }

    // Featured deals, shown in the header
    private val _featuredDeals = MutableLiveData<List<Deal>>()
    private val _visibleDeals = MediatorLiveData<List<Deal>>()
    private val _loading = MutableLiveData<Boolean>().apply { setValue(false) }
    private val _errorMessage = LiveEvent<String>()

    // Loads the deals on first access
    val visibleDeals: LiveData<List<Deal>>
        get() {
            // Deals stay null until a successful response, so a read while a request is pending or
            // after a failure starts another request.
            if (dealsLiveData.value == null) {
                loadDeals()
            }
            return _visibleDeals
        }

    val featuredDeals: LiveData<List<Deal>>
        get() = _featuredDeals

    val categories: LiveData<List<Category>>
        get() = categoriesLiveData

    val loading: LiveData<Boolean>
        get() = _loading

    val errorMessage: LiveEvent<String>
        get() = _errorMessage

    init {
        // Example: with deals loaded and a category named Food selected, whichever source fires,
        // the list becomes only the deals whose category text equals Food.
        _visibleDeals.addSource(dealsLiveData, Observer { _visibleDeals.value = filterDeals(it, selectedCategory.value) })
        _visibleDeals.addSource(selectedCategory, Observer { _visibleDeals.value = filterDeals(dealsLiveData.value, it) })
    }

    fun setFilteringCategory(category: Category) {
        selectedCategory.value = category
    }

    private fun filterDeals(deals: List<Deal>?, selectedCategory: Category?): List<Deal> {
        return when {
            deals == null -> emptyList<Deal>()
            selectedCategory == null -> return deals
            selectedCategory == Category.allCategory -> return deals
            else -> deals.filter { it.category == selectedCategory.name }
        }
    }

    private fun loadDeals() {
        _loading.postValue(true)
        repository.getDeals().enqueue(object : Callback<DealsResponse> {
            override fun onFailure(call: Call<DealsResponse>?, t: Throwable) {
                _loading.postValue(false)
                _errorMessage.postValue(null)
            }

            override fun onResponse(call: Call<DealsResponse>?, response: Response<DealsResponse>) {
                _loading.postValue(false)
                when {
                    // A failed status posts the message taken from the response, while a
                    // successful reply with no body posts a null message.
                    !response.isSuccessful -> _errorMessage.postValue(response.getErrorMessage())
                    response.body() == null -> _errorMessage.postValue(null)
                    else -> {
                        val body = response.body()!!
                        // Featured deals keep only those flagged true, and a null flag counts as
                        // not featured.
                        dealsLiveData.value = body.deals
                        categoriesLiveData.value = body.categories
                        _featuredDeals.value = body.deals?.filter { it.featured == true }
                    }
                }
            }
        })
    }
}
