// Stand-in for Firebase Authentication, which no registry here serves: a plain sign-in service
// that lets the app's code run. A credential signs in the user it names (a Google id token's email
// and subject, or a verified phone number); phone verification issues a code and accepts only it.
package com.google.firebase.auth

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.random.Random

/**
 * Sign-in here finishes at once: signInWithCredential returns an already completed Task, and a
 * Google id token's payload is only decoded, with no check of its signature. Firebase verifies the
 * token with its backend. Phone verification here sends no SMS and never calls
 * onVerificationFailed or onVerificationCompleted, while Firebase reports an invalid number
 * through onVerificationFailed.
 */
class FirebaseUser(val uid: String, val email: String?, val phoneNumber: String?)

interface AuthResult {
    val user: FirebaseUser?
}

open class AuthCredential

class PhoneAuthCredential(val verificationId: String, val smsCode: String) : AuthCredential()

class GoogleAuthCredential(val idToken: String?) : AuthCredential()

object GoogleAuthProvider {
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = GoogleAuthCredential(idToken)
}

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val user = try {
            userOf(credential)
        } catch (e: Exception) {
            return Tasks.forException(FirebaseException("The credential is invalid: ${e.message}"))
        }
        currentUser = user
        return Tasks.forResult(object : AuthResult {
            override val user = user
        })
    }

    fun signOut() {
        currentUser = null
    }

    private fun userOf(credential: AuthCredential): FirebaseUser = when (credential) {
        is GoogleAuthCredential -> {
            // An id token is a JWT: header.payload.signature, the payload base64url-encoded JSON.
            val payload = credential.idToken!!.split(".")[1]
            val claims = JSONObject(String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)))
            FirebaseUser(claims.getString("sub"), claims.optString("email").ifEmpty { null }, null)
        }
        is PhoneAuthCredential -> {
            val sent = PhoneAuthProvider.sentCodes[credential.verificationId]
                ?: throw IllegalArgumentException("unknown verification id")
            require(sent.second == credential.smsCode) { "wrong code" }
            FirebaseUser(UUID.nameUUIDFromBytes(sent.first.toByteArray()).toString(), null, sent.first)
        }
        else -> throw IllegalArgumentException("unsupported credential")
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class PhoneAuthOptions private constructor(
    val auth: FirebaseAuth,
    val phoneNumber: String,
    val callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks,
) {
    class Builder(private val auth: FirebaseAuth) {
        private var phoneNumber = ""
        private var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks? = null

        fun setPhoneNumber(phoneNumber: String) = apply { this.phoneNumber = phoneNumber }
        /**
         * The timeout is ignored here, while Firebase uses it to wait for the SMS code to be read
         * automatically.
         */
        fun setTimeout(timeout: Long, unit: TimeUnit) = this
        fun setActivity(activity: Activity) = this
        fun setCallbacks(callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks) = apply { this.callbacks = callbacks }
        fun build() = PhoneAuthOptions(auth, phoneNumber, callbacks!!)
    }

    companion object {
        @JvmStatic
        fun newBuilder(auth: FirebaseAuth) = Builder(auth)
    }
}

object PhoneAuthProvider {
    /** The codes sent by SMS: verification id to (phone number, code). A run reads its SMS here. */
    val sentCodes = HashMap<String, Pair<String, String>>()

    @JvmStatic
    fun verifyPhoneNumber(options: PhoneAuthOptions) {
        val verificationId = UUID.randomUUID().toString()
        sentCodes[verificationId] = options.phoneNumber to "%06d".format(Random.nextInt(1_000_000))
        // Firebase answers on the main thread.
        Handler(Looper.getMainLooper()).post {
            options.callbacks.onCodeSent(verificationId, ForceResendingToken())
        }
    }

    @JvmStatic
    fun getCredential(verificationId: String, smsCode: String) = PhoneAuthCredential(verificationId, smsCode)

    class ForceResendingToken

    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)
        abstract fun onVerificationFailed(e: FirebaseException)
        open fun onCodeSent(verificationId: String, forceResendingToken: ForceResendingToken) {}
    }
}
