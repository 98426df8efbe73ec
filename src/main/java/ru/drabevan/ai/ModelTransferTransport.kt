package ru.drabevan.ai

import java.io.Closeable
import java.io.InputStream

/** Opens a model catalog or file from a byte offset. Every HTTP status is returned for the caller to check; a failed connection throws IOException. */
interface ModelTransferTransport {
    fun open(url: String, offset: Long): ModelTransferResponse
}

/** One reply: status, body, the Content-Range header and the Content-Length (null when unknown). Closing it ends the connection. */
class ModelTransferResponse(
    val code: Int,
    val body: InputStream,
    val contentRange: String?,
    val contentLength: Long?,
    private val release: () -> Unit,
) : Closeable {
    override fun close() = release()
}
