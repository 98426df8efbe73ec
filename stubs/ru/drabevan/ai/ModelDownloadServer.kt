/*
 * Stand-in for the model hosts the code names (models.example, downloads.example), which cannot be
 * reached: an HTTP server on 127.0.0.1 serving the text-model catalog at /v1/local-models and the
 * small GGUF-headed model file it lists at /models/<fileName>, whole (200) or from
 * `Range: bytes=K-` (206 with Content-Range). Runs and tests point the app at it with the system
 * property lumi.models.origin = [origin] (read by ModelTransferHttp). [bytesPerSecond] slows the
 * file down, as a slow network would. Alone: `main [port]` prints the origin and serves.
 */
package ru.drabevan.ai

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json

class ModelDownloadServer(port: Int = 0) : AutoCloseable {
    /** 0 serves at full speed. */
    @Volatile var bytesPerSecond = 0L
    /** Each request as "<path> <Range header or ->", in arrival order. */
    val requests = CopyOnWriteArrayList<String>()

    /** "GGUF", version 3, then 262,136 bytes of a fixed pattern: the file bundled text-model-catalog.json describes. */
    val model = ByteArray(262_144) { i -> (i * 131 + i / 256).toByte() }.also {
        "GGUF".toByteArray().copyInto(it)
        byteArrayOf(3, 0, 0, 0).copyInto(it, 4)
    }
    val spec = TextModelSpec(
        id = "lumi-stand-in-v1",
        title = "Учебная модель-заглушка",
        parameterLabel = "заглушка · 256 КБ",
        quantization = "Q8_0",
        fileName = "lumi-stand-in-v1.gguf",
        url = "https://downloads.example/models/lumi-stand-in-v1.gguf",
        bytes = model.size.toLong(),
        sha256 = MessageDigest.getInstance("SHA-256").digest(model).joinToString("") { "%02x".format(it) },
        ramRecommendedBytes = 268_435_456L,
        summary = "Маленький файл GGUF для проверки загрузки; текст пишет заглушка движка.",
    )
    private val catalog = Json.encodeToString(TextModelCatalog.serializer(), TextModelCatalog(1, "lumi-local-models-2", listOf(spec))).toByteArray()
    private val executor = Executors.newCachedThreadPool()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/") { exchange -> try { answer(exchange) } finally { exchange.close() } }
        executor = this@ModelDownloadServer.executor
        start()
    }
    val origin: String get() = "http://127.0.0.1:${server.address.port}"

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        val range = exchange.requestHeaders.getFirst("Range")
        requests += "$path ${range ?: "-"}"
        when (path) {
            "/v1/local-models" -> send(exchange, 200, catalog, 0)
            "/models/${spec.fileName}" -> {
                val start = range?.let { Regex("bytes=(\\d+)-").matchEntire(it)?.groupValues?.get(1)?.toLong() } ?: 0L
                if (start >= model.size) return send(exchange, 416, ByteArray(0), 0)
                if (range != null) exchange.responseHeaders.add("Content-Range", "bytes $start-${model.size - 1}/${model.size}")
                send(exchange, if (range != null) 206 else 200, model, start.toInt())
            }
            else -> send(exchange, 404, ByteArray(0), 0)
        }
    }

    private fun send(exchange: HttpExchange, code: Int, body: ByteArray, from: Int) {
        exchange.sendResponseHeaders(code, if (body.size > from) (body.size - from).toLong() else -1)
        try {
            exchange.responseBody.use { out ->
                for (offset in from until body.size step 8_192) {
                    val rate = bytesPerSecond
                    if (rate > 0) Thread.sleep(8_192_000 / rate)
                    out.write(body, offset, minOf(8_192, body.size - offset))
                    out.flush()
                }
            }
        } catch (_: IOException) {
            // The client went away (a paused download).
        }
    }

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }
}

fun main(args: Array<String>) {
    println(ModelDownloadServer(args.firstOrNull()?.toInt() ?: 0).origin)
}
