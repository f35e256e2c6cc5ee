// Stand-in for credentials-play-services-auth's CredentialProviderPlayServicesImpl and its manifest
// holder service: the Google account picker, which needs Play services and can't run here.
// Credential Manager (androidx.credentials, real) finds it as it finds the real one: on a device
// without the framework credential service it instantiates the class named by the meta-data
// `androidx.credentials.CREDENTIAL_PROVIDER_KEY` of a service in the app's manifest.
//
// The "picker" answers a GetGoogleIdOption with the one Google account on this stand-in device
// ([ACCOUNT]): a Google ID token credential whose token is a JWT (unsigned) with the account's email
// and the option's server client id as audience. Other options: NoCredentialException.
package androidx.credentials.playservices

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialNoCreateOptionException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject
import java.util.concurrent.Executor

class CredentialProviderPlayServicesImpl(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {

    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.filterIsInstance<GetGoogleIdOption>().firstOrNull()
        executor.execute {
            if (option == null) callback.onError(NoCredentialException("No Google ID option in the request."))
            else callback.onResult(GetCredentialResponse(credential(option.serverClientId)))
        }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        executor.execute { callback.onError(CreateCredentialNoCreateOptionException("The account picker stores nothing.")) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        executor.execute { callback.onResult(null) }
    }

    private fun credential(audience: String): GoogleIdTokenCredential {
        val now = System.currentTimeMillis() / 1000
        val payload = JSONObject()
            .put("iss", "https://accounts.google.com").put("aud", audience).put("sub", ACCOUNT_ID)
            .put("email", ACCOUNT).put("email_verified", true).put("name", NAME)
            .put("iat", now).put("exp", now + 3600)
        val token = listOf(JSONObject().put("alg", "none").put("typ", "JWT"), payload)
            .joinToString(".") { base64Url(it.toString()) } + ".c3R1Yg"
        return GoogleIdTokenCredential.Builder().setId(ACCOUNT).setIdToken(token).setDisplayName(NAME).build()
    }

    private fun base64Url(s: String): String =
        Base64.encodeToString(s.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    companion object {
        /** The Google account the stand-in picker offers. */
        const val ACCOUNT = "google.runner@mail.example"
        const val NAME = "Google Runner"
        private const val ACCOUNT_ID = "104000000000000000001"
    }
}

/** The manifest service whose meta-data names the provider; never started. */
class CredentialProviderMetadataHolder : Service() {
    override fun onBind(intent: Intent?) = null
}
