/*
 * Keeps pinned country codes, in pin order, in a snapshot list that Compose observes, and saves
 * them as a JSON array in SharedPreferences after every change. Codes missing from
 * RadioDirectory.countries are dropped when loading, toggling and restoring. shared() returns one
 * process-wide instance.
 */
package com.talvavel.breakmonster

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.json.JSONArray

class RadioCountryPinsStore private constructor(context: Context) {
  private val prefs: SharedPreferences = context.getSharedPreferences("brakemonster_radio_countries", Context.MODE_PRIVATE)
  val codes: SnapshotStateList<String> = mutableStateListOf<String>()

  init {
    // Missing or malformed stored JSON leads to an empty pin list instead of an exception.
    codes.addAll(runCatching { decode(JSONArray(prefs.getString(KEY, "[]"))) }.getOrElse { emptyList() })
  }

  private fun decode(array: JSONArray): List<String> {
    val known = RadioDirectory.countries.map { it.code }.toSet()
    // Drops unknown codes and later duplicates, keeping the first-seen order.
    return (0 until array.length()).map { array.optString(it) }
      .filter { it in known }
      .distinct()
  }

  fun contains(code: String) = code in codes

  fun toggle(code: String) {
    if (RadioDirectory.countries.none { it.code == code }) return
    // remove returns false when the code is absent, so the same call both unpins and pins; new
    // pins go to the end.
    if (!codes.remove(code)) codes.add(code)
    prefs.edit().putString(KEY, toJson().toString()).apply()
  }

  fun orderedCountries(): List<RadioDirectory.Country> {
    val byCode = RadioDirectory.countries.associateBy { it.code }
    // Pins [FR, DE] with countries [DE, ES, FR] give [FR, DE, ES].
    return codes.mapNotNull(byCode::get) + RadioDirectory.countries.filterNot { it.code in codes }
  }

  fun toJson(): JSONArray {
    return JSONArray(codes.toList())
  }

  fun restore(array: JSONArray) {
    // Replaces the pins wholesale instead of merging, then saves them.
    codes.clear()
    codes.addAll(decode(array))
    prefs.edit().putString(KEY, toJson().toString()).apply()
  }

  companion object {
    private const val KEY = "pins_v1"
    @Volatile private var instance: RadioCountryPinsStore? = null

    fun shared(context: Context): RadioCountryPinsStore =
      instance ?: synchronized(this) {
        // The singleton keeps only the application context, so it does not hold on to the caller's
        // Activity.
        instance ?: RadioCountryPinsStore(context.applicationContext).also { instance = it }
      }
  }
}
