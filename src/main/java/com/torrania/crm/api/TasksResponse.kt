package com.torrania.crm.api

// ── Tasks ────────────────────────────────────────────────────────────────────
data class TasksResponse(val tasks: List<Task>)
