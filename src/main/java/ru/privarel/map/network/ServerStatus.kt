/*
 * Reachability states; check only ever returns ONLINE or OFFLINE, never CHECKING.
 */
package ru.privarel.map.network

enum class ServerStatus { CHECKING, ONLINE, OFFLINE }
