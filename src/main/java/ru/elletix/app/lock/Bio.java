/*
 * Wraps AndroidX biometrics for the lock. available() asks BiometricManager whether a weak (class
 * 2) biometric is enrolled and usable; kind() and label() tell whether the phone signs in by face
 * or by fingerprint, for titles and reports. ask() shows the system BiometricPrompt over the given
 * activity and reports back on the main thread: ok() once on success, or fail() once with a
 * BiometricPrompt error code, after which nothing else is reported.
 */
package ru.elletix.app.lock;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

/** Вход по отпечатку или лицу через системный BiometricPrompt. */
public final class Bio {

    private static final int AUTH = BiometricManager.Authenticators.BIOMETRIC_WEAK;

    private Bio() {
    }

    /** Ответ запроса; вызывается на UI-потоке, ровно один из методов и один раз. */
    public interface Cb {
        void ok();

        /** {@code code} — код ошибки BiometricPrompt (ERROR_*); после него запрос окончен. */
        void fail(int code, CharSequence msg);
    }

    /** Есть ли на телефоне заведённая биометрия, которой можно войти сейчас. */
    public static boolean available(Context c) {
        try {
            return BiometricManager.from(c).canAuthenticate(AUTH) == BiometricManager.BIOMETRIC_SUCCESS;
        } catch (Throwable t) {
            return false;
        }
    }

    /** "face" — телефон узнаёт только по лицу, иначе "fingerprint". */
    public static String kind(Context c) {
        PackageManager pm = c.getPackageManager();
        // A phone with a fingerprint sensor signs in by finger even when it also has face unlock;
        // only a face-only phone counts as "face".
        boolean finger = pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
        boolean face = pm.hasSystemFeature(PackageManager.FEATURE_FACE);
        return !finger && face ? "face" : "fingerprint";
    }

    /** Для «Вход по …»: дательный падеж. */
    public static String label(Context c) {
        return "face".equals(kind(c)) ? "лицу" : "отпечатку";
    }

    /**
     * Показывает системный запрос. Без биометрии или когда окно уже не может показать диалог —
     * сразу {@code fail}.
     */
    public static void ask(AppCompatActivity a, String title, String subtitle, Cb cb) {
        final boolean[] over = {false};
        BiometricPrompt.AuthenticationCallback callback = new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult r) {
                if (over[0]) return;
                over[0] = true;
                cb.ok();
            }

            @Override
            public void onAuthenticationError(int code, @NonNull CharSequence msg) {
                if (over[0]) return;
                over[0] = true;
                cb.fail(code, msg);
            }
            // onAuthenticationFailed (a finger not recognised) is not final: the prompt stays up
            // and lets the user try again, so it is not reported.
        };
        if (!available(a)) {
            callback.onAuthenticationError(BiometricPrompt.ERROR_NO_BIOMETRICS, "Биометрия не настроена");
            return;
        }
        // A prompt cannot be shown over a finishing activity or after its state was saved (the
        // fragment would be dropped silently and the callback would never come).
        if (a.isFinishing() || a.isDestroyed() || a.getSupportFragmentManager().isStateSaved()) {
            callback.onAuthenticationError(BiometricPrompt.ERROR_CANCELED, "Отменено");
            return;
        }
        try {
            BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(title)
                    .setSubtitle(subtitle == null || subtitle.isEmpty() ? null : subtitle)
                    .setNegativeButtonText("Отмена")
                    .setAllowedAuthenticators(AUTH)
                    .setConfirmationRequired(false)
                    .build();
            new BiometricPrompt(a, ContextCompat.getMainExecutor(a), callback).authenticate(info);
        } catch (Throwable t) {
            callback.onAuthenticationError(BiometricPrompt.ERROR_HW_UNAVAILABLE, "Биометрия недоступна");
        }
    }
}
