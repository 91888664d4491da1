package com.torrania.crm.api

/**
 * email also takes a user name.
 */
data class LoginRequest(val email: String, val password: String)
