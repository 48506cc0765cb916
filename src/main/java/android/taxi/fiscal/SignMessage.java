/*
 * Produces a SHA256withRSA signature of a text with the private key held in a register's PKCS12
 * certificate. The keystore is loaded from regData.CertificateBytes with CertificatePassword, and
 * the key is taken by CertificateAlias with the same password. Each step's exception is only
 * printed and the method goes on.
 */
package android.taxi.fiscal;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;

class SignMessage {
    static byte[] signString(String token, Context context, FiscalRegister regData) {
        ByteArrayInputStream keyStoreInputStream = new ByteArrayInputStream(regData.CertificateBytes);
        byte[] signatureBytes = null;
        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance("PKCS12");
        } catch (KeyStoreException e1) {
            e1.printStackTrace();
        }
        char[] pw = regData.CertificatePassword.toCharArray();
        if (keyStore != null)
            try {
                keyStore.load(keyStoreInputStream, pw);
            } catch (NoSuchAlgorithmException | CertificateException | IOException e) {
                e.printStackTrace();
            }
        KeyManagerFactory keyManagerFactory = null;
        try {
            keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        }
        if (keyManagerFactory != null)
            try {
                keyManagerFactory.init(keyStore, pw);
            } catch (UnrecoverableKeyException | KeyStoreException
                    | NoSuchAlgorithmException e1) {
                e1.printStackTrace();
            }
        try {
            Key key = null;
            if (keyStore != null) {
                key = keyStore.getKey(regData.CertificateAlias, pw);
            }
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign((PrivateKey) key);
            // getBytes uses the platform default charset, so for non-ASCII tokens the signed bytes
            // depend on it.
            signature.update(token.getBytes());
            signatureBytes = signature.sign();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null unless sign() completed, so callers must check for it.
        return signatureBytes;
    }
}
