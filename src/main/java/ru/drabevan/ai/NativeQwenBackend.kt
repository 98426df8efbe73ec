package ru.drabevan.ai

/** Binds QwenVoiceGenerator to the native Qwen3-TTS layer ([NativeQwenTts]); paths and text pass as UTF-8 bytes. */
internal object NativeQwenBackend : QwenBackend {
    override fun create(directory: ByteArray): Long = NativeQwenTts.create(directory)
    override fun synthesize(handle: Long, text: ByteArray, callback: QwenAudioCallback) = NativeQwenTts.synthesize(handle, text, callback)
    override fun cancel(handle: Long) = NativeQwenTts.cancel(handle)
    override fun close(handle: Long) = NativeQwenTts.close(handle)
}
