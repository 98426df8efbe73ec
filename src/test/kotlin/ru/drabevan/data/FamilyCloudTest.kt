package ru.drabevan.data

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.drabevan.model.Story
import ru.drabevan.model.Wallet

/** Jobs that reach the family account, with the account's API faked in memory. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FamilyCloudTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = FakeFamilyApi()
    private val family = FamilyRepository(context, "cloud.db", server)

    @After
    fun close() = family.close()

    @Test
    fun localFamilyIsImportedExportedAndAChildDeleted() = runBlocking {
        family.setPin("2468").getOrThrow()
        val masha = family.addChild("Маша", 7, "").getOrThrow().id
        val petya = family.addChild("Петя", 9, "").getOrThrow().id
        family.adjustBalance(masha, 40, "add").getOrThrow()
        family.saveStory(masha, Story("s1", "Космос", "Ракета летит.", 1, 1L)).getOrThrow()
        family.completeGoogleLogin("challenge", "token", "Pixel").getOrThrow()
        assertTrue(family.cloudState.value.importRequired)
        family.importLocalFamily().getOrThrow()
        assertFalse(family.cloudState.value.importRequired)
        val imported = family.snapshot(masha)
        assertEquals(40L, imported.wallet.balance)
        assertEquals(listOf("s1"), imported.stories.map { it.id })
        val exported = Json.decodeFromString(RemoteFamily.serializer(), family.exportFamily().getOrThrow())
        assertEquals(listOf("Маша", "Петя"), exported.children.map { it.profile.name })
        family.selectChild(petya).getOrThrow()
        family.deleteChild(petya).getOrThrow()
        assertEquals(listOf("Маша"), family.snapshot(masha).children.map { it.name })
        assertEquals(masha, family.activeChild.first())
    }

    @Test
    fun parentPinIsSealedAndUnsealedInTheBiometricVault() = runBlocking {
        family.setPin("2468").getOrThrow()
        family.completeGoogleLogin("challenge", "token", "Pixel").getOrThrow()
        // Robolectric has no AndroidKeyStore, so the repository reports biometrics unavailable.
        val enrollment = family.beginParentBiometricEnrollment("2468").exceptionOrNull() as FamilyFailure
        assertEquals("biometric_unavailable", enrollment.code)
        assertFalse(family.parentBiometricEnabled())
        // The same vault with a software AES key in place of the keystore seals and unseals the PIN.
        val binding = ParentBiometricBinding.create("family-1", "salt:hash", "epoch")
        val vault = ParentBiometricVault(BiometricFile(File(context.noBackupFilesDir, "pin.enc")), SoftwareKeys())
        val enroll = vault.beginEnrollment(binding, "2468")
        vault.completeEnrollment(enroll, enroll.cipher, binding)
        val unlock = vault.beginUnlock(binding)
        assertEquals("2468", String(vault.completeUnlock(unlock, unlock.cipher, binding)))
        // A new PIN or family changes the binding, which drops the sealed PIN.
        assertFalse(vault.isEnabled(ParentBiometricBinding.create("family-1", "salt:other", "epoch")))
        assertFalse(vault.isEnabled(binding))
    }

    private class SoftwareKeys : ParentBiometricKeys {
        private var key: SecretKey? = null
        override fun exists() = key != null
        override fun delete() { key = null }
        override fun encryptionCipher(binding: ParentBiometricBinding): Cipher = Cipher.getInstance("AES/GCM/NoPadding")
            .apply { init(Cipher.ENCRYPT_MODE, KeyGenerator.getInstance("AES").generateKey().also { key = it }) }
        override fun decryptionCipher(binding: ParentBiometricBinding, iv: ByteArray): Cipher = Cipher.getInstance("AES/GCM/NoPadding")
            .apply { init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv)) }
    }

    /** The family account in memory: one family whose children arrive by import. */
    private class FakeFamilyApi : CloudApi {
        private val session = CloudSession("parent-1", "parent-token", "parent-refresh", Long.MAX_VALUE / 2, "parent")
        private val device = CloudSession("device-1", "device-token", "device-refresh", Long.MAX_VALUE / 2, "child")
        private var family = RemoteFamily("family-1", JsonObject(emptyMap()), 0, emptyList())
        private val empty = JsonObject(emptyMap())

        override suspend fun login(body: LoginRequest) = CloudLogin(family.familyId, session, device)
        override suspend fun family() = family
        override suspend fun exportFamily() = family
        override suspend fun importFamily(body: ImportRequest) = RemoteFamily(family.familyId, body.settings, 1, body.children.map {
            RemoteChild(it.profile, Wallet(it.ledger.sumOf { entry -> entry.delta }, it.ledger), it.days, it.weeks, it.rewards, it.requests, it.stories, it.words)
        }).also { family = it }
        override suspend fun deleteChild(id: String) = empty.also { family = family.copy(children = family.children.filter { it.profile.id != id }) }
        override suspend fun configuration() = TODO()
        override suspend fun challenge(body: JsonObject) = TODO()
        override suspend fun pairing(body: PairingRequest) = TODO()
        override suspend fun claim(body: PairingClaim) = TODO()
        override suspend fun refresh(body: RefreshRequest) = TODO()
        override suspend fun logout(body: JsonObject) = TODO()
        override suspend fun devices() = TODO()
        override suspend fun revokeDevice(id: String) = TODO()
        override suspend fun invitation(body: JsonObject) = TODO()
        override suspend fun accept(body: CodeRequest) = TODO()
        override suspend fun sync(body: SyncRequest) = TODO()
        override suspend fun generate(body: GenerationRequest) = TODO()
        override suspend fun generation(id: String) = TODO()
        override suspend fun cancelGeneration(id: String) = TODO()
    }
}
