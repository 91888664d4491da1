/*
 * Wraps the list of orders returned under the orders key.
 */
package com.torrania.crm.api

data class OrdersResponse(val orders: List<Order>)
