/*
 * A function object that builds the pets API, so it can be passed straight to lazy.
 */
package com.garberen.android.ui.pets

import com.garberen.android.api.pets.PetsApi

internal object PetsApiProvider : () -> PetsApi {
    override fun invoke() = createPetsApi()
    fun createPetsApi() = PetsApi.getApi()
}
