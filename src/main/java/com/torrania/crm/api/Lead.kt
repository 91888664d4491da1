package com.torrania.crm.api

import com.google.gson.annotations.SerializedName

/**
 * Only id is non-nullable; stage is a lowercase pipeline key such as "new" or "qr_sent".
 */
data class Lead(
    val id: Long,
    @SerializedName("customer_name") val customerName: String?,
    val phone: String?,
    val email: String?,
    @SerializedName("product_interest") val productInterest: String?,
    @SerializedName("amount_quoted") val amountQuoted: Double?,
    val stage: String?
)

data class LeadsResponse(val leads: List<Lead>)
