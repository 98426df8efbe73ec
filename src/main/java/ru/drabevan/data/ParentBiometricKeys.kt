/*
 * Abstracts one biometric-protected key: checking whether it exists, building ciphers for a given
 * binding, and deleting it. Encryption needs only the binding. Decryption also takes the IV kept
 * with the ciphertext, as in ParentBiometricEnvelope.
 */
package ru.drabevan.data

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.Cipher
import javax.crypto.NoSuchPaddingException

interface ParentBiometricKeys {
    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    fun exists(): Boolean

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        NoSuchPaddingException::class,
    )
    fun encryptionCipher(binding: ParentBiometricBinding): Cipher

    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
        NoSuchPaddingException::class,
    )
    /**
     * The IV must be the one saved with the ciphertext being decrypted.
     */
    fun decryptionCipher(binding: ParentBiometricBinding, iv: ByteArray): Cipher

    /**
     * Declares no checked exceptions, unlike the other three members.
     */
    fun delete()
}
