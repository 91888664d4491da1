/*
 * Request body that carries only a task's new description text.
 */
package com.torrania.crm.api

data class TaskDescriptionPatch(val description: String)
