/*
 * Writes a key store's certificates to the Android log at info level under one tag, which tests
 * can filter on.
 */
package tw.gov.mivorix.utils.certificate

import android.util.Log
import java.security.KeyStore
import java.security.cert.X509Certificate

private const val TAG = "CertificateInfo"

/**
 * Logs each certificate of the key store: its alias, subject, issuer and validity.
 */
fun showCertificateInfoForTest(keyStore: KeyStore) {
    for (alias in keyStore.aliases()) {
        // Aliases with no certificate or with a non-X.509 one are skipped.
        val certificate = keyStore.getCertificate(alias) as? X509Certificate ?: continue
        Log.i(TAG, "alias : $alias")
        Log.i(TAG, "subject : ${certificate.subjectX500Principal}")
        Log.i(TAG, "issuer : ${certificate.issuerX500Principal}")
        Log.i(TAG, "valid : ${certificate.notBefore} - ${certificate.notAfter}")
    }
}
