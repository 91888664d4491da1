package com.torrania.crm.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** The CRM backend's REST calls that the screens make. */
interface ApiService {

    @POST("api/auth/login")
    suspend fun login(@Body req: LoginRequest): LoginResponse

    @GET("api/orders")
    suspend fun getOrders(@Header("Authorization") auth: String): OrdersResponse

    @POST("api/orders")
    suspend fun createOrder(@Header("Authorization") auth: String, @Body req: CreateOrderRequest): ApiResponse

    @PATCH("api/orders/{id}")
    suspend fun updateOrder(
        @Header("Authorization") auth: String,
        @Path("id") id: Long,
        @Body req: OrderUpdateRequest
    ): ApiResponse

    @GET("api/products")
    suspend fun searchProducts(@Header("Authorization") auth: String, @Query("q") q: String): ProductsResponse

    @GET("api/leads")
    suspend fun listLeads(@Header("Authorization") auth: String): LeadsResponse

    @POST("api/attendance/manual-entry")
    suspend fun submitManualEntry(@Header("Authorization") auth: String, @Body req: ManualEntryRequest): ApiResponse
}
