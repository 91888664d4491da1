package com.torrania.crm.api

import com.google.gson.annotations.SerializedName

/**
 * leadId is set when the order is converted from a lead; Gson leaves null fields out.
 */
data class CreateOrderRequest(
    @SerializedName("customer_name") val customerName: String,
    @SerializedName("customer_phone") val customerPhone: String?,
    @SerializedName("customer_email") val customerEmail: String?,
    val product: String,
    val amount: Double?,
    @SerializedName("lead_id") val leadId: Long? = null
)
