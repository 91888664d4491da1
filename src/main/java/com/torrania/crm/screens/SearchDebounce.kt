package com.torrania.crm.screens

import kotlinx.coroutines.delay

// Waits 250 ms before running the product search, so fast typing doesn't fire a query per keystroke.
internal suspend fun CreateOrderActivity.searchDebounce(q: String) {
    // If the calling coroutine is cancelled during this wait, the search never runs.
    delay(250)
    searchProducts(q)
}
