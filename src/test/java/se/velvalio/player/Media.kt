package se.velvalio.player

import android.media.MediaCodecInfo
import android.media.MediaFormat
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * The TV's decoders, which Robolectric has none of: pass-through decoders (input bytes out as
 * PCM) for AAC audio and H.264 video, registered with Robolectric's codec stand-ins.
 */
object Codecs {
    fun install() {
        for ((mime, name) in listOf(MediaFormat.MIMETYPE_AUDIO_AAC to "aac", MediaFormat.MIMETYPE_VIDEO_AVC to "avc")) {
            ShadowMediaCodec.addDecoder("stub.$name.decoder", ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { input, output ->
                val n = minOf(input.remaining(), output.remaining())
                // Through the buffers' own get and put, so a direct buffer works as well.
                output.put(ByteArray(n).also { input.get(it) })
            })
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("stub.$name.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) })
                    .setProfileLevels(arrayOf())
                    .apply { if (name == "avc") setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)) }
                    .build()).build())
        }
    }
}

/** Test media made here: a WAV clip (PCM), and ADTS AAC (frames with empty payloads) as the
 *  segments of a live HLS playlist. */
object TestMedia {
    fun wav(seconds: Int = 30, rate: Int = 4000): ByteArray {
        val data = ByteArray(seconds * rate * 2)
        return ByteBuffer.allocate(44 + data.size).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + data.size); put("WAVEfmt ".toByteArray())
            putInt(16); putShort(1); putShort(1); putInt(rate); putInt(rate * 2); putShort(2); putShort(16)
            put("data".toByteArray()); putInt(data.size); put(data)
        }.array()
    }

    /** A live media playlist (no end) of [segments] four-second segments seg0.aac, seg1.aac, ... */
    fun livePlaylist(segments: Int): ByteArray =
        ("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n" +
            (0 until segments).joinToString("") { "#EXTINF:4.0,\nseg$it.aac\n" }).toByteArray()

    fun adts(frames: Int = 172): ByteArray {
        val out = ByteArrayOutputStream()
        val length = 7 + 64
        repeat(frames) {
            out.write(byteArrayOf(0xFF.toByte(), 0xF1.toByte(), 0x50, (0x80 or (length shr 11)).toByte(),
                ((length shr 3) and 0xFF).toByte(), (((length and 7) shl 5) or 0x1F).toByte(), 0xFC.toByte()))
            out.write(ByteArray(64))
        }
        return out.toByteArray()
    }
}

/** A media server on loopback: serves [files] by path (any other path: [missing]) and keeps each request's headers. */
class MediaServer(private val files: Map<String, ByteArray>, var missing: Int = 404) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val requests = CopyOnWriteArrayList<Pair<String, Map<String, String>>>()
    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"
    init {
        server.createContext("/") { ex ->
            requests += ex.requestURI.path to ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
            val body = files[ex.requestURI.path]
            if (body == null) ex.sendResponseHeaders(missing, -1)
            else {
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.write(body)
            }
            ex.close()
        }
        server.start()
    }
    override fun close() = server.stop(0)
}
