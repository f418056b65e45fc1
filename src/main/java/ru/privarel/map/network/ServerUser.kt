/*
 * Server account with numeric id, login name and role kept as plain text.
 */
package ru.privarel.map.network

data class ServerUser(
    val id: Long,
    val username: String,
    val role: String,
)
