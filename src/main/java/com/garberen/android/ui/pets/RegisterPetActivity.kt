/*
 * Runs the pet registration screen: it gathers form fields, an optional camera photo and a drawn
 * signature, then posts them as one registration. A photo goes from takePhoto through the
 * permission check and the camera app into photoFile, then processPetPhoto turns it into a preview
 * and into photoBase64. Submitting goes from SubmitClickListener to validateForm, then
 * showAcknowledgementFragment, then the fragment's call to onSignatureSubmitted, which builds the
 * data and enqueues the request. photoFile outlives activity recreation through the saved state,
 * photoBase64 is read when the request is built, and coroutines are tied to job, which onDestroy
 * cancels.
 */
package com.garberen.android.ui.pets

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.support.v4.content.FileProvider
import android.util.Base64
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.garberen.android.Application
import com.garberen.android.api.SuccessResponse
import com.garberen.android.api.pets.PetRepository
import com.garberen.android.api.pets.PetsApi
import com.garberen.android.model.PetRegistration
import com.garberen.android.ui.purchase.SignatureDialogFragment
import com.garberen.android.util.CustomTabLauncher
import com.garberen.android.util.TrackedActivity
import com.garberen.android.util.createAppSettingsIntent
import com.garberen.android.util.decodeSampledBitmap
import com.garberen.android.util.fixImageOrientation
import com.garberen.android.util.getErrorMessage
import com.garberen.android.util.hideKeyboard
import com.garberen.android.util.showToast
import com.garberen.android.util.trimmedText
import com.niido.niidomd.R
import kotlinx.android.synthetic.main.activity_register_pet.*
import me.saket.bettermovementmethod.BetterLinkMovementMethod
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.threeten.bp.format.DateTimeFormatter
import timber.log.Timber

class RegisterPetActivity : TrackedActivity(), SignatureDialogFragment.SignatureSubmitListener, CoroutineScope {

    companion object {
        /**
         * Request codes only need to differ from other codes this activity handles; PHOTO_FILE is
         * the saved-state key for the photo path.
         */
        private const val REQUEST_CAMERA_PERMISSIONS = 279
        private const val REQUEST_PHOTO = 920
        private const val FRAGMENT_TAG_SIGN_AND_SUBMIT = "fragment_sign_and_submit"
        private const val PHOTO_FILE = "photo_file_absolute_path"

        fun createIntent(context: Context) = Intent(context, RegisterPetActivity::class.java)
    }

    override val screenName = "Register Pet"

    /**
     * Every launch in this activity is a child of this job and runs on the main thread unless it
     * switches dispatchers, so cancelling job in onDestroy stops any photo processing still
     * pending.
     */
    private var job: Job = Job()
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    private val petsApi by lazy { PetsApi.getApi() }
    private val petTypes by lazy { resources.getStringArray(R.array.register_pet_types) }
    /**
     * Generated lazily once per activity instance and not saved, so retries within one instance
     * send the same id, but a recreated activity sends a new one.
     */
    private val petUuid by lazy { UUID.randomUUID().toString() }
    private val errorText by lazy { getString(R.string.error_field_required) }

    /**
     * A non-cancelable, indeterminate progress dialog shown while the request runs and hidden in
     * both network callbacks.
     */
    private val submittingDialog by lazy {
        MaterialDialog.Builder(this)
                .content("Submitting...")
                .cancelable(false)
                .progress(true, 0)
                .build()
    }

