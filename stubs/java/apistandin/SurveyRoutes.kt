// Stands in for the backend's surveys: surveys/{id} and surveys/{id}/submit.
package apistandin

import com.google.gson.JsonObject

internal fun ApiServer.surveyRoutes() {
    route("GET", "surveys/{id}") { call ->
        ok("survey" to openSurvey(call.user, call.path("id")).without("expires_on"))
    }

    // Each answer is checked against its question: a choice of its own, 0 to 10 for a range.
    route("POST", "surveys/{id}/submit") { call ->
        val survey = openSurvey(call.user, call.path("id"))
        val answers = call.body.array("answers").objects()
        if (answers.isEmpty()) fail(422, "Please answer the survey.")
        val questions = survey.array("questions").objects()
        for (answer in answers) {
            val question = questions.firstOrNull { it.str("id") == answer.str("question_id") } ?: fail(422, "Unknown question ${answer.str("question_id")}.")
            val values = question.array("choices").objects().map { it.str("value") }
            val valid = when (question.str("question_type")) {
                "multiple_select" -> answer.array("choice_values").all { it.asString in values }
                "range" -> answer.str("choice_value")?.toIntOrNull() in 0..10
                "free_text" -> answer.str("choice_value") != null
                else -> answer.str("choice_value") in values
            }
            if (!valid) fail(422, "Please answer \"${question.str("text")}\".")
        }
        insert("survey_responses", obj("survey_id" to survey.str("id"), "user_id" to call.user.str("id"), "answers" to call.body.array("answers"), "submitted_at" to now()))
        ok()
    }
}

/** The first survey the user has not answered, for the My Unit card. */
internal fun ApiServer.surveyCardData(user: JsonObject): JsonObject? =
    all("surveys").objects().firstOrNull { !answered(it, user) }?.let {
        obj("name" to it.str("name"), "expires_on" to it.str("expires_on"), "survey_id" to it.str("id"))
    }

private fun ApiServer.openSurvey(user: JsonObject, id: String): JsonObject {
    val survey = get("surveys", id, "Survey")
    if (answered(survey, user)) fail(422, "You have already taken this survey.")
    return survey
}

private fun ApiServer.answered(survey: JsonObject, user: JsonObject): Boolean =
    all("survey_responses").objects().any { it.str("survey_id") == survey.str("id") && it.str("user_id") == user.str("id") }
