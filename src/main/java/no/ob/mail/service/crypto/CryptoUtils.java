package no.ob.mail.service.crypto;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.X509Extension;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

public class CryptoUtils {

    public static final String PROVIDER = "SC";
    private static int mSerialNo = 0;

    /**
     * Construct a X509 certificate from two keypairs
     *
     * @param subKP
     * @param subDN
     * @param issKP
     * @param issDN
     * @param durationDays
     * @return The new certificate
     * @throws IOException
     * @throws Exception
     */
    public static X509Certificate makeCertificate(KeyPair subKP, String subDN, KeyPair issKP, String issDN, long durationDays) throws IOException, Exception {

        PublicKey subPub = subKP.getPublic();
        PrivateKey issPriv = issKP.getPrivate();
        PublicKey issPub = issKP.getPublic();

        JcaX509ExtensionUtils extUtils = new JcaX509ExtensionUtils();

        X509v3CertificateBuilder v3CertGen = new JcaX509v3CertificateBuilder(new X500Name(issDN), BigInteger.valueOf(mSerialNo++), // serial number
                new Date(System.currentTimeMillis()), // notBefore
                new Date(System.currentTimeMillis() + (1000L * 60 * 60 * 24 * durationDays)), // notAfter
                new X500Name(subDN), subPub);

        v3CertGen.addExtension(X509Extension.subjectKeyIdentifier, false, extUtils.createSubjectKeyIdentifier(subPub));
        v3CertGen.addExtension(X509Extension.authorityKeyIdentifier, false, extUtils.createAuthorityKeyIdentifier(issPub));

        return new JcaX509CertificateConverter().setProvider(CryptoUtils.PROVIDER)
                .getCertificate(v3CertGen.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(CryptoUtils.PROVIDER).build(issPriv)));
    }

    /**
     * Check if the certificate is still valid
     *
     * @param certificate
     * @return true if valid
     */
    public static boolean isValid(X509Certificate certificate) {

        boolean valid = false;

        try {
            certificate.checkValidity();
            valid = true;
        } catch (Exception e) {}

        return valid;
    }

    /**
     * Generate an RSA keypair with the specified keylength in bits
     *
     * @param keyLength
     * @return The generated keypair
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     */
    public static KeyPair generateKeypair(int keyLength) throws NoSuchAlgorithmException, NoSuchProviderException {

        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", PROVIDER);

        kpg.initialize(keyLength, new SecureRandom());

        return kpg.generateKeyPair();
    }

    /**
     * Find the specific entry for email
     *
     * @param certSubject
     * @return The found entry
     */
    public static String findEntry(String certSubject) {
        return findSubject(certSubject, "E");
    }

    /**
     * Find the email entry ("E=") in the subject parts
     *
     * @param s
     * @param key
     * @return The found entry
     */
    private static String findSubject(String s, String key) {

        int start = -1;
        int end = -1;

        String entry = null;

        start = s.indexOf("E=");

        if (start >= 0) {
            start += 2;
            end = s.indexOf(',', start);
            if (end > 0) {
                entry = s.substring(start, end);
            } else {
                entry = s.substring(start);
            }
        }

        return entry;
    }

    /**
     * Get the Distinguish Name from the view
     *
     * @param ref
     * @param view
     * @return The DN
     */
    public static String getDN(String ref, View view) {

        EditText name = (EditText) view;

        String s = name.getText().toString();

        return ((s.length() > 0) ? ("," + ref + "=" + s) : "");
    }

    /**
     * Show the value of a Distinguish Name entry in the view
     *
     * @param subj
     * @param ref
     * @param view
     */
    public static void setDN(String subj, String ref, TextView view) {

        int idx = subj.indexOf(ref + "=");
        int end = -1;

        if (idx >= 0) {
            idx += ref.length() + 1;

            end = subj.indexOf(',', idx);
            if (end >= 0) {
                view.setText(subj.substring(idx, end));
            } else {
                view.setText(subj.substring(idx));
            }
        }
    }

    /**
     * Extract the email addresses from a String
     * @param str
     * @return The String containing all email addresses
     */
    public static String cleanAddress(String str) {
        String retStr = str;

        if (str.indexOf(">") >= 0) {
            String delimiter = "".toLowerCase();
            String[] addresses = str.split(",");

            retStr = "";
            if (addresses != null) {
                for (int i = 0; i < Array.getLength(addresses); i++) {
                    if (addresses[i] != null) {
                        int idx1 = addresses[i].indexOf("<");
                        int idx2 = addresses[i].indexOf(">");

                        if (idx1 > 0 && idx2 > 0) {
                            retStr = retStr + delimiter + addresses[i].substring(idx1 + 1, idx2);
                        }
                        delimiter = ",";
                    }
                }
            }
        }
        return retStr;
    }

}
