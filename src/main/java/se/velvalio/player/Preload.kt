package se.velvalio.player

import android.content.Context
import android.content.pm.PackageManager

import androidx.media3.common.C
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.upstream.DefaultAllocator
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

/**
 * How far to buffer ahead of playback, stored as whole minutes in the shared "prefs" file
 * (`preload_min`). Default is 2 minutes on a TV (leanback), 5 elsewhere.
 */
object Preload {
    private val CHOICES = intArrayOf(1, 2, 5, 10)
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE)

    const val STREAM_MS = 120_000

    private fun defaultMinutes(ctx: Context): Int =
        if (ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) 2 else 5

    fun minutes(ctx: Context): Int =
        prefs(ctx).getInt("preload_min", defaultMinutes(ctx)).let { if (it in CHOICES) it else defaultMinutes(ctx) }

    /** Advances to the next size (wrapping) and returns it. */
    fun next(ctx: Context): Int {
        // The stored value is always in CHOICES, so the index is never -1. For example, 2 gives 5
        // and 10 wraps to 1.
        val n = CHOICES[(CHOICES.indexOf(minutes(ctx)) + 1) % CHOICES.size]
        prefs(ctx).edit().putInt("preload_min", n).apply()
        return n
    }

    /** Byte cap for buffering: half the heap, clamped to 64–400 MB. */
    private fun capBytes(): Int =
        (Runtime.getRuntime().maxMemory() / 2).coerceIn(64L * 1024 * 1024, 400L * 1024 * 1024).toInt()

    /**
     * Load control whose buffer may grow up to the largest preload choice, but which stops loading
     * once [limitMs] of media is buffered ahead. [limitMs] is mutable so it can be changed while
     * the player runs.
     */
    class Control : DefaultLoadControl(
        DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE),
        30_000,
        CHOICES.last() * 60_000, // max must cover the largest preload choice
        DEFAULT_BUFFER_FOR_PLAYBACK_MS,
        DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS,
        capBytes(),
        false, // don't prioritize time over size thresholds
        0, // no back buffer
        false, // don't retain back buffer from keyframe
    ) {
        @Volatile var limitMs = STREAM_MS
        override fun shouldContinueLoading(parameters: LoadControl.Parameters): Boolean {
            // Milliseconds become microseconds in Long arithmetic, so 120,000 ms is 120,000,000
            // µs. This check runs before the default thresholds and can stop loading well below
            // the 10-minute max.
            if (parameters.bufferedDurationUs >= limitMs * 1000L) return false
            return super.shouldContinueLoading(parameters)
        }
    }

    /**
     * Load error policy: for video, retries without limit, but gives up on an HTTP 4xx response
     * or on an HTTP error after more than 5 attempts. Otherwise the default policy applies.
     */
    class Patience : DefaultLoadErrorHandlingPolicy() {
        // Mutable so a player can switch it without replacing the policy instance.
        @Volatile var video = false

        /**
         * Video loads are never given up on by retry count alone.
         */
        override fun getMinimumLoadableRetryCount(dataType: Int) =
            if (video) Int.MAX_VALUE
            else super.getMinimumLoadableRetryCount(dataType)

        override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
            if (video) {
                // HTTP errors: a 4xx or too many failed tries won't be fixed by retrying.
                (loadErrorInfo.exception as? HttpDataSource.InvalidResponseCodeException)?.responseCode?.let { code ->
                    if (code in 400..499 || loadErrorInfo.errorCount > 5)
                        // TIME_UNSET means no further retry, so the error is reported.
                        return C.TIME_UNSET // dead: give up fast
                }
            }
            return super.getRetryDelayMsFor(loadErrorInfo)
        }
    }
}
