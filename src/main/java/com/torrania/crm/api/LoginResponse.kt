/*
 * Holds a login reply: a success flag plus an optional token, user id, user name, role and
 * message.
 */
package com.torrania.crm.api

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    val success: Boolean,
    val token: String?,
    @SerializedName("user_id") val userId: Long?,
    @SerializedName("user_name") val userName: String?,
    val role: String?,
    val message: String?
)
