/*
 * Process-wide flag, false at start, which any code can set and observers can collect to learn
 * whether the first valid GPS fix is still awaited.
 */
package ru.privarel.map.recording

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Фоновое состояние ожидания первых валидных GPS-координат.
 */
object GpsFixState {
    private val mutableWaiting = MutableStateFlow(false)

    val waiting: StateFlow<Boolean> = mutableWaiting.asStateFlow()

    fun setWaiting(value: Boolean) {
        mutableWaiting.value = value
    }
}
