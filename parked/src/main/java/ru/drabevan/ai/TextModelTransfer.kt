package ru.drabevan.ai

import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import kotlin.text.Charsets

/**
 * Returns true when the file starts with the "GGUF" magic followed by a
 * little-endian 32-bit version of 2 or 3; any read failure yields false.
 */
internal fun hasGgufHeader(file: File): Boolean = runCatching {
    FileInputStream(file).use { input ->
        val header = ByteArray(8)
        DataInputStream(input).readFully(header)
        val magic = header.copyOfRange(0, 4).toString(Charsets.US_ASCII)
        // Byte 4 in 2..3 plus zero bytes 5–7 makes the little-endian version exactly 2 or 3.
        magic == "GGUF" && header[4] in 2..3 && header.drop(5).all { it.toInt() == 0 }
    }
}.getOrDefault(false)
