/*
 * Turns typed address-bar text into a Result. parse tries a web scheme first, then any other
 * scheme followed by "//", then the host pattern. Anything left becomes either a search or an
 * https guess. normalize and httpFallback build on its output.
 */
package se.velvalio.player

import android.net.Uri

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Address-bar input: "https://..." and "http://..." pass through, other
 * schemes with "//" pass through unchanged, host-like input gets https
 * prepended. Anything else becomes a search query when asked for, or is
 * otherwise treated as a host and gets https prepended.
 */
object UrlInput {
  data class Result(val url: String, val autoHttps: Boolean)

  private val SCHEME = Regex("""^([a-zA-Z][a-zA-Z0-9+.-]*):/*""")

  /** `autoHttps` reports whether the returned web URL carries a scheme
   *  prepended from user input (as opposed to the one already typed) - the
   *  caller may offer one-tap http on failure. */
  fun parse(raw: String, searchIfNotUrl: Boolean = false): Result? {
    var s = raw.trim()
    if (s.isEmpty()) return null
    // "https:/foo" (typos, shell-style) is an https URL, not host+path.
    WEB_SCHEME.find(s)?.let {
      s = it.groupValues[2]
      return if (WEB_SCHEME.containsMatchIn(s))
        parse(s) // doubled scheme ("http://http://host"): keep stripping
      else
        Result("${it.groupValues[1].lowercase()}://$s", autoHttps = false)
    }
    // A non-http scheme followed by "//" is kept as typed.
    SCHEME.find(s)?.let { if (s.startsWith(it.value) && it.value.contains("//")) return Result(s, false) }
    if (HOST_LIKE.matches(s)) return Result("https://$s", autoHttps = true)
    return if (searchIfNotUrl)
      Result("https://www.google.com/search?q=${Uri.encode(s)}", autoHttps = false)
    else
      Result("https://$s", autoHttps = true)
  }

  /** Convenience wrapper for callers that only need the URL: falls back to
   *  the trimmed input when nothing was parsed. */
  fun normalize(raw: String): String = parse(raw)?.url ?: raw.trim()

  /** The plaintext twin of an https URL, for one-tap retry when the first
   *  attempt failed to connect. */
  fun httpFallback(url: String): String? =
    if (url.startsWith("https://", ignoreCase = true)) "http://" + url.substring(8) else null

  /** The whole input is a host (localhost, an IPv4 address or a dotted name
   *  without spaces), with an optional port and path. */
  private val HOST_LIKE = Regex(
    """^(localhost|\d{1,3}(\.\d{1,3}){3}|[^\s/]+\.[^\s/]{2,})(:\d+)?([/?#].*)?$""",
    RegexOption.IGNORE_CASE)
  private val WEB_SCHEME = Regex("""^(https?):/*(.*)$""", RegexOption.IGNORE_CASE)
}
