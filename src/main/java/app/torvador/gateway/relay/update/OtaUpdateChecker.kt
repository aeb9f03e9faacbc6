/*
 * Checks whether a newer build of this app is published by fetching a JSON manifest from the
 * server and comparing its versionCode with the installed one. check reads the installed code,
 * then calls fetchManifest and validates the three fields. Any exception, non-2xx reply or
 * incomplete manifest gives Unknown. The blocking HTTP work runs inside Dispatchers.IO.
 */
package app.torvador.gateway.relay.update

import android.content.Context
import app.torvador.gateway.core.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Проверка обновления приложения по JSON-манифесту, который раздаёт сервер на
 * `GET /v1/version` (поля `version`, `versionCode`, `url`). Работает на Dispatchers.IO.
 * Обновление есть, когда опубликованный `versionCode` СТРОГО БОЛЬШЕ установленного,
 * иначе — UpToDate.
 */
object OtaUpdateChecker {
  private const val TAG = "OtaUpdateChecker"

  sealed interface Result {
    object UpToDate : Result
    data class Available(val version: String, val url: String) : Result
    /** Нет сети / сервер не дал манифест / поля отсутствуют — состояние определить нельзя. */
    object Unknown : Result
  }

  suspend fun check(context: Context, serverUrl: String): Result =
    withContext(Dispatchers.IO) {
      val installedCode =
        try {
          context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
        } catch (t: Throwable) {
          Logger.w(TAG, "не удалось узнать свою версию: ${t.message}")
          return@withContext Result.Unknown
        }
      val manifest =
        try {
          fetchManifest(serverUrl)
        } catch (t: Throwable) {
          Logger.w(TAG, "манифест обновления не получен: ${t.message}")
          return@withContext Result.Unknown
        } ?: return@withContext Result.Unknown
      // A missing versionCode becomes -1, so the `<= 0` check below sends it to Unknown rather
      // than comparing it.
      val latestCode = manifest.optLong("versionCode", -1L)
      val latestVersion = manifest.optString("version").orEmpty()
      val url = manifest.optString("url").orEmpty()
      if (latestCode <= 0 || latestVersion.isBlank() || url.isBlank()) {
        Logger.w(TAG, "манифест обновления неполный")
        return@withContext Result.Unknown
      }
      // Strict comparison: installed 42 and published 42 gives UpToDate, while published 43 gives
      // Available.
      if (latestCode > installedCode) {
        Logger.i(TAG, "доступна версия $latestVersion (код $latestCode), установлена $installedCode")
        Result.Available(latestVersion, url)
      } else {
        Logger.i(TAG, "установлена последняя версия (код $installedCode)")
        Result.UpToDate
      }
    }

  /** Тянет `<serverUrl>/v1/version`. Бросает исключение при сетевой ошибке; при не-2xx ответе — null. */
  @Throws(IOException::class, JSONException::class)
  internal fun fetchManifest(serverUrl: String): JSONObject? {
    val base = serverUrl.trimEnd('/')
    val connection = URL("$base/v1/version").openConnection() as HttpURLConnection
    connection.requestMethod = "GET"
    connection.connectTimeout = 8000
    connection.readTimeout = 8000
    return try {
      if (connection.responseCode !in 200..299) {
        Logger.w(TAG, "манифест обновления: HTTP ${connection.responseCode}")
        null
      } else {
        val body = connection.inputStream.bufferedReader().use { it.readText() }
        JSONObject(body)
      }
    } finally {
      // Runs on both branches and when reading or parsing throws. Those exceptions still reach
      // check, which maps them to Unknown.
      connection.disconnect()
    }
  }
}
