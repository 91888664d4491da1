/*
 * Holds one order decoded from JSON, mapping snake_case keys to properties. The id, order number,
 * total and order status are declared non-null; the other fields may be absent.
 */
package com.torrania.crm.api

import com.google.gson.annotations.SerializedName

data class Order(
    val id: Long,
    @SerializedName("order_number") val orderNumber: String,
    @SerializedName("customer_name") val customerName: String?,
    @SerializedName("customer_phone") val customerPhone: String?,
    val total: Double,
    @SerializedName("order_status") val orderStatus: String,
    @SerializedName("payment_status") val paymentStatus: String?,
    @SerializedName("created_at") val createdAt: String?
)
