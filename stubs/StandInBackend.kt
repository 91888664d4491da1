/*
 * STAND-IN BACKEND: not the real CRM server, which can't be had here.
 * A small in-memory server on loopback (the JDK's own HTTP server), written from the app's own
 * calls: ApiService, MessagesPoller (GET/PATCH /api/workops/messages) and SecurityEventLogger
 * (POST /api/workops/security-events). It starts empty; tests and runs put their own data in.
 * Point the app at it with System.setProperty(ApiClient.ORIGIN_PROPERTY, backend.origin).
 */
package com.torrania.crm.stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.torrania.crm.api.ApiResponse
import com.torrania.crm.api.CreateOrderRequest
import com.torrania.crm.api.Lead
import com.torrania.crm.api.LeadsResponse
import com.torrania.crm.api.LoginRequest
import com.torrania.crm.api.LoginResponse
import com.torrania.crm.api.ManualEntryRequest
import com.torrania.crm.api.Order
import com.torrania.crm.api.OrderUpdateRequest
import com.torrania.crm.api.OrdersResponse
import com.torrania.crm.api.Product
import com.torrania.crm.api.ProductsResponse
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class StandInBackend : AutoCloseable {

    data class User(val id: Long, val email: String, val name: String, val password: String, val role: String = "sales")

    data class Message(
        val id: Long,
        val title: String,
        val body: String,
        val priority: String = "NORMAL",
        @SerializedName("read_at") var readAt: String? = null
    )

    val users = CopyOnWriteArrayList<User>()
    val orders = CopyOnWriteArrayList<Order>()
    val products = CopyOnWriteArrayList<Product>()
    val leads = CopyOnWriteArrayList<Lead>()
    val manualEntries = CopyOnWriteArrayList<ManualEntryRequest>()
    val messages = CopyOnWriteArrayList<Message>()
    val securityEvents = CopyOnWriteArrayList<JsonObject>()
    /** "METHOD /path" of every request received, in order. */
    val requests = CopyOnWriteArrayList<String>()

    private val sessions = ConcurrentHashMap<String, User>()
    private val gson = GsonBuilder().serializeNulls().create()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val origin: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex -> ex.use { handle(it) } }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val method = ex.requestMethod
        val path = ex.requestURI.path
        requests += "$method $path"
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val auth = ex.requestHeaders.getFirst("Authorization")
        val user = auth?.removePrefix("Bearer ")?.let { sessions[it] }

        if (method == "POST" && path == "/api/auth/login") return reply(ex, 200, login(gson.fromJson(body, LoginRequest::class.java)))
        if (method == "POST" && path == "/api/workops/security-events") {
            // Events may arrive before sign-in; a token that is sent must be a live one.
            if (auth != null && user == null) return reply(ex, 401, ApiResponse(false, "Unauthorized"))
            securityEvents += JsonParser.parseString(body).asJsonObject
            return reply(ex, 201, ApiResponse(true, null))
        }
        if (user == null) return reply(ex, 401, ApiResponse(false, "Unauthorized"))

        when {
            method == "GET" && path == "/api/orders" -> reply(ex, 200, OrdersResponse(orders.toList()))
            method == "POST" && path == "/api/orders" -> reply(ex, 200, createOrder(gson.fromJson(body, CreateOrderRequest::class.java)))
            method == "PATCH" && path.startsWith("/api/orders/") -> {
                val id = path.substringAfterLast('/').toLongOrNull()
                val i = orders.indexOfFirst { it.id == id }
                if (i < 0) return reply(ex, 404, ApiResponse(false, "Order not found"))
                val req = gson.fromJson(body, OrderUpdateRequest::class.java)
                orders[i] = orders[i].let {
                    it.copy(orderStatus = req.orderStatus ?: it.orderStatus, paymentStatus = req.paymentStatus ?: it.paymentStatus)
                }
                reply(ex, 200, ApiResponse(true, null))
            }
            method == "GET" && path == "/api/products" -> {
                val q = query(ex, "q").orEmpty()
                reply(ex, 200, ProductsResponse(products.filter { it.name.contains(q, ignoreCase = true) }))
            }
            method == "GET" && path == "/api/leads" -> reply(ex, 200, LeadsResponse(leads.toList()))
            method == "POST" && path == "/api/attendance/manual-entry" -> {
                manualEntries += gson.fromJson(body, ManualEntryRequest::class.java)
                reply(ex, 200, ApiResponse(true, null))
            }
            method == "GET" && path == "/api/workops/messages" ->
                reply(ex, 200, mapOf("ok" to true, "messages" to messages.toList()))
            method == "PATCH" && path == "/api/workops/messages" -> {
                val ids = JsonParser.parseString(body).asJsonObject.getAsJsonArray("ids").map { it.asLong }.toSet()
                val now = Instant.now().toString()
                messages.filter { it.id in ids && it.readAt == null }.forEach { it.readAt = now }
                reply(ex, 200, mapOf("ok" to true))
            }
            else -> reply(ex, 404, ApiResponse(false, "Not found"))
        }
    }

    private fun login(req: LoginRequest): LoginResponse {
        val u = users.firstOrNull { (it.email.equals(req.email, true) || it.name == req.email) && it.password == req.password }
            ?: return LoginResponse(false, null, null, null, null, "Invalid email or password")
        val token = UUID.randomUUID().toString()
        sessions[token] = u
        return LoginResponse(true, token, u.id, u.name, u.role, null)
    }

    private fun createOrder(req: CreateOrderRequest): ApiResponse {
        if (req.customerName.isBlank() || req.product.isBlank()) return ApiResponse(false, "Customer name and product are required")
        val id = (orders.maxOfOrNull { it.id } ?: 0L) + 1
        val total = req.amount ?: products.firstOrNull { it.name.equals(req.product, true) }?.price ?: 0.0
        orders += Order(id, "ORD-%04d".format(id), req.customerName, req.customerPhone, total, "pending", "unpaid", Instant.now().toString())
        req.leadId?.let { leadId ->
            val i = leads.indexOfFirst { it.id == leadId }
            if (i >= 0) leads[i] = leads[i].copy(stage = "order_created")
        }
        return ApiResponse(true, null)
    }

    private fun query(ex: HttpExchange, name: String): String? =
        ex.requestURI.rawQuery?.split('&')
            ?.map { it.split('=', limit = 2) }
            ?.firstOrNull { it[0] == name }
            ?.let { URLDecoder.decode(it.getOrElse(1) { "" }, Charsets.UTF_8) }

    private fun reply(ex: HttpExchange, status: Int, body: Any) {
        val bytes = gson.toJson(body).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