    /**
     * Set before the camera opens so the path is known when the result returns; it is saved in
     * onSaveInstanceState because the activity may be recreated while the camera app is in front.
     */
    private var photoFile: File? = null
    /**
     * Stays null until encoding in processPetPhoto finishes; buildPetData sends whatever value it
     * holds at that moment.
     */
    private var photoBase64: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_pet)

        basicToolbar.setTitle(R.string.register_pet_title)
        basicToolbar.setNavigationOnClickListener { onBackPressed() }
        setupHeaderText()
        setupPetTypeSpinner()
        setupPhotoButton()
        setupFormListeners()
        registerPetHeaderText.requestFocus()

        // Only the photo path is restored, so the preview and the Base64 copy are rebuilt from the
        // file here; processPetPhoto returns early if the file is empty.
        if (savedInstanceState != null) {
            val photoFilePath = savedInstanceState.getString(PHOTO_FILE)
            if (!photoFilePath.isNullOrBlank()) {
                photoFile = File(photoFilePath)
                processPetPhoto()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        submittingDialog.dismiss()
        // Cancelling the job stops the photo coroutine from setting a preview on a destroyed view.
        job.cancel()
    }

    override fun onBackPressed() {
        val signAndSubmitFragment = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_SIGN_AND_SUBMIT)
        // While the signature fragment is shown, back pops it off the back stack; otherwise the
        // user must confirm, because leaving drops the unsaved form.
        if ((signAndSubmitFragment != null) && signAndSubmitFragment.isVisible) {
            super.onBackPressed()
        } else MaterialDialog.Builder(this)
                .content(R.string.register_pet_dialog_closed)
                .positiveText(R.string.close)
                .negativeText(R.string.cancel)
                .onPositive { _, _ -> super.onBackPressed() }
                .show()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stores null when no photo was taken, which the isNullOrBlank check in onCreate skips.
        outState.putString(PHOTO_FILE, photoFile?.absolutePath)
        super.onSaveInstanceState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_PHOTO -> {
                // A cancelled capture is ignored here, but photoFile still points at the new,
                // empty temp file.
                if (resultCode == Activity.RESULT_OK) {
                    processPetPhoto()
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            REQUEST_CAMERA_PERMISSIONS -> {
                // Only the camera permission is ever requested under this code, so the first entry
                // is the one that matters. Empty arrays mean the request was interrupted.
                val permission = permissions.firstOrNull() ?: return
                val grantResult = grantResults.firstOrNull() ?: return
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    // After a denial, a false rationale result means the system will not show the
                    // request again, so the only way left is the app settings screen; otherwise
                    // the user just gets a message saying why the camera is needed.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                        MaterialDialog.Builder(this)
                                .title(R.string.dialog_permission_denied)
                                .content(R.string.dialog_permission_open_settings_to_grant)
                                .negativeText(R.string.cancel)
                                .positiveText(R.string.open_settings)
                                .onPositive { _, _ ->
                                    startActivity(createAppSettingsIntent(this))
                                }
                                .show()
                    } else {
                        MaterialDialog.Builder(this)
                                .title(R.string.dialog_permission_denied)
                                .content(R.string.dialog_permission_camera_required)
                                .positiveText(R.string.ok)
                                .show()
                    }
                } else {
                    // Granted, so retrying takePhoto now passes checkCameraPermission.
                    takePhoto()
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    private fun setupHeaderText() {
        // Header HTML comes from the current building; returning true from the link listener
        // consumes the click so only the custom tab opens.
        val building = Application.getInstance().currentBuilding
        val headerHtml = building.headerHtml
        registerPetHeaderText.setHtml(headerHtml)
        BetterLinkMovementMethod.linkifyHtml(registerPetHeaderText)
                .setOnLinkClickListener { _, url ->
                    CustomTabLauncher.openCustomTab(url, this@RegisterPetActivity)
                    true
                }
    }

    private fun setupPetTypeSpinner() {
        val types = ArrayAdapter.createFromResource(this, R.array.register_pet_types, android.R.layout.simple_spinner_item)
        types.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        registerPetType.adapter = types
    }

    private fun setupPhotoButton() {
        // Devices without any camera never see the photo button.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            registerPetPhoto.setOnClickListener { takePhoto() }
        } else {
            registerPetPhoto.visibility = View.GONE
        }
    }

    private fun takePhoto() {
        // When the permission is missing, this call only starts the request; the flow resumes in
        // onRequestPermissionsResult.
        if (!checkCameraPermission()) return

        // This local shadows the property, so the property is only overwritten once a file was
        // created.
        var photoFile: File? = null
        try {
            photoFile = createImageFile()
        } catch (ex: IOException) {
            Timber.e(ex)
        }

        if (photoFile == null) {
            Toast.makeText(this, R.string.error_launching_camera, Toast.LENGTH_SHORT).show()
            return
        }

        this.photoFile = photoFile
        // getUriForFile throws if the authority does not match a FileProvider declared for the
        // app, or if the file lies outside that provider's paths.
        val photoURI = FileProvider.getUriForFile(this, "com.niido.niidomd.fileprovider", photoFile)
        val takePhotoIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
        // A null result means no app can handle the capture intent.
        if (takePhotoIntent.resolveActivity(packageManager) != null) {
            startActivityForResult(takePhotoIntent, REQUEST_PHOTO)
        } else {
            Toast.makeText(this, "No camera to open", Toast.LENGTH_SHORT).show()
        }
    }

    private fun processPetPhoto() {
        val photoFile = photoFile
        // Returns when there is no file or the camera wrote nothing to it.
        if ((photoFile == null) || (photoFile.length() == 0L)) return
        registerPetPhoto.showPreviewLoading()

        launch {
            // The decoding runs on the IO dispatcher, off the main thread; the preview is set back
            // on the main thread.
            val previewBitmap = async(Dispatchers.IO) {
                // The orientation step runs on the file before either decode, so both the preview
                // and the uploaded copy are read from the file after that step.
                fixImageOrientation(photoFile)
                val previewSize = resources.getDimension(R.dimen.add_photo_view_preview_size).toInt()
                return@async decodeSampledBitmap(photoFile, previewSize, previewSize)
            }.await()

            // await resumes on the main dispatcher of the outer launch, so the view is touched on
            // the main thread.
            registerPetPhoto.setImagePreview(previewBitmap)

            val base64Encoding = async(Dispatchers.IO) {
                // The upload copy is decoded with a 1000 by 1000 bound, compressed as JPEG at
                // quality 100, and Base64 encoded; Base64.DEFAULT inserts line breaks into the
                // output.
                val bitmap = decodeSampledBitmap(photoFile, 1000, 1000)
                val scaledBitmapStream = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, scaledBitmapStream)
                val scaledBitmapBytes = scaledBitmapStream.toByteArray()
                val base64Scaled = Base64.encodeToString(scaledBitmapBytes, Base64.DEFAULT)
                photoBase64 = base64Scaled
                // The bitmap is recycled once its bytes have been compressed, since only the
                // string is kept.
                bitmap.recycle()
            }
            base64Encoding.await()
        }
    }

    private fun checkCameraPermission(): Boolean {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA_PERMISSIONS)
            // False tells takePhoto to stop for now.
            return false
        } else return true
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // createTempFile adds its own random part after the prefix, so two photos taken in the
        // same second still get distinct names; files live under filesDir/add_photo, and only a
        // successful submit deletes one.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val photoCacheDir = File(filesDir, "add_photo")
        photoCacheDir.mkdirs()
        return File.createTempFile("JPEG_${timeStamp}_", ".jpg", photoCacheDir)
    }

    private fun setupFormListeners() {
        setupTypeListener()
        setupEmergencyContact()
        registerPetHouseTrainedText.setOnClickListener { registerPetHouseTrainedSwitch.toggle() }
        registerPetTherapyOrServiceAnimalText.setOnClickListener { registerPetTherapyOrServiceAnimalSwitch.toggle() }
        setupTermsCheckbox()
        // One listener instance handles every tap, so the debounce spans repeated taps.
        registerPetFinishAndSubmit.setOnClickListener(SubmitClickListener(500, 500, this))
    }

    private fun setupTypeListener() {
        registerPetType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Positions follow the order of R.array.register_pet_types: positions 1 and 2 show
                // the license and rabies fields, and position 4 shows the free-text type field.
                val isDogOrCat = (position == 1) || (position == 2)
                registerPetLicenseNumber.visibility = if (isDogOrCat) View.VISIBLE else View.GONE
                registerPetCityOfLicense.visibility = if (isDogOrCat) View.VISIBLE else View.GONE
                registerPetLastRabiesShotAt.visibility = if (isDogOrCat) View.VISIBLE else View.GONE
                registerPetTypeOther.visibility = if (position == 4) View.VISIBLE else View.GONE
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun setupEmergencyContact() {
        registerPetHasEmergencyMedicalContactText.setOnClickListener { registerPetHasEmergencyMedicalContactSwitch.toggle() }
        // Hiding these fields does not clear them; buildPetData sends empty strings for all three
        // whenever the switch is off.
        registerPetHasEmergencyMedicalContactSwitch.setOnCheckedChangeListener { _, isChecked ->
            registerPetVeterinarian.visibility = if (isChecked) View.VISIBLE else View.GONE
            registerPetVeterinarianAddress.visibility = if (isChecked) View.VISIBLE else View.GONE
            registerPetVeterinarianPhone.visibility = if (isChecked) View.VISIBLE else View.GONE
        }
    }

    private fun setupTermsCheckbox() {
        registerPetTermsAndConditionsAcceptedText.setOnClickListener { registerPetTermsAndConditionsAcceptedCheckbox.toggle() }
        // The submit button is enabled only while the terms are accepted, and validateForm checks
        // the box again.
        registerPetTermsAndConditionsAcceptedCheckbox.setOnCheckedChangeListener { _, isChecked ->
            registerPetFinishAndSubmit.isEnabled = isChecked
        }
    }

    /**
     * Keeps checking after the first failure so every missing field is marked in one pass; it is
     * called from SubmitClickListener before the signature step. For example, a blank name with
     * position 4 selected and no text in the other-type field marks both fields, then scrolls to
     * the top and shows one toast.
     */
    internal fun validateForm(): Boolean {
        var isValid = true

        // Name
        if (registerPetName.trimmedText.isBlank()) {
            registerPetName.error = errorText
            isValid = false
        }

        // Pet Type
        val selectedType = selectedPetType()
        if (selectedType.isBlank()) {
            (registerPetType.selectedView as TextView).error = errorText
            isValid = false
        }
        // Position 4 requires free text, matching the field made visible by the type listener.
        if (selectedType == petTypes[4]) {
            if (registerPetTypeOther.trimmedText.isBlank()) {
                registerPetTypeOther.error = errorText
                isValid = false
            }
        }

        // T&C
        if (!registerPetTermsAndConditionsAcceptedCheckbox.isChecked) isValid = false

        if (!isValid) {
            registerPetScrollView.smoothScrollTo(0, 0)
            Toast.makeText(this, R.string.register_pet_error_required_fields, Toast.LENGTH_SHORT).show()
        }

        return isValid
    }

    private fun selectedPetType(): String {
        // Position 0 and any position outside 1 to 4 give an empty string; position 3, for
        // example, returns petTypes[3].
        return when (registerPetType.selectedItemPosition) {
            0 -> ""
            1, 2, 3, 4 -> petTypes[registerPetType.selectedItemPosition]
            else -> ""
        }
    }

    internal fun showAcknowledgementFragment() {
        currentFocus?.hideKeyboard()

        // An existing fragment with the tag is reused instead of adding a second copy; it is added
        // over android.R.id.content and put on the back stack so back closes it.
        val signAndSubmitFragment: Fragment = supportFragmentManager
                .findFragmentByTag(FRAGMENT_TAG_SIGN_AND_SUBMIT)
                ?: SignatureDialogFragment.newInstance(Application.getInstance().currentBuilding.acknowledgementText)
        supportFragmentManager.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .add(android.R.id.content, signAndSubmitFragment, FRAGMENT_TAG_SIGN_AND_SUBMIT)
                .addToBackStack(null)
                .commit()
    }

    /**
     * Called by the signature fragment with the drawn signature.
     */
    override fun onSignatureSubmitted(bitmap: Bitmap) {
        submittingDialog.show()

        // The fragment is removed with commitAllowingStateLoss so the removal does not throw if
        // the activity state has already been saved.
        val signAndSubmitFragment = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_SIGN_AND_SUBMIT)!!
        supportFragmentManager.beginTransaction().remove(signAndSubmitFragment).commitAllowingStateLoss()

        val petData = buildPetData()

        // Retrofit's enqueue delivers these callbacks on the main thread on Android. On an error
        // the form stays filled and petUuid is unchanged, so the user can sign and submit again.
        PetRepository.addPet(petsApi, petData, bitmap)
                .enqueue(object : Callback<SuccessResponse> {
                    override fun onResponse(call: Call<SuccessResponse>?, response: Response<SuccessResponse>) {
                        submittingDialog.hide()

                        if (response.isSuccessful) {
                            Toast.makeText(this@RegisterPetActivity, R.string.register_pet_submitted, Toast.LENGTH_SHORT).show()
                            // The temp photo is deleted only after a successful submit.
                            photoFile?.delete()
                            finish()
                            startActivity(PetListActivity.createIntent(this@RegisterPetActivity))
                        } else {
                            showToast(response.getErrorMessage())
                        }
                    }

                    override fun onFailure(call: Call<SuccessResponse>?, t: Throwable) {
                        submittingDialog.hide()
                        showToast()
                    }
                })
    }

    private fun buildPetData(): PetRegistration {
        val name = registerPetName.trimmedText
        // A chosen date becomes an ISO local date in yyyy-MM-dd form; no date gives an empty
        // string.
        val birthdate = registerPetBirthday.currentDate?.format(DateTimeFormatter.ISO_LOCAL_DATE) ?: ""
        val color = registerPetColor.trimmedText
        val weight = registerPetWeight.trimmedText
        // Lowercased spinner label, or an empty string when no type is chosen.
        val type = selectedPetType().toLowerCase()
        val typeOther = registerPetTypeOther.trimmedText
        val breed = registerPetBreed.trimmedText
        val licenseNumber = registerPetLicenseNumber.trimmedText
        val cityOfLicense = registerPetCityOfLicense.trimmedText
        val lastRabiesShot = registerPetLastRabiesShotAt.currentDate?.format(DateTimeFormatter.ISO_LOCAL_DATE) ?: ""
        val hasEmergencyContact = registerPetHasEmergencyMedicalContactSwitch.isChecked
        val veterinarian = if (hasEmergencyContact) registerPetVeterinarian.trimmedText else ""
        val veterinarianAddress = if (hasEmergencyContact) registerPetVeterinarianAddress.trimmedText else ""
        val veterinarianPhone = if (hasEmergencyContact) registerPetVeterinarianPhone.trimmedText else ""
        val houseTrained = registerPetHouseTrainedSwitch.isChecked
        val therapyOrServiceAnimal = registerPetTherapyOrServiceAnimalSwitch.isChecked
        val termsAccepted = registerPetTermsAndConditionsAcceptedCheckbox.isChecked

        // Arguments are passed by position, so their order must match the PetRegistration
        // constructor.
        return PetRegistration(petUuid,
                name,
                birthdate,
                type,
                typeOther,
                breed,
                color,
                weight,
                licenseNumber,
                cityOfLicense,
                lastRabiesShot,
                hasEmergencyContact,
                veterinarian,
                veterinarianAddress,
                veterinarianPhone,
                houseTrained,
                therapyOrServiceAnimal,
                termsAccepted,
                photoBase64)
    }
}
