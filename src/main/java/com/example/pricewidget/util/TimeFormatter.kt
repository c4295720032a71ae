/*
 * Formats a timestamp string as Turkish-locale Istanbul time, trying offset, instant and zoneless
 * parsing in turn.
 */
package com.example.pricewidget.util

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object TimeFormatter {
    private val turkeyZone = ZoneId.of("Europe/Istanbul")
    private val output = DateTimeFormatter.ofPattern("dd.MM.yyyy EEE HH:mm", Locale("tr", "TR"))

    fun turkeyTime(raw: String?): String? {
        // Null, empty or whitespace-only input yields null rather than text.
        if (raw.isNullOrBlank()) return null
        return try {
            // An offset value is converted to Istanbul time, so 12:00 at +00:00 shows as 15:00.
            OffsetDateTime.parse(raw).atZoneSameInstant(turkeyZone).format(output)
        } catch (e: Exception) {
            try {
                Instant.parse(raw).atZone(turkeyZone).format(output)
            } catch (e: Exception) {
                try {
                    // A zoneless value is taken as Istanbul local time, so its clock reading is
                    // kept unchanged.
                    LocalDateTime.parse(raw).atZone(turkeyZone).format(output)
                } catch (e: Exception) {
                    // Unparseable input: show the date-time prefix as-is
                    raw.take(16).replace("T", " ")
                }
            }
        }
    }
}
