/*
 * Checks whether the device can authenticate, and shows a prompt that accepts a weak or strong
 * biometric or the device screen lock. The status check and the prompt both ask for the same set
 * of authenticators. A prompt's outcome reaches the caller only through a BiometricCallback, and
 * the library delivers those calls on the context's main-thread executor. The context given to the
 * constructor must be a FragmentActivity for authenticate to show anything. With any other
 * context, authenticate reports an error instead.
 */
package com.dorvovex.securething.utils;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

public class BiometricHelper {

    private static final String TAG = "BiometricHelper";
    /**
     * Serves two roles: the source for BiometricManager.from, and, after a cast in authenticate,
     * the activity that hosts the prompt.
     */
    private final Context context;

    public BiometricHelper(Context context) {
        this.context = context;
    }

    /**
     * Reusable biometric callback interface
     */
    public interface BiometricCallback {
        /**
         * Called when the prompt reports a successful authentication.
         */
        void onSuccess();
        /**
         * Receives a message that can be shown to the user. It can fire several times for one
         * prompt, because each rejected biometric attempt reports here while the prompt stays
         * open.
         */
        void onError(String error);
    }

    /**
     * Check if biometric authentication is available on the device
     */
    public boolean isBiometricAvailable() {
        try {
            // getAuthenticationStatus returns -1 when its own check throws. That value matches
            // neither constant below, so a failed check counts as unavailable.
            int status = getAuthenticationStatus();
            // BIOMETRIC_ERROR_NONE_ENROLLED also counts as available. A true result therefore does
            // not mean that any biometric or credential is set up yet.
            return status == BiometricManager.BIOMETRIC_SUCCESS ||
                    status == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED;
        } catch (Exception e) {
            Log.e(TAG, "Biometric check error", e);
            return false;
        }
    }

    /**
     * Initialize and show biometric authentication prompt
     */
    public void authenticate(BiometricCallback callback) {
        // The prompt needs a FragmentActivity as its host. With any other context, the error is
        // reported at once on the caller's thread and no prompt appears.
        if (!(context instanceof FragmentActivity)) {
            callback.onError("System error. Please try again.");
            return;
        }

        FragmentActivity activity = (FragmentActivity) context;

        try {
            // No negative button text is set. The builder requires this because DEVICE_CREDENTIAL
            // is among the allowed authenticators.
            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle("Unlock Secure Folder")
                    .setSubtitle("Use biometric or screen lock")
                    .setDescription("Authenticate using fingerprint, face, or device PIN/pattern/password")
                    .setAllowedAuthenticators(
                            BiometricManager.Authenticators.BIOMETRIC_WEAK |
                                    BiometricManager.Authenticators.BIOMETRIC_STRONG |
                                    BiometricManager.Authenticators.DEVICE_CREDENTIAL
                    )
                    .build();

            BiometricPrompt biometricPrompt = new BiometricPrompt(
                    activity,
                    ContextCompat.getMainExecutor(context),
                    new BiometricPrompt.AuthenticationCallback() {

                        @Override
                        public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                            super.onAuthenticationError(errorCode, errString);
                            // A negative-button error is ignored, so that dismissal produces
                            // neither callback. Every other error, including a user cancel,
                            // reaches onError with the system's message.
                            if (errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                                callback.onError(errString.toString());
                            }
                        }

                        @Override
                        public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                            super.onAuthenticationSucceeded(result);
                            callback.onSuccess();
                        }

                        @Override
                        public void onAuthenticationFailed() {
                            super.onAuthenticationFailed();
                            // A rejected attempt does not end the prompt. A later success or final
                            // error can still follow this call.
                            callback.onError("Authentication failed. Please try again.");
                        }
                    }
            );

            // Returns at once. The outcome arrives later through the callback built above.
            biometricPrompt.authenticate(promptInfo);

        } catch (Exception e) {
            Log.e(TAG, "Authentication error", e);
            // Any exception while building or showing the prompt becomes this one message. The
            // exception itself is only logged.
            callback.onError("Authentication not available");
        }
    }

    /**
     * Check available authentication methods
     */
    public int getAuthenticationStatus() {
        try {
            BiometricManager biometricManager = BiometricManager.from(context);
            // The result is a BiometricManager status code for the combined authenticators.
            // isBiometricAvailable compares it against the success and none-enrolled codes.
            return biometricManager.canAuthenticate(
                    BiometricManager.Authenticators.BIOMETRIC_WEAK |
                            BiometricManager.Authenticators.BIOMETRIC_STRONG |
                            BiometricManager.Authenticators.DEVICE_CREDENTIAL
            );
        } catch (Exception e) {
            Log.e(TAG, "Authentication status check error", e);
            return -1;
        }
    }
}
