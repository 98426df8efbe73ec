/*
 * Holds the identity values for the single bundled voice and checks an installed voice directory.
 * Every listed file must exist with the exact size and SHA-256, and SOURCE.json must exist.
 * Hashing reads each file in full, so verification costs a full read of the two model files,
 * together over 900 MB.
 */
package ru.drabevan.ai

import java.io.File
import java.security.MessageDigest

/** The single voice installed with the application. */
object BundledVoiceModel {
    const val ID = "qwen3-tts-0.6b-lumi-male-047"

    /**
     * The hash strings here repeat entries from files below. modelHashes joins the talker.gguf and
     * codec.gguf hashes. profileHash starts with the voice.spk hash, then the reference.wav hash.
     * Changing a bundled file means updating both places.
     */
    val clipIdentity: VoiceClipIdentity = VoiceClipIdentity(
        bundleId = "qwen:8296aba471a8a5dfb16099a39c366b47876f410f9f2c334d4b6940946c4c42a2:" +
            "cpu:x-vector:kv1024:max512:ru",
        modelHashes = "4b468ec7b1f62b90ef4ca316c0aa57deadfd54b2cf9651703ea753cedaf04226:" +
            "1883beeed99348fc35e23dd225e9082f93f6f8c109330a33d935baa8acdbfd94",
        profileHash = "2b09597bcdd143873013662f8552a5547218af3db41ca9bfeaf0a253cb39a87a:" +
            "b752e2bea448748b2b4a1b5fa4e1022e0cbd605eeb407f322b06b34cb15a64fc:x-vector",
        dropLogicalBytes = 471L,
        overlapKey = "qwen-russian-nfc-047",
    )

    /** File name, expected size in bytes and SHA-256 of every bundled file. */
    private val files: List<Triple<String, Long, String>> = listOf(
        Triple("talker.gguf", 628_905_056L, "4b468ec7b1f62b90ef4ca316c0aa57deadfd54b2cf9651703ea753cedaf04226"),
        Triple("codec.gguf", 291_150_624L, "1883beeed99348fc35e23dd225e9082f93f6f8c109330a33d935baa8acdbfd94"),
        Triple("voice.spk", 4_096L, "2b09597bcdd143873013662f8552a5547218af3db41ca9bfeaf0a253cb39a87a"),
        Triple("voice.codes.i32", 7_296L, "ed7da3347f48aa0f283fa2bdcb85aca818d89c85aec57795409714ae8e9a6416"),
        Triple("reference.txt", 228L, "3bd57bbf53b5a4cf7d575290e15ba11ceb63331adc2539f283afc1f2aebb80c2"),
        Triple("reference.wav", 437_804L, "b752e2bea448748b2b4a1b5fa4e1022e0cbd605eeb407f322b06b34cb15a64fc"),
        Triple("LICENSE", 11_343L, "a44a6081c73ad75f0255bb2bb5cab74ef1829565a895a24e53a4f11290ab7655"),
        Triple("voice-mode.txt", 9L, "356e3d2b8ca6541193198b3f2f4157ca135093562940a123f338b2a8e134acac"),
    )

    /**
     * Size is compared before hashing, so a wrong-length file is never read. Unlike the speech
     * model, LICENSE is size- and hash-checked here, and SOURCE.json is checked only for
     * existence.
     */
    fun verify(directory: File): Boolean =
        files.all { (name, bytes, sha256) ->
            File(directory, name).let { it.isFile && it.length() == bytes && digest(it) == sha256 }
        } && File(directory, "SOURCE.json").isFile

    /**
     * Streams the file through SHA-256 in 64 KiB blocks.
     */
    private fun digest(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Produces lower-case hex, two digits per byte, in the same format as the expected hashes
        // in files.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
