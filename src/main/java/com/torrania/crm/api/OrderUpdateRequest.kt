/*
 * Carries an order status change, a payment status change, or both; each defaults to null.
 */
package com.torrania.crm.api

import com.google.gson.annotations.SerializedName

data class OrderUpdateRequest(
    @SerializedName("order_status") val orderStatus: String? = null,
    @SerializedName("payment_status") val paymentStatus: String? = null
)
