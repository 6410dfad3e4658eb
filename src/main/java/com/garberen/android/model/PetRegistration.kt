/*
 * Carries one pet registration with snake_case JSON keys for Gson. As a data class it gets
 * generated equals, hashCode, toString and copy over all twenty properties.
 */
package com.garberen.android.model

import com.google.gson.annotations.SerializedName

/**
 * Gson fills the fields of a class that has no no-argument constructor without running that
 * constructor. A missing key can therefore leave null in a property declared non-null, and the
 * default for signatureBase64 is skipped. When the class is built in Kotlin code, photoBase64 must
 * be passed explicitly, while the signature may be omitted.
 */
data class PetRegistration(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("birthday") val birthday: String,
    @SerializedName("species") val species: String,
    @SerializedName("other_text") val otherText: String,
    @SerializedName("breed") val breed: String,
    @SerializedName("color") val color: String,
    @SerializedName("weight") val weight: String,
    @SerializedName("license_number") val licenseNumber: String,
    @SerializedName("city_of_license") val cityOfLicense: String,
    @SerializedName("last_rabies_shot_at") val lastRabiesShotAt: String,
    @SerializedName("has_emergency_medical_contact") val hasEmergencyMedicalContact: Boolean,
    @SerializedName("vet") val vet: String,
    @SerializedName("vet_address") val vetAddress: String,
    @SerializedName("vet_phone") val vetPhone: String,
    @SerializedName("house_trained") val houseTrained: Boolean,
    @SerializedName("therapy_or_service_animal") val therapyOrServiceAnimal: Boolean,
    @SerializedName("terms_and_conditions_accepted") val termsAndConditionsAccepted: Boolean,
    @SerializedName("photo_base64") val photoBase64: String?,
    @SerializedName("resident_signature_base64") val signatureBase64: String? = null
)
