/*
 * Partial update body for a task: each field defaults to null so a caller sets only the values it
 * changes, and the two annotated fields use snake_case keys in JSON.
 */
package com.torrania.crm.api

import com.google.gson.annotations.SerializedName

data class TaskUpdateRequest(
    val status:  String? = null,
    @SerializedName("lead_status")
    val leadStatus: String? = null,
    val feedback: String? = null,
    @SerializedName("mark_called")
    val markCalled: Boolean? = null,
)
