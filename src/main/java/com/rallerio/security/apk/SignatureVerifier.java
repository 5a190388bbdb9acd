/*
 * Unity player activity that returns a hex digest of this app's own signing certificate. It uses
 * whichever signature API the running Android version provides.
 */
package com.rallerio.security.apk;

import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SignatureVerifier extends UnityPlayerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * 해시키 가져오기
     * @param algorithm (SHA-1, ...)
     */
    public String extractHashKey(String algorithm, String packageName) {
        Signature[] sigs;
        byte[] hashKey = new byte[0];

        try {
            PackageManager manager = this.getPackageManager();

            // Both branches query this app's own package. Before Android P the legacy signatures
            // field is read; from P on, the APK content signers come from signingInfo.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                sigs = manager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            } else {
                sigs = manager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES).signingInfo.getApkContentsSigners();
            }

            // Each signature is hashed separately and overwrites hashKey, so with several signers
            // the result is the last one's digest.
            for (Signature sig : sigs) {
                byte[] signatureByteArr = sig.toByteArray();

                MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
                messageDigest.update(signatureByteArr);
                hashKey = messageDigest.digest();
            }
        } catch (NoSuchAlgorithmException | PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return bytesToHex(hashKey);
    }

    private String bytesToHex(byte[] bytes) {
        StringBuilder hexString = new StringBuilder(2 * bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            // Masking turns a negative byte such as -1 into 255, printed as "ff", not a
            // sign-extended value.
            int intVal = bytes[i] & 0xff;

            String hex = Integer.toHexString(intVal);
            // toHexString drops leading zeros, so 10 gives "a", padded here to "0a" to keep two
            // characters per byte.
            if (hex.length() == 1) {
                hexString.append('0');
            }
            hexString.append(hex);
        }
        return hexString.toString();
    }
}
