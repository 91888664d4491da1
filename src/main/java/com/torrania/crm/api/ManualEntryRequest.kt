/*
 * Carries one manual time entry: a date string, an hours value and optional notes.
 */
package com.torrania.crm.api

data class ManualEntryRequest(val date: String, val hours: Double, val notes: String?)
