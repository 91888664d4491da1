package com.torrania.crm.api

data class Product(val id: Long, val name: String, val price: Double?)

data class ProductsResponse(val products: List<Product>)
