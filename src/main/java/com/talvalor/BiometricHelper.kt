/*
 * Wraps the AndroidX biometric library: canAuthenticate asks BiometricManager whether
 * AUTHENTICATORS can be used, and showBiometricPrompt builds a prompt from string resources and
 * routes its three callback outcomes to the caller's onSuccess, onError and onFailed lambdas.
 */
package com.talvalor

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

class BiometricHelper(private val context: Context) {
    companion object {
        // The same authenticators are checked and asked for.
        private const val AUTHENTICATORS = BiometricManager.Authenticators.BIOMETRIC_WEAK
    }

    /**
     * Returns the raw status code: BIOMETRIC_SUCCESS when a prompt can be shown, otherwise a
     * BIOMETRIC_ERROR_ code.
     */
    fun canAuthenticate(): Int = BiometricManager.from(context).canAuthenticate(AUTHENTICATORS)

    fun showBiometricPrompt(
        activity: FragmentActivity,
        onSuccess: () -> Unit,
        onError: (String) -> Unit,
        onFailed: () -> Unit
    ) {
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                onSuccess()
            }

            // The negative button also ends here, with ERROR_NEGATIVE_BUTTON.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                // Only the message reaches the caller; errorCode is not passed on.
                onError(errString.toString())
            }

            // Called for a read that was not recognised; the prompt stays open, so this may fire
            // more than once.
            override fun onAuthenticationFailed() {
                onFailed()
            }
        }
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(context.getString(R.string.biometric_prompt_title))
            .setSubtitle(context.getString(R.string.biometric_prompt_subtitle))
            .setDescription(context.getString(R.string.biometric_prompt_description))
            .setNegativeButtonText(context.getString(R.string.biometric_prompt_negative_button))
            .setAllowedAuthenticators(AUTHENTICATORS)
            .build()
        BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback).authenticate(promptInfo)
    }
}
