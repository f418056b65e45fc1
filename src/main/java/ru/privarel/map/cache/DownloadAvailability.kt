/*
 * Turns a download estimate into a reason code and maps each code to a Russian user message.
 * reason checks in a fixed order: an empty estimate comes before provider policy, then free disk
 * space, then the remaining offline quota. "none" means the download may proceed.
 */
package ru.privarel.map.cache

internal object DownloadAvailability {
    fun reason(
        providerAllowsBulk: Boolean,
        count: Long,
        bytes: Long,
        free: Long,
        remaining: Long,
    ): String = when {
        count <= 0L || bytes <= 0L -> "empty_estimate"
        !providerAllowsBulk -> "provider_policy"
        bytes > free -> "insufficient_disk"
        bytes > remaining -> "cache_limit"
        else -> "none"
    }

    /**
     * "calculating" and "invalid_zoom" never come from reason but still have messages here; any
     * unknown code gets a generic calculation-error message.
     */
    fun explanation(reason: String, provider: String): String = when (reason) {
        "provider_policy" -> "Скачивание недоступно: $provider — массовое скачивание с текущего публичного источника не разрешено. Нужен собственный или лицензированный offline-источник."
        "insufficient_disk" -> "Скачивание недоступно: недостаточно свободного места."
        "cache_limit" -> "Скачивание недоступно: превышен лимит офлайн-карт."
        "empty_estimate" -> "Скачивание недоступно: расчёт не вернул тайлы или размер."
        "calculating" -> "Расчёт…"
        "invalid_zoom" -> "Скачивание недоступно: начальный масштаб больше конечного."
        "none" -> "Готово к скачиванию."
        else -> "Скачивание недоступно: ошибка расчёта. Повторите выбор параметров."
    }
}
