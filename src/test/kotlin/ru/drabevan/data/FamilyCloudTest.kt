/*
 * Tests the repository's cloud path against FakeFamilyApi, an in-memory CloudApi holding one
 * family, with the repository's database in cloud.db. One test builds a local family, signs in
 * with Google, imports the family, exports it and deletes a child; the other seals the parent PIN
 * for biometric unlock and unseals it again. In both tests completeGoogleLogin comes before the
 * step that needs the account. The fake's stored family changes only on import and child deletion.
 */
package ru.drabevan.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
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
    /**
     * A new repository per test instance; AndroidKeyStoreStandIn.install() runs once the
     * repository has been constructed.
     */
    private val family = FamilyRepository(ApplicationProvider.getApplicationContext(), "cloud.db", FakeFamilyApi())
        .also { AndroidKeyStoreStandIn.install() }

    /**
     * Closes the repository after each test so the next instance opens cloud.db afresh.
     */
    @After
    fun close() = family.close()

    @Test
    fun localFamilyIsImportedExportedAndAChildDeleted() = runBlocking {
        // With this local data in place, the later Google login reports importRequired.
        family.setPin("2468").getOrThrow()
        val masha = family.addChild("Маша", 7, "").getOrThrow().id
        val petya = family.addChild("Петя", 9, "").getOrThrow().id
        // The import has to carry this 40 in the ledger, since FakeFamilyApi derives each balance
        // by summing ledger deltas.
        family.adjustBalance(masha, 40, "add").getOrThrow()
        family.saveStory(masha, Story("s1", "Космос", "Ракета летит.", 1, 1L)).getOrThrow()
        family.completeGoogleLogin("challenge", "token", "Pixel").getOrThrow()
        assertTrue(family.cloudState.value.importRequired)
        family.importLocalFamily().getOrThrow()
        assertFalse(family.cloudState.value.importRequired)
        val imported = family.snapshot(masha)
        assertEquals(40L, imported.wallet.balance)
        assertEquals(listOf("s1"), imported.stories.map { it.id })
        // The export comes back as JSON text and is decoded with RemoteFamily's serializer.
        val exported = Json.decodeFromString(RemoteFamily.serializer(), family.exportFamily().getOrThrow())
        assertEquals(setOf("Маша", "Петя"), exported.children.map { it.profile.name }.toSet())
        family.selectChild(petya).getOrThrow()
        // Deleting the selected child moves the active child back to Маша.
        family.deleteChild(petya).getOrThrow()
        assertEquals(listOf("Маша"), family.snapshot(masha).children.map { it.name })
        assertEquals(masha, family.activeChild.first())
    }

    @Test
    fun parentPinIsSealedAndUnsealedInTheBiometricVault() = runBlocking {
        family.setPin("2468").getOrThrow()
        // Before the Google login, enrollment fails even with the right PIN.
        assertTrue(family.beginParentBiometricEnrollment("2468").isFailure)
        family.completeGoogleLogin("challenge", "token", "Pixel").getOrThrow()
        // After login a wrong PIN still fails enrollment.
        assertTrue(family.beginParentBiometricEnrollment("1357").isFailure)
        // The stand-in keystore's ciphers need no prompt, so the operation's own cipher is passed on.
        val enroll = family.beginParentBiometricEnrollment("2468").getOrThrow()
        // Completing an enrollment returns false; completing an unlock returns true and leaves
        // parent mode unlocked.
        assertFalse(family.completeParentBiometric(enroll, enroll.cipher).getOrThrow())
        assertTrue(family.parentBiometricEnabled())
        family.lock()
        val unlock = family.beginParentBiometricUnlock().getOrThrow()
        assertTrue(family.completeParentBiometric(unlock, unlock.cipher).getOrThrow())
        assertTrue(family.parentUnlocked())
        family.disableParentBiometric().getOrThrow()
        assertFalse(family.parentBiometricEnabled())
        // Once disabled, a biometric unlock cannot even begin.
        assertTrue(family.beginParentBiometricUnlock().isFailure)
    }

    /** The family account in memory: one family whose children arrive by import. */
    private class FakeFamilyApi : CloudApi {
        /**
         * Both sessions expire at Long.MAX_VALUE / 2; login hands out the parent session together
         * with a child device session.
         */
        private val session = CloudSession("parent-1", "parent-token", "parent-refresh", Long.MAX_VALUE / 2, "parent")
        private val device = CloudSession("device-1", "device-token", "device-refresh", Long.MAX_VALUE / 2, "child")
        /**
         * Starts at version 0 with no children; each import replaces it with version 1.
         */
        private var family = RemoteFamily("family-1", JsonObject(emptyMap()), 0, emptyList())
        private val empty = JsonObject(emptyMap())

        override suspend fun login(body: LoginRequest) = CloudLogin(family.familyId, session, device)
        override suspend fun family() = family
        override suspend fun exportFamily() = family
        /**
         * Each imported child's wallet balance is the sum of its ledger deltas, for example one
         * entry of +40 gives 40, and the result replaces the stored family.
         */
        override suspend fun importFamily(body: ImportRequest) = RemoteFamily(family.familyId, body.settings, 1, body.children.map {
            RemoteChild(it.profile, Wallet(it.ledger.sumOf { entry -> entry.delta }, it.ledger), it.days, it.weeks, it.rewards, it.requests, it.stories, it.words)
        }).also { family = it }
        /**
         * Removes the child by profile id and answers with an empty object.
         */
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
