package com.torrania.crm.api

import com.google.gson.annotations.SerializedName

/**
 * A task as TasksResponse lists it; its fields mirror what TaskUpdateRequest and
 * TaskDescriptionPatch change.
 */
data class Task(
    val id: Long,
    val description: String?,
    val status: String?,
    @SerializedName("lead_status") val leadStatus: String?
)
