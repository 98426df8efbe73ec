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
        engine = "qwen:8296aba471a8a5dfb16099a39c366b47876f410f9f2c334d4b6940946c4c42a2:" +
            "cpu:x-vector:kv1024:max512:ru",
        model = "3d0e48e1353d1ce98707318e5adaa1f0fc9572cb47f513ddd3b110d52d841f70:" +
            "c96dec0d9a22b0d24f62d775d877b37a85a0c567426c01191405cf0a9a76a291",
        reference = "9a30b66c3d1f1249e2064323fb0f89fc17fc035e7a4b14eafbb9f84428829bf0:" +
            "3c4f2202e542a12033579ecaaba0c3cf80e4336a2205857e642bc78c3debebf3:x-vector",
        seed = 471L,
        normalizer = "qwen-russian-nfc-047",
    )

    /** File name, expected size in bytes and SHA-256 of every bundled file. */
    // They describe the placeholder files in assets/voice.zip: the real voice files cannot be had
    // here (README, Stand-ins).
    private val files: List<Triple<String, Long, String>> = listOf(
        Triple("talker.gguf", 140L, "3d0e48e1353d1ce98707318e5adaa1f0fc9572cb47f513ddd3b110d52d841f70"),
        Triple("codec.gguf", 139L, "c96dec0d9a22b0d24f62d775d877b37a85a0c567426c01191405cf0a9a76a291"),
        Triple("voice.spk", 138L, "9a30b66c3d1f1249e2064323fb0f89fc17fc035e7a4b14eafbb9f84428829bf0"),
        Triple("voice.codes.i32", 144L, "1875c464bdc26b8bc638de7370237d75c4dd0ac664f7a90f7328460c9824b50c"),
        Triple("reference.txt", 142L, "6423e09d2a32ea214b5be85a68d356a214e720f9c601e9f858c8a69e98ae37a8"),
        Triple("reference.wav", 142L, "3c4f2202e542a12033579ecaaba0c3cf80e4336a2205857e642bc78c3debebf3"),
        Triple("LICENSE", 136L, "4e6d2da13a38c3829aa5e79952aaeb70aef7b5f5d7672210ac7a4dc9e8ee86b8"),
        Triple("voice-mode.txt", 143L, "951ca1ec8098049ff24a1a188881bcaa162fe2a80caf1f38c2a830ef0b7184b9"),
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
