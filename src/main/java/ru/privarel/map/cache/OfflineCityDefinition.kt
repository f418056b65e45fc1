/*
 * A plain value for one city and its centre in decimal degrees.
 */
package ru.privarel.map.cache

data class OfflineCityDefinition(
    val id: String,
    val name: String,
    val latitude: Double,
    val longitude: Double,
)
