/*
 * A start and end time pair as strings, plus whether they are enforced.
 */
package com.torrania.crm.api

data class WorkingHours(
    val start:   String? = null,
    val end:     String? = null,
    val enforce: Boolean = false,
)
