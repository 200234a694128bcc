// Stand-in for the nestia biometriclib BiometricPromptManager: fingerprint checks handed on to the
// platform's FingerprintManager (no dialog of its own).
package com.nestia.biometriclib;

import android.app.Activity;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

public class BiometricPromptManager {
    private final FingerprintManager mFingerprintManager;

    private BiometricPromptManager(Activity activity) {
        mFingerprintManager = activity.getSystemService(FingerprintManager.class);
    }

    public static BiometricPromptManager from(Activity activity, boolean usePassword) {
        return new BiometricPromptManager(activity);
    }

    public boolean isHardwareDetected() {
        return mFingerprintManager != null && mFingerprintManager.isHardwareDetected();
    }

    public boolean hasEnrolledFingerprints() {
        return mFingerprintManager != null && mFingerprintManager.hasEnrolledFingerprints();
    }

    public boolean isBiometricPromptEnable() {
        return isHardwareDetected() && hasEnrolledFingerprints();
    }

    public void authenticate(final OnBiometricIdentifyCallback callback) {
        mFingerprintManager.authenticate(null, new CancellationSignal(), 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                callback.onSucceeded();
            }

            @Override
            public void onAuthenticationFailed() {
                callback.onFailed();
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                if (errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED
                        || errorCode == FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED) {
                    callback.onCancel();
                } else {
                    callback.onError(errorCode, String.valueOf(errString));
                }
            }
        }, null);
    }

    public interface OnBiometricIdentifyCallback {
        // The prompt's "use password" choice; this stand-in has no prompt, so it is never called
        void onUsePassword();

        void onSucceeded();

        void onFailed();

        void onError(int code, String reason);

        void onCancel();
    }
}
