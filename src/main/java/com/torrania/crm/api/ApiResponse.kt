package com.torrania.crm.api

/**
 * The backend's plain reply to a write: success, and a message when it refused.
 */
data class ApiResponse(val success: Boolean, val message: String?)
