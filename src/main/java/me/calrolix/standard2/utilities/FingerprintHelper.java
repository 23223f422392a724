/*
 * Wraps fingerprint authentication around an AES/CBC/PKCS7 key in the Android keystore that needs
 * user authentication, so text can be encrypted or decrypted only after a fingerprint is accepted.
 * initCryptoTools makes the cipher, generating a new key when encrypting, and initCipher sets it
 * up, saving the IV to a private file on encrypt and reading it back on decrypt. The resulting
 * CryptoObject goes to startListening, and the framework callbacks here are forwarded to Callback
 * as onAuth or onError. After onAuth, encryptPayload or decryptPayload runs the cipher once. An
 * encrypt session must come before any decrypt session, because decrypting needs the stored key
 * and the IV file it writes.
 */
package me.calrolix.standard2.utilities;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

/**
 * Small callback that deals with the fingerprint authorization.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintHelper extends FingerprintManager.AuthenticationCallback {

    private static final String TAG = "FingerprintHelper";
    /**
     * Keystore alias that initCryptoTools uses both to create and to load the key, so encrypt and
     * decrypt sessions reach the same entry.
     */
    static final String DEFAULT_KEY_NAME = "default_key";
    FingerprintManager mFingerprintManager;
    /**
     * Signal of the current authenticate call; it is null when not listening, and stopListening
     * cancels it and clears it.
     */
    private CancellationSignal mCancellationSignal;
    Callback mCallback;

    public FingerprintHelper(FingerprintManager fingerprintManager, Callback callback) {
        mFingerprintManager = fingerprintManager;
        mCallback = callback;
    }

    /**
     * Each call makes a fresh signal and replaces the stored one without cancelling the old one.
     * If authenticate throws SecurityException, for example when the permission is missing, it is
     * only logged and no callback fires.
     */
    public void startListening(FingerprintManager.CryptoObject cryptoObject) {
        mCancellationSignal = new CancellationSignal();

        try {
            mFingerprintManager.authenticate(cryptoObject, mCancellationSignal, 0, this, null);
        } catch (SecurityException e) {
            Log.e(TAG, "Couldn't authenticate due to auth error");
        }
    }

    /**
     * The null check makes repeated calls harmless, and clearing the field means the next
     * startListening starts from a new signal.
     */
    public void stopListening() {
        if (mCancellationSignal != null) {
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        Log.e(TAG, "Fingerprint auth error: " + errString);
        mCallback.onError();
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        // Help messages are only logged; the Callback is not told.
        Log.d(TAG, "Fingerprint auth help: " + helpString);
    }

    @Override
    public void onAuthenticationSucceeded(
            FingerprintManager.AuthenticationResult result) {
        Log.d(TAG, "Fingerprint auth success");
        // The result's CryptoObject is not read; the caller keeps using the CryptoObject it passed
        // to startListening, which the accepted fingerprint has authorized.
        mCallback.onAuth();
    }

    @Override
    public void onAuthenticationFailed() {
        Log.e(TAG, "Fingerprint auth failed");
        mCallback.onError();
    }

    /**
     * Loads the key under keyName and initializes the cipher in the chosen mode. It returns the
     * key on success and null on any caught failure, including KeyPermanentlyInvalidatedException,
     * which the keystore throws for authentication-bound keys after fingerprint enrollment
     * changes.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static javax.crypto.SecretKey
    initCipher(javax.crypto.Cipher cipher, String keyName, java.security.KeyStore keyStore,
               boolean encrypt, Context context) {

        try {
            // An AndroidKeyStore instance must be loaded before getKey can be called.
            keyStore.load(null);
            javax.crypto.SecretKey key = (javax.crypto.SecretKey) keyStore.getKey(keyName, null);
            if (encrypt) {
                // In encrypt mode the cipher picks the IV itself, so it must be read back and
                // persisted, or later decryption has nothing to use.
                cipher.init(Cipher.ENCRYPT_MODE, key);

                // Save off the iv so that we can decrypt later
                byte[] ivBytes = cipher.getParameters().getParameterSpec(IvParameterSpec.class)
                        .getIV();

                // MODE_PRIVATE without append overwrites the file, so only the IV of the most
                // recent encrypt session is kept.
                FileOutputStream fileOutputStream = context.openFileOutput("snap_iv_file",
                        Context.MODE_PRIVATE);
                fileOutputStream.write(ivBytes);
                fileOutputStream.close();
            } else {

                // Read the iv file so we can setup the cipher
                java.io.File file = new java.io.File(context.getFilesDir() + "/snap_iv_file");
                // The file size sets the IV length, which is 16 bytes for AES-CBC. If no encrypt
                // ever ran, openFileInput throws FileNotFoundException, an IOException, so the
                // method returns null.
                int lengthInBytes = (int) file.length();
                byte[] ivBytes = new byte[lengthInBytes];
                FileInputStream fileInput = context.openFileInput("snap_iv_file");
                fileInput.read(ivBytes, 0, lengthInBytes);
                fileInput.close();

                // Decryption succeeds only if this IV matches the one written when the ciphertext
                // was produced.
                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(ivBytes));
            }
            return key;
        } catch (KeyPermanentlyInvalidatedException e2) {
            Log.e(TAG, e2.getMessage());
            return null;
        } catch (KeyStoreException | CertificateException
                | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e3) {
            Log.e(TAG, e3.getMessage());
            return null;
        } catch (InvalidParameterSpecException e) {
            Log.e(TAG, e.getMessage());
            return null;
        } catch (InvalidAlgorithmParameterException e4) {
            Log.e(TAG, e4.getMessage());
            return null;
        }
    }

    /**
     * Generates a key that allows CBC with the given padding, which must match the cipher's
     * transformation, and that can be used only after user authentication. Failures are only
     * logged, so the caller learns of them when initCipher later returns null.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void
    createKey(String keyName, java.security.KeyStore keyStore, KeyGenerator keyGenerator,
              String padding) {
        try {
            keyStore.load(null);
            keyGenerator.init(new KeyGenParameterSpec.Builder(keyName,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes("CBC")
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(padding)
                    .build());
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException
                | InvalidAlgorithmParameterException
                | CertificateException | IOException e) {
            Log.e(TAG, "Couldn't create key! : " + e.getMessage());
        }
    }

    /**
     * When encrypt is true, a new key is created and the cipher is set up to encrypt. When false, the
     * stored key and IV are used to decrypt. Returns null if the keystore, generator or cipher is
     * unavailable, or if the cipher cannot be set up, e.g. with no key or an invalidated one.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static FingerprintManager.CryptoObject initCryptoTools(boolean encrypt, Context context) {
        java.security.KeyStore keyStore;
        KeyGenerator keyGenerator;
        Cipher cipher;
        try {
            keyStore = java.security.KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
            Log.e(TAG, "Couldn't get keystore!");
            return null;
        }
        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException
                | NoSuchProviderException e) {
            Log.e(TAG, "Couldn't get a key generator: " + e.toString());
            return null;
        }
        try {
            // This transformation must agree with the CBC block mode and PKCS7 padding passed to
            // createKey, or initialization fails.
            cipher = Cipher.getInstance("AES/CBC/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException
                | NoSuchPaddingException e) {
            Log.e(TAG, "Couldn't get cipher!");
            return null;
        }
        // Each encrypt session generates a new key under the same alias and, through initCipher,
        // writes a new IV. After that, data encrypted earlier no longer matches the stored key and
        // IV.
        if (encrypt) {
            createKey(DEFAULT_KEY_NAME, keyStore, keyGenerator, KeyProperties.ENCRYPTION_PADDING_PKCS7);
        }
        // The returned key is used only as a success flag.
        if (initCipher(cipher, DEFAULT_KEY_NAME, keyStore, encrypt, context) == null) {
            return null;
        }
        return new FingerprintManager.CryptoObject(cipher);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static String encryptPayload(FingerprintManager.CryptoObject cryptoObject, String password) {
        String str = "";
        try {
            byte[] passByte = password.getBytes("UTF-8");
            byte[] doFinal = cryptoObject.getCipher().doFinal(passByte);
            str = Base64.encodeToString(doFinal, Base64.DEFAULT);
        } catch (BadPaddingException
                | IllegalBlockSizeException e) {
            Log.e(TAG, "Couldn't store password!");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Couldn't encode password String to UTF-8");
        }
        return str;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static String decryptPayload(FingerprintManager.CryptoObject cryptoObject, String encryptedText) {
        String decrypted = "";
        try {
            byte[] doFinal = Base64.decode(encryptedText, Base64.DEFAULT);
            doFinal = cryptoObject.getCipher().doFinal(doFinal);
            decrypted = new String(doFinal, "UTF-8");
        } catch (BadPaddingException
                | IllegalBlockSizeException e) {
            Log.e(TAG, "Couldn't retrieve password! " + e.getMessage() + " " + e.toString());
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Couldn't encode password back to String. " + e.getMessage());
        }
        return decrypted;
    }

    /**
     * onAuth fires for an accepted fingerprint, and onError fires both for a rejected finger and
     * for a terminal error.
     */
    public interface Callback {
        void onAuth();
        void onError();
    }
}
