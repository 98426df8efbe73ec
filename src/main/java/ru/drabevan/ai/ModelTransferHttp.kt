package ru.drabevan.ai

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI

/**
 * HTTP transport for model catalogs and files; asks for `bytes=<offset>-` when resuming. The
 * system property [ORIGIN] (e.g. `http://127.0.0.1:8181`) replaces the origins the code names,
 * https://models.example and https://downloads.example; without it URLs are used as they are.
 */
class ModelTransferHttp : ModelTransferTransport {
    override fun open(url: String, offset: Long): ModelTransferResponse {
        val connection = URI(local(url)).toURL().openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 45_000
        // Byte-exact bodies, so Content-Length and Content-Range describe the bytes read.
        connection.setRequestProperty("Accept-Encoding", "identity")
        if (offset > 0) connection.setRequestProperty("Range", "bytes=$offset-")
        try {
            val code = connection.responseCode
            val body: InputStream = (if (code >= 400) connection.errorStream else connection.inputStream) ?: InputStream.nullInputStream()
            return ModelTransferResponse(
                code,
                body,
                connection.getHeaderField("Content-Range"),
                connection.contentLengthLong.takeIf { it >= 0 },
                connection::disconnect,
            )
        } catch (error: IOException) {
            connection.disconnect()
            throw error
        }
    }

    companion object {
        const val ORIGIN = "lumi.models.origin"
        private val origins = listOf("https://models.example/", "https://downloads.example/")

        private fun local(url: String): String {
            val origin = System.getProperty(ORIGIN)?.trimEnd('/') ?: return url
            val named = origins.firstOrNull(url::startsWith) ?: return url
            return origin + "/" + url.removePrefix(named)
        }
    }
}
