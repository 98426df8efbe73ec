// Stand-in for Google sign-in (the Google Play services credential provider behind androidx.credentials):
// answers a GetSignInWithGoogleOption with a Google ID token (googleIdToken) that the family server
// stand-in accepts, for the test parent account "parent-1:parent@family.test" or the "sub:email" in the
// system property lumi.google.account. CredentialManager loads it from the CREDENTIAL_PROVIDER_KEY
// meta-data in the app's manifest when the platform credential service is absent; Robolectric's one is a
// fake that never answers, so tests switch it off with
// ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false).
package ru.drabevan.stub

import android.content.Context
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor

class GoogleSignInStandIn(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?, executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) = executor.execute {
        val option = request.credentialOptions.filterIsInstance<GetSignInWithGoogleOption>().firstOrNull()
        if (option == null) return@execute callback.onError(NoCredentialException())
        val (sub, email) = System.getProperty("lumi.google.account", "parent-1:parent@family.test").split(':', limit = 2)
        val token = googleIdToken(sub, email, option.nonce.orEmpty(), option.serverClientId)
        callback.onResult(GetCredentialResponse(GoogleIdTokenCredential.Builder().setId(email).setIdToken(token).build()))
    }

    override fun onCreateCredential(
        context: Context, request: CreateCredentialRequest, cancellationSignal: CancellationSignal?, executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = executor.execute { callback.onError(CreateCredentialUnsupportedException()) }

    override fun onClearCredential(
        request: ClearCredentialStateRequest, cancellationSignal: CancellationSignal?, executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = executor.execute { callback.onResult(null) }
}
