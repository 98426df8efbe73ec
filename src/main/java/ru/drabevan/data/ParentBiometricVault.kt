/*
 * Keeps the PIN encrypted under a biometric-bound key and allows at most one in-flight operation,
 * held in pending. Each begin call builds an operation with a fresh cipher from keys and makes it
 * pending. The matching complete call must pass that same operation object and cipher instance,
 * then encrypts or decrypts using the binding's associated data. Any failure, stale operation or
 * binding mismatch calls disable, which erases the envelope and the key. All public methods
 * synchronize on the instance, so begin, complete and cancel cannot interleave.
 */
package ru.drabevan.data

import javax.crypto.Cipher

internal class ParentBiometricVault(
    private val storage: ParentBiometricStorage,
    private val keys: ParentBiometricKeys
) {

    private var pending: ParentBiometricOperation? = null

    @Synchronized
    fun isEnabled(binding: ParentBiometricBinding): Boolean {
        val envelope = storage.read() ?: return false
        // A stored envelope for another binding, or one whose key is gone, is erased on sight
        // rather than kept.
        if (envelope.binding != binding || !keys.exists()) {
            disable()
            return false
        }
        return true
    }

    @Synchronized
    fun beginEnrollment(binding: ParentBiometricBinding, pin: String): ParentBiometricOperation {
        // An invalid PIN throws before disable runs, so an existing enrollment survives a rejected
        // PIN.
        ParentPinPolicy.requireValid(pin)
        disable()
        return ParentBiometricOperation(
            kind = ParentBiometricKind.ENROLL,
            cipher = keys.encryptionCipher(binding),
            binding = binding,
            payload = pin.toByteArray(Charsets.UTF_8)
        ).also { pending = it }
    }

    @Synchronized
    fun completeEnrollment(
        operation: ParentBiometricOperation,
        cipher: Cipher,
        binding: ParentBiometricBinding
    ) {
        requireOperation(operation, cipher, binding, ParentBiometricKind.ENROLL)
        try {
            // The associated data must be supplied before doFinal; beginning an unlock requires a
            // matching binding, and completing one supplies associated data from a binding that
            // must equal the operation's.
            cipher.updateAAD(binding.associatedData())
            storage.write(
                ParentBiometricEnvelope(
                    binding = operation.binding,
                    iv = cipher.iv.copyOf(),
                    ciphertext = cipher.doFinal(operation.payload)
                )
            )
        } catch (failure: Exception) {
            disable()
            throw failure
        } finally {
            // Runs on success and failure alike, so the plaintext PIN bytes never outlive the
            // call.
            pending = null
            operation.wipe()
        }
    }

    @Synchronized
    fun beginUnlock(binding: ParentBiometricBinding): ParentBiometricOperation {
        check(isEnabled(binding)) { "Войдите по PIN и включите биометрию заново" }
        // Only wipes the old operation and leaves storage alone, unlike cancel on an enrollment.
        pending?.wipe()
        val envelope = storage.read() ?: error("Required value was null.")
        return ParentBiometricOperation(
            kind = ParentBiometricKind.UNLOCK,
            cipher = keys.decryptionCipher(binding, envelope.iv),
            binding = binding,
            payload = envelope.ciphertext.copyOf()
        ).also { pending = it }
    }

    @Synchronized
    fun completeUnlock(
        operation: ParentBiometricOperation,
        cipher: Cipher,
        binding: ParentBiometricBinding
    ): CharArray {
        requireOperation(operation, cipher, binding, ParentBiometricKind.UNLOCK)
        var decrypted: ByteArray? = null
        return try {
            cipher.updateAAD(binding.associatedData())
            decrypted = cipher.doFinal(operation.payload)
            // PIN digits are one byte each in UTF-8, so the byte count equals the PIN length, 4 to
            // 12.
            check(decrypted.size in ParentPinPolicy.MIN_LENGTH..ParentPinPolicy.MAX_LENGTH) {
                "Войдите по PIN и включите биометрию заново"
            }
            check(decrypted.all { it in '0'.code.toByte()..'9'.code.toByte() }) {
                "Войдите по PIN и включите биометрию заново"
            }
            // Bytes are plain ASCII, so each converts directly: bytes 49, 50, 51, 52 become
            // "1234".
            CharArray(decrypted.size) { index -> decrypted[index].toInt().toChar() }
        } catch (failure: Exception) {
            disable()
            throw failure
        } finally {
            decrypted?.fill(0)
            pending = null
            operation.wipe()
        }
    }

    private fun requireOperation(
        operation: ParentBiometricOperation,
        cipher: Cipher,
        binding: ParentBiometricBinding,
        expectedKind: ParentBiometricKind
    ) {
        // Identity checks reject an operation that a later begin has replaced, or a cipher other
        // than the one this operation created.
        if (pending !== operation || operation.kind != expectedKind || operation.cipher !== cipher) {
            cancel(operation)
            operation.wipe()
            error("Биометрическое подтверждение устарело. Войдите по PIN.")
        }
        // A binding that changed between begin and complete erases the whole enrollment, not just
        // this operation.
        if (operation.binding != binding) {
            operation.wipe()
            disable()
            error("Семья или PIN изменились. Войдите по PIN.")
        }
    }

    @Synchronized
    fun cancel(operation: ParentBiometricOperation) {
        // A stale operation is ignored so it cannot clear a newer pending one.
        if (pending !== operation) return
        pending = null
        operation.wipe()
        // Cancelling an unlock keeps the enrollment; cancelling an enrollment also removes its
        // key.
        if (operation.kind == ParentBiometricKind.ENROLL) {
            storage.clear()
            keys.delete()
        }
    }

    @Synchronized
    fun disable() {
        pending?.wipe()
        pending = null
        storage.clear()
        keys.delete()
    }
}
