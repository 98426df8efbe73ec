/*
 * Keeps one family's stored credentials in a JSON file and holds the parent session only in
 * memory. Every change goes through save, which writes the file first and updates record only
 * after the write succeeds. The parent session reaches disk only inside parentVault, sealed by
 * seal with the key from sealParent or unlockParent. lock, clear and revokeOfflineIdentity drop
 * that session and key again. Calls that change state are synchronized, so a seal always sees a
 * matching session and key.
 */
package ru.drabevan.data

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json

/**
 * The stored CredentialRecord of one database name (file in noBackupFilesDir) plus the parent
 * session, which lives in memory only while unlocked and is stored sealed under a key derived from
 * the parent PIN (PBKDF2 + AES-GCM, record.parentVault as "salt:iv:ciphertext").
 */
class CloudCredentialStore(internal val context: Context, name: String = "lumi.db") {
    /**
     * The AtomicFile lets a failed write be rolled back without damaging the last good file.
     */
    private val file = AtomicFile(File(context.noBackupFilesDir, "cloud-credentials-$name.json"))
    private val json = Json { ignoreUnknownKeys = true }
    internal val parentBiometrics = ParentBiometricStore(context, name)

    /**
     * Read once at construction; a missing file or unreadable JSON yields an empty
     * CredentialRecord instead of an error.
     */
    @Volatile var record: CredentialRecord = runCatching {
        json.decodeFromString(CredentialRecord.serializer(), file.readFully().decodeToString())
    }.getOrDefault(CredentialRecord())
        private set

    /**
     * parent and pinKey are set and cleared together by the synchronized methods; pinKey is the
     * salt with the AES key derived from it.
     */
    @Volatile private var parent: CloudSession? = null
    private var pinKey: Pair<ByteArray, SecretKey>? = null

    /**
     * record changes only after finishWrite succeeds; on any exception the write is rolled back
     * and rethrown, and record keeps its old value.
     */
    @Synchronized fun save(value: CredentialRecord) {
        val output = file.startWrite()
        try {
            output.write(json.encodeToString(CredentialRecord.serializer(), value).toByteArray())
            file.finishWrite(output)
        } catch (error: Exception) {
            file.failWrite(output)
            throw error
        }
        record = value
    }

    /**
     * "parent" yields a session only while unlocked, while "child" comes from the stored record;
     * any other role yields null.
     */
    fun session(role: String): CloudSession? = when (role) {
        "parent" -> parent
        "child" -> record.child
        else -> null
    }

    /** A new login gets a fresh credentialEpoch; import state carries over only within the same family. */
    @Synchronized fun login(login: CloudLogin, googleAuthenticated: Boolean = false, preserveGoogle: Boolean = false) {
        val old = record
        val same = old.familyId == login.familyId
        // Set before save so that seal() can include it; with no pinKey held, the new vault is "".
        parent = login.session.takeIf { it.role == "parent" }
        save(CredentialRecord(
            familyId = login.familyId,
            role = login.session.role,
            child = login.deviceSession ?: login.session.takeIf { it.role == "child" },
            parentVault = seal(),
            localImportId = if (same) old.localImportId else "",
            importResolved = same && old.importResolved,
            lastSyncedAt = if (same) old.lastSyncedAt else 0L,
            verifiedGoogleFamilyId = if (googleAuthenticated || preserveGoogle) login.familyId else old.verifiedGoogleFamilyId,
            credentialEpoch = UUID.randomUUID().toString(),
        ))
    }

    /**
     * A parent session is resealed into parentVault; any other role replaces the stored child
     * session.
     */
    @Synchronized fun update(session: CloudSession) {
        if (session.role == "parent") {
            parent = session
            save(record.copy(parentVault = seal()))
        } else save(record.copy(child = session))
    }

    /**
     * Locks first, so no parent session or key outlives the emptied record.
     */
    @Synchronized fun clear() {
        lock()
        save(CredentialRecord())
    }

    @Synchronized fun lock() {
        parent = null
        pinKey = null
    }

    /** Seals the in-memory parent session under a new PIN; without one the old vault is dropped. */
    @Synchronized fun sealParent(pin: String) {
        // Each call uses a new 16-byte salt, so sealing with the same PIN still produces a
        // different vault.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        pinKey = salt to derive(pin, salt)
        save(record.copy(parentVault = seal()))
    }

    /** Opens parentVault with the PIN; false (and still locked) when the PIN does not open it. */
    @Synchronized fun unlockParent(pin: String): Boolean {
        val vault = record.parentVault
        // An empty vault is sealed under this PIN and counts as unlocked.
        if (vault.isEmpty()) {
            sealParent(pin)
            return true
        }
        val (salt, iv, data) = vault.split(':').map { Base64.getDecoder().decode(it) }
        val key = derive(pin, salt)
        // A wrong PIN fails the GCM tag check and returns false, leaving parent and pinKey
        // unchanged.
        val opened = runCatching { cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(data) }.getOrNull() ?: return false
        parent = json.decodeFromString(CloudSession.serializer(), opened.decodeToString())
        pinKey = salt to key
        return true
    }

    /**
     * The familyId and role are kept, but the child session, vault and Google verification are
     * dropped.
     */
    @Synchronized fun revokeOfflineIdentity() {
        lock()
        save(record.copy(child = null, parentVault = "", verifiedGoogleFamilyId = ""))
    }

    fun invalidateParentBiometric() = parentBiometrics.disable()

    /**
     * Null unless familyId and credentialEpoch are non-empty and previouslyGoogleAuthenticated
     * holds.
     */
    fun biometricBinding(pinVerifier: String): ParentBiometricBinding? = record.takeIf {
        it.familyId.isNotEmpty() && it.credentialEpoch.isNotEmpty() && it.previouslyGoogleAuthenticated
    }?.let { ParentBiometricBinding.create(it.familyId, pinVerifier, it.credentialEpoch) }

    /**
     * Returns "" when the session or the key is missing, which leaves the vault empty.
     */
    private fun seal(): String {
        val session = parent ?: return ""
        val (salt, key) = pinKey ?: return ""
        // A new 12-byte IV each time, so no key reuses an IV across seals.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val data = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(json.encodeToString(CloudSession.serializer(), session).toByteArray())
        return listOf(salt, iv, data).joinToString(":") { Base64.getEncoder().encodeToString(it) }
    }

    private fun cipher(mode: Int, key: SecretKey, iv: ByteArray) =
        Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, key, GCMParameterSpec(128, iv)) }

    /**
     * 210,000 PBKDF2 iterations produce a 256-bit AES key; the PIN chars are cleared even if
     * derivation throws.
     */
    private fun derive(pin: String, salt: ByteArray): SecretKey {
        val spec = PBEKeySpec(pin.toCharArray(), salt, 210_000, 256)
        try {
            val bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
            return SecretKeySpec(bytes, "AES")
        } finally { spec.clearPassword() }
    }
}
