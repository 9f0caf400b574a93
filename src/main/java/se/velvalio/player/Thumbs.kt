/*
 * Loads cover art over HTTP into Bitmaps. load runs fetch on a two-thread pool and posts the
 * result to the main thread, while get runs fetch on the caller's thread. Both check the shared
 * LRU first and skip any URL that failed within the last RETRY_MS. Both then record the outcome in
 * either cache or failed.
 */
package se.velvalio.player

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.LruCache
import android.webkit.CookieManager

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Cover-art fetcher for native cards. Keeps a small in-memory LRU and only
 * ever asks for a fixed, modest decode size - cards stay cheap no matter how
 * large the source artwork is.
 */
object Thumbs {
  private const val MAX_PX = 256         // decode target
  /**
   * 3 shl 20 is 3 × 1,048,576 = 3,145,728 bytes; a larger body aborts the fetch and counts as a
   * failure.
   */
  private const val MAX_BYTES = 3 shl 20 // 3 MB fetch cap per image
  private const val RETRY_MS = 10 * 60_000L

  /**
   * Holds at most 60 bitmaps, counted per entry rather than by byte size.
   */
  private val cache = LruCache<String, Bitmap>(60) // url -> bitmap
  /**
   * Touched from pool threads and from callers of get, so every read and write goes through
   * synchronized(failed).
   */
  private val failed = HashMap<String, Long>()     // url -> last failure time
  private val pool = Executors.newFixedThreadPool(2)
  private val main = Handler(Looper.getMainLooper())

  private fun recentlyFailed(url: String): Boolean =
    synchronized(failed) { failed[url]?.let { System.currentTimeMillis() - it < RETRY_MS } ?: false }

  private fun markFailed(url: String) = synchronized(failed) {
    failed[url] = System.currentTimeMillis()
  }

  /** Best effort: delivers the bitmap on the main thread, or nothing. */
  fun load(url: String, referer: String, done: (Bitmap) -> Unit) {
    if (!url.startsWith("http")) return
    // A cache hit calls done right away on the calling thread instead of posting it.
    cache.get(url)?.let { done(it); return }
    if (recentlyFailed(url)) return
    pool.execute {
      val bmp = try {
        fetch(url, referer)
      } catch (e: Exception) {
        Log.w("Thumbs", "$url: $e")
        null
      }
      if (bmp == null) markFailed(url) else {
        cache.put(url, bmp)
        main.post { done(bmp) }
      }
    }
  }

  /** Synchronous variant; fetches on the calling thread, so call it off the
   *  main thread. */
  fun get(url: String, referer: String): Bitmap? {
    cache.get(url)?.let { return it }
    if (recentlyFailed(url)) return null
    val bmp = try {
      fetch(url, referer)
    } catch (e: Exception) {
      Log.w("Thumbs", "$url: $e")
      null
    }
    if (bmp == null) markFailed(url) else cache.put(url, bmp)
    return bmp
  }

  private fun fetch(url: String, referer: String): Bitmap? {
    val conn = URL(url).openConnection() as HttpURLConnection
    try {
      conn.connectTimeout = 8_000
      conn.readTimeout = 8_000
      conn.instanceFollowRedirects = true
      conn.setRequestProperty("Referer", referer)
      conn.setRequestProperty("Accept", "image/*")
      // Sends the WebView's cookies for this URL, so artwork behind a site session loads the same
      // way the page did.
      CookieManager.getInstance().getCookie(url)?.let { conn.setRequestProperty("Cookie", it) }
      if (conn.responseCode !in 200..299) return null
      val bytes = conn.inputStream.use { ins ->
        val out = ByteArrayOutputStream()
        val buf = ByteArray(16 * 1024)
        var n: Int
        while (ins.read(buf).also { n = it } >= 0) {
          out.write(buf, 0, n)
          // This return exits fetch itself because use is inline; use still closes the stream, and
          // finally still disconnects.
          if (out.size() > MAX_BYTES) return null
        }
        out.toByteArray()
      }
      // Two-pass decode: bounds first, then a power-of-two sample size.
      val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
      // An undecodable body leaves the bounds at -1, so it is rejected here along with images 2 px
      // or smaller on a side.
      if (bounds.outWidth <= 2 || bounds.outHeight <= 2) return null
      var sample = 1
      // Doubles the sample while both sides would stay at least MAX_PX: for 1000×800, sample 2
      // gives 500×400, and 4 would make the width 250, so it stops at 2.
      while (bounds.outWidth / (sample * 2) >= MAX_PX && bounds.outHeight / (sample * 2) >= MAX_PX)
        sample *= 2
      val opts = BitmapFactory.Options().apply { inSampleSize = sample }
      return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
    } finally {
      conn.disconnect()
    }
  }
}
