/*
 * Ties a biometric credential to a family through a credential version, which is the hex SHA-256
 * of the family id, credential epoch and PIN verifier. The constructor validates both fields, and
 * create derives the version before building one.
 */
package ru.drabevan.data

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class ParentBiometricBinding(
    val familyId: String,
    val credentialVersion: String,
) {
    init {
        require(familyId.isNotBlank() && familyId.length <= 200)
        // Requires exactly 64 lowercase hex characters, which is the form create produces from a
        // 32-byte digest.
        require(credentialVersion.matches(Regex("[a-f0-9]{64}")))
    }

    /**
     * The NUL separator keeps the two fields apart in the associated-data bytes.
     */
    internal fun associatedData(): ByteArray = "$familyId\u0000$credentialVersion".encodeToByteArray()

    override fun equals(other: Any?): Boolean = other is ParentBiometricBinding &&
        familyId == other.familyId &&
        credentialVersion == other.credentialVersion

    override fun hashCode(): Int = 31 * familyId.hashCode() + credentialVersion.hashCode()

    /**
     * Keeps the family id and version out of string output.
     */
    override fun toString(): String = "ParentBiometricBinding"

    companion object {
        @Throws(NoSuchAlgorithmException::class)
        fun create(
            familyId: String,
            pinVerifier: String,
            credentialEpoch: String,
        ): ParentBiometricBinding {
            require(pinVerifier.isNotBlank() && credentialEpoch.isNotBlank())
            // NUL separators keep field boundaries apart, so "ab"+"c" and "a"+"bc" hash
            // differently.
            val bytes = "$familyId\u0000$credentialEpoch\u0000$pinVerifier".encodeToByteArray()
            // Hex-encoded SHA-256 of the input; the plain input is wiped afterwards
            val version = try {
                MessageDigest.getInstance("SHA-256").digest(bytes)
                    .joinToString("") { "%02x".format(it) }
            } finally {
                bytes.fill(0)
            }
            return ParentBiometricBinding(familyId = familyId, credentialVersion = version)
        }
    }
}
