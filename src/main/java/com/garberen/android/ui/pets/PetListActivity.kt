/*
 * Shows the user's pets in a list that ends with a footer button for registering a new pet. The
 * list is fetched again on every resume, so coming back from registration reloads it. If the
 * response holds no pets, this screen is replaced by registration. PetsFooterAdapter wraps
 * PetsAdapter, and fetched pets reach the list through submitList.
 */
package com.garberen.android.ui.pets

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.garberen.android.api.pets.PetsResponse
import com.garberen.android.util.TrackedActivity
import com.garberen.android.util.getErrorMessage
import com.garberen.android.util.showToast
import com.niido.niidomd.R
import kotlinx.android.synthetic.main.activity_pet_list.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PetListActivity : TrackedActivity() {
    /**
     * PetsApiProvider is itself the initializer function, so the API is built on the first
     * onResume.
     */
    private val petsApi by lazy(PetsApiProvider)
    private val petsAdapter = PetsAdapter()

    override val screenName = "Pets List"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pet_list)

        basicToolbar.setTitle(R.string.pets_list_title)
        basicToolbar.setNavigationOnClickListener { onBackPressed() }

        petsListRecycler.adapter = PetsFooterAdapter(petsAdapter) {
            startActivity(RegisterPetActivity.createIntent(this))
        }
    }

    override fun onResume() {
        super.onResume()
        petsListLoading.visibility = View.VISIBLE
        petsApi.getPets().enqueue(object : Callback<PetsResponse> {
            override fun onResponse(call: Call<PetsResponse>?, response: Response<PetsResponse>) {
                petsListLoading.visibility = View.GONE
                if (response.isSuccessful) {
                    val pets = response.body()?.pets
                    // A null body, a null list and an empty list all count as having no pets.
                    // Finishing first means that pressing back in registration does not return to
                    // an empty list.
                    if (pets.isNullOrEmpty()) {
                        finish()
                        startActivity(RegisterPetActivity.createIntent(this@PetListActivity))
                    } else {
                        petsAdapter.submitList(pets)
                    }
                } else {
                    // On a non-success response the list that is already shown stays as it is.
                    showToast(response.getErrorMessage())
                }
            }

            override fun onFailure(call: Call<PetsResponse>?, t: Throwable) {
                petsListLoading.visibility = View.GONE
                showToast()
            }
        })
    }

    companion object {
        /**
         * SINGLE_TOP reuses an instance that is already on top instead of stacking a second list.
         */
        fun createIntent(context: Context) = Intent(context, PetListActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
    }
}
