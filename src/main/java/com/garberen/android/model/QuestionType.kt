/*
 * Lists the question kinds; Gson maps each constant to and from its snake_case wire name, such as
 * range for RANGE.
 */
package com.garberen.android.model

import com.google.gson.annotations.SerializedName

enum class QuestionType {
    @SerializedName("yes_no")
    YES_NO,
    @SerializedName("multiple_choice")
    MULTIPLE_CHOICE,
    @SerializedName("multiple_select")
    MULTIPLE_SELECT,
    @SerializedName("range")
    RANGE,
    @SerializedName("free_text")
    FREE_TEXT
}
