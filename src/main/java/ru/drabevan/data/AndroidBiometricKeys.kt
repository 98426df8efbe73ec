/*
 * Creates an AES key under one alias in the Android Keystore and hands out AES/GCM ciphers that
 * use it. encryptionCipher generates the key and returns an encrypting cipher, and
 * decryptionCipher loads that stored key with a saved IV. The key needs user authentication for
 * every use and is invalidated when new biometrics are enrolled, so each cipher must be unlocked
 * by a biometric prompt before use.
 */
package ru.drabevan.data

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

internal class AndroidBiometricKeys(private val alias: String) : ParentBiometricKeys {
    /**
     * Each call opens the keystore again, and load(null) must run before the AndroidKeyStore can
     * be queried.
     */
    private fun store(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    override fun exists(): Boolean = store().containsAlias(alias)

    override fun delete() = store().deleteEntry(alias)

    override fun encryptionCipher(binding: ParentBiometricBinding): Cipher {
        val specification = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setKeySize(256)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(true)
            .apply {
                // From API 30, a timeout of 0 with strong biometrics requires a fresh
                // authentication for each operation; older versions get the same per-use rule from
                // a validity of -1.
                if (Build.VERSION.SDK_INT >= 30) {
                    setUserAuthenticationParameters(
                        0,
                        KeyProperties.AUTH_BIOMETRIC_STRONG
                    )
                } else {
                    @Suppress("DEPRECATION")
                    setUserAuthenticationValidityDurationSeconds(-1)
                }
            }
            .build()
        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore"
        )
        generator.init(specification)
        val key = generator.generateKey()
        // No IV is passed, so the cipher picks its own, and callers must keep cipher.iv for
        // decryption.
        return cipher(Cipher.ENCRYPT_MODE, key, binding, null)
    }

    override fun decryptionCipher(binding: ParentBiometricBinding, iv: ByteArray): Cipher {
        // Throws IllegalStateException when no key exists under the alias, such as after delete.
        val key = (store().getKey(alias, null) as? SecretKey)
            ?: error("Biometric key missing")
        return cipher(Cipher.DECRYPT_MODE, key, binding, iv)
    }

    private fun cipher(
        mode: Int,
        key: SecretKey,
        binding: ParentBiometricBinding,
        iv: ByteArray?
    ): Cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
        // The 128-bit tag length must match the one used to encrypt, or decryption fails.
        if (iv == null) init(mode, key) else init(mode, key, GCMParameterSpec(128, iv))
    }
}
