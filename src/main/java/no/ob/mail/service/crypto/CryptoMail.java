/*
 * Signs, verifies, encrypts and decrypts S/MIME mail through SpongyCastle, taking keys and
 * certificates from the shared ObKeyStore instance. All methods are static and leave their outcome
 * in static fields: the signed and encrypted flags, the last validation result, the last signer
 * certificate and an error text. The getters read these fields back afterwards. reset clears all
 * of them except the validation result, so the flags only accumulate between resets. Because the
 * state is static, every caller and thread sees the same values until the next reset or overwrite.
 */
package no.ob.mail.service.crypto;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import no.ob.mail.R;
import no.ob.mail.service.ObMail;

import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.cms.AttributeTable;
import org.spongycastle.asn1.cms.IssuerAndSerialNumber;
import org.spongycastle.asn1.smime.SMIMECapabilitiesAttribute;
import org.spongycastle.asn1.smime.SMIMECapability;
import org.spongycastle.asn1.smime.SMIMECapabilityVector;
import org.spongycastle.asn1.smime.SMIMEEncryptionKeyPreferenceAttribute;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaCertStore;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cms.CMSAlgorithm;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.RecipientId;
import org.spongycastle.cms.RecipientInformation;
import org.spongycastle.cms.RecipientInformationStore;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.SignerInformationStore;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.spongycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.spongycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.spongycastle.cms.jcajce.JceKeyTransRecipientId;
import org.spongycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.spongycastle.mail.smime.SMIMEEnvelopedGenerator;
import org.spongycastle.mail.smime.SMIMEEnvelopedParser;
import org.spongycastle.mail.smime.SMIMEException;
import org.spongycastle.mail.smime.SMIMESigned;
import org.spongycastle.mail.smime.SMIMESignedGenerator;
import org.spongycastle.mail.smime.SMIMEUtil;
import org.spongycastle.mail.smime.validator.SignedMailValidator;
import org.spongycastle.mail.smime.validator.SignedMailValidatorException;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.OutputEncryptor;
import org.spongycastle.util.Store;

public class CryptoMail {

    private final static String TAG = CryptoMail.class.getName();
    /**
     * The shared keystore is fetched once, when the class loads, and every method below reads keys
     * and certificates through it.
     */
    private static ObKeyStore mKs = ObKeyStore.getInstance();

    /**
     * Set by saveCertificates when a signature check fails or throws; only reset clears it.
     */
    private static String mErrorStr;
    /**
     * Holds the result for the last signer checked by verifySignedMail; reset leaves it untouched.
     */
    private static SignedMailValidator.ValidationResult mValidationResult = null;
    /**
     * Set by removeEnvelope, so callers can tell afterwards that the message was encrypted.
     */
    private static boolean mEncrypted = false;
    /**
     * Set by the keystore-based verifySignedMail and by saveCertificates.
     */
    private static boolean mSigned = false;
    /**
     * Certificate of the last signer handled by saveCertificates, read back through
     * getSignCertificate.
     */
    private static X509Certificate mCert = null;

    /**
     * Sign mail with a private certificate
     * @param context
     * @param mp
     * @param from
     * @return The signed Multipart
     * @throws CertificateEncodingException
     * @throws OperatorCreationException
     * @throws MessagingException
     * @throws SMIMEException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws UnrecoverableKeyException
     */
    public static MimeMultipart signMail(Context context, MimeBodyPart mp, String from) throws CertificateEncodingException, OperatorCreationException, MessagingException,
            SMIMEException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {

        // add default CAP Handlers (smime)
        MailcapCommandMap mailcap = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
        // Registers the S/MIME content handlers so JavaMail can write the signature parts. This
        // runs on every call, and the map is then installed as the process-wide default.
        mailcap.addMailcap("application/pkcs7-signature;; x-java-content-handler=org.spongycastle.mail.smime.handlers.pkcs7_signature");
        mailcap.addMailcap("application/pkcs7-mime;; x-java-content-handler=org.spongycastle.mail.smime.handlers.pkcs7_mime");
        mailcap.addMailcap("application/x-pkcs7-signature;; x-java-content-handler=org.spongycastle.mail.smime.handlers.x_pkcs7_signature");
        mailcap.addMailcap("application/x-pkcs7-mime;; x-java-content-handler=org.spongycastle.mail.smime.handlers.x_pkcs7_mime");
        mailcap.addMailcap("multipart/signed;; x-java-content-handler=org.spongycastle.mail.smime.handlers.multipart_signed");
        CommandMap.setDefaultCommandMap(mailcap);

        List<X509Certificate> certList = new ArrayList<X509Certificate>();
        // The certificate and the key are both looked up by the sender address, so the keystore
        // must hold a private entry under that alias.
        X509Certificate cert = (X509Certificate) mKs.getPrivateCertificate(context, from);
        PrivateKey privateKey = mKs.getPrivateKey(context, from);

        // find signing cert
        String signDN = cert.getIssuerDN().getName();
        // The E= value of the issuer DN names the alias of the issuing certificate, which is then
        // added to the chain. For example, an issuer DN ending in E=ca gives the alias ca.
        String issuer = CryptoUtils.findEntry(signDN);

        // The signer certificate goes first, then its issuer; both are embedded in the signature
        // so a receiver can build the chain.
        certList.add(cert);
        certList.add(mKs.getCertificate(issuer));

        Store certs = new JcaCertStore(certList);
        ASN1EncodableVector signedAttrs = new ASN1EncodableVector();
        SMIMECapabilityVector caps = new SMIMECapabilityVector();

        // The advertised symmetric algorithms travel as a signed attribute.
        caps.addCapability(SMIMECapability.dES_EDE3_CBC);
        caps.addCapability(SMIMECapability.rC2_CBC, 128);
        caps.addCapability(SMIMECapability.dES_CBC);

        signedAttrs.add(new SMIMECapabilitiesAttribute(caps));

        // Pairs the issuer DN with this certificate's serial number to mark the certificate that
        // recipients should use when encrypting to this sender.
        IssuerAndSerialNumber issAndSer = new IssuerAndSerialNumber(new X500Name(signDN), cert.getSerialNumber());

        signedAttrs.add(new SMIMEEncryptionKeyPreferenceAttribute(issAndSer));
        SMIMESignedGenerator gen = new SMIMESignedGenerator();

        // Signs with SHA-256 over RSA through the provider named in CryptoUtils and attaches both
        // signed attributes.
        gen.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setProvider(CryptoUtils.PROVIDER)
                .setSignedAttributeGenerator(new AttributeTable(signedAttrs))
                .build("SHA256withRSA", privateKey, cert));
        gen.addCertificates(certs);

        // Returns a multipart/signed holding the original part and a detached signature.
        return gen.generate(mp);
    }

    /**
     * Varify a signed mail
     * @param msg
     * @param param
     * @return True if all sign certificates were verified ok
     */
    public static boolean verifySignedMail(MimeMessage msg, PKIXParameters param) {
        try {
            boolean verify = true;
            // The validator checks both the signature and the certificate path against the given
            // PKIX parameters.
            SignedMailValidator validator = new SignedMailValidator(msg, param);

            Iterator<?> it = validator.getSignerInformationStore().getSigners().iterator();

            // Check all certificates for validation
            // All must be verified
            while (it.hasNext()) {
                SignerInformation signer = (SignerInformation) it.next();
                // Each signer's result overwrites the static field. After the loop it therefore
                // holds the last signer checked, or the first signer that failed.
                mValidationResult = validator.getValidationResult(signer);
                if (mValidationResult.isValidSignature()) {
                    verify = true;
                } else {
                    // Stops at the first invalid signer, so any later signers are never checked.
                    return false;
                }
            }
            // If there are no signers, the loop is skipped and true is returned.
            return verify;
        } catch (SignedMailValidatorException e) {
            // A validator failure counts as unverified and is not passed on to the caller.
            return false;
        }
    }

    /**
     * Verify a signed mail by getting trust anchors from the keystore
     * @param msg
     * @return True if all sign certificates were verified ok
     * @throws InvalidAlgorithmParameterException
     */
    public static boolean verifySignedMail(MimeMessage msg) throws InvalidAlgorithmParameterException {

        // The message is marked signed before checking, so getSigned reports true even when
        // verification fails or throws.
        mSigned = true;
        // Trust anchors come from ObKeyStore. PKIXParameters throws
        // InvalidAlgorithmParameterException if that set is empty.
        PKIXParameters params = new PKIXParameters(ObKeyStore.getTrustedAncors());

        return verifySignedMail(msg, params);
    }

    /**
     * Encrypt a mail with the recipient public key
     * @param mail
     * @param to
     * @param out
     * @throws KeyStoreException
     * @throws NoSuchProviderException
     * @throws MessagingException
     * @throws NoSuchAlgorithmException
     * @throws SMIMEException
     * @throws IOException
     * @throws CertificateException
     * @throws CMSException
     */
    public static void encryptMail(MimeMessage mail, String to, OutputStream out) throws KeyStoreException, NoSuchProviderException, MessagingException,
            NoSuchAlgorithmException, SMIMEException, IOException, CertificateException, CMSException {

        SMIMEEnvelopedGenerator encrypter = new SMIMEEnvelopedGenerator();
        // The recipient certificate is looked up by the bare address, after cleanAddress strips
        // any display name and angle brackets.
        X509Certificate cert = mKs.getCertificate(CryptoUtils.cleanAddress(to));

        if (cert == null) {
            throw new CertificateException("No Encrypt Certificate for " + to);
        }

        // Only one recipient info is added, so only the private key matching this certificate can
        // open the result.
        encrypter.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert).setProvider(CryptoUtils.PROVIDER));
        // The content is encrypted with AES-128 in CBC mode, and the recipient info wraps that
        // content key with the certificate's public key.
        OutputEncryptor encryptor = new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).setProvider(CryptoUtils.PROVIDER).build();
        // The part built from the message content by ObMail.getBodyPart is what gets enveloped;
        // the headers of the message itself stay outside the encryption.
        MimeBodyPart mbp = ObMail.getBodyPart(mail.getContent());
        MimeBodyPart mp = encrypter.generate(mbp, encryptor);

        // Only the enveloped part is written to the stream, not the original message headers.
        mp.writeTo(out);
    }

    /**
     * Remove the envelope from a mail using the private key
     * @param context
     * @param mail
     * @param alias The own address whose private key opens the envelope
     * @return The body of the mail
     * @throws MessagingException
     * @throws KeyStoreException
     * @throws IOException
     * @throws CMSException
     * @throws NoSuchAlgorithmException
     * @throws UnrecoverableKeyException
     * @throws SMIMEException
     */
    public static MimeBodyPart removeEnvelope(Context context, MimeMessage mail, String alias) throws MessagingException, KeyStoreException, IOException, CMSException,
            NoSuchAlgorithmException, UnrecoverableKeyException, SMIMEException {

        // Flagged before any parsing, so the flag stays set even if decryption fails.
        mEncrypted = true;

        // The own certificate identifies which recipient entry in the envelope belongs to this
        // alias.
        X509Certificate cert = (X509Certificate) mKs.getPrivateCertificate(context, alias);

        SMIMEEnvelopedParser parser = new SMIMEEnvelopedParser(mail);

        RecipientInformationStore recipients = parser.getRecipientInfos();
        RecipientId recId = new JceKeyTransRecipientId(cert);
        // Looks up the recipient entry by the issuer and serial number of that certificate.
        RecipientInformation recipient = recipients.get(recId);

        // If no entry matches, the first recipient in the envelope is tried with the same private
        // key.
        if (recipient == null) {
            Collection<?> c = recipients.getRecipients();
            Iterator<?> it = c.iterator();

            if (it.hasNext()) {
                recipient = (RecipientInformation) it.next();
            }
        }

        PrivateKey privatekey = mKs.getPrivateKey(context, alias);

        // Unwraps the content key with the private key, decrypts the content, and parses the
        // decrypted stream back into a MIME body part.
        return SMIMEUtil.toMimeBodyPart(recipient.getContentStream(new JceKeyTransEnvelopedRecipient(privatekey).setProvider(CryptoUtils.PROVIDER)));
    }

    /**
     * Save a certificate in the keystore
     * @param context
     * @param smime
     * @throws CertificateException
     */
    public static void saveCertificates(Context context, SMIMESigned smime) throws CertificateException {
        // The message is marked signed before any checks run.
        mSigned = true;

        Store certs = smime.getCertificates();
        SignerInformationStore signers = smime.getSignerInfos();
        Collection<?> signerList = signers.getSigners();

        for (Iterator<?> it = signerList.iterator(); it.hasNext();) {
            SignerInformation signer = (SignerInformation) it.next();
            // The signer ID selects the matching certificate among those embedded in the
            // signature, and only the first match is used.
            Collection<?> certCollection = certs.getMatches(signer.getSID());
            Iterator<?> certIt = certCollection.iterator();

            // The last signer processed stays in mCert, where getSignCertificate reads it.
            mCert = new JcaX509CertificateConverter().setProvider(CryptoUtils.PROVIDER).getCertificate((X509CertificateHolder) certIt.next());

            // The E= value of the certificate subject becomes the keystore alias.
            String alias = CryptoUtils.findEntry(mCert.getSubjectDN().getName());

            boolean verified;
            try {
                // Checks the signature only against the embedded certificate's public key; no
                // chain or trust check is made here.
                verified = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(CryptoUtils.PROVIDER).build(mCert));
            } catch (Exception e) {
                // Any verification error is kept as the error text and rethrown as
                // CertificateException, which ends the loop.
                mErrorStr = e.getMessage();
                throw new CertificateException(e.getMessage());
            }

            if (!verified) {
                // A bad signature records a localized message naming the signer's address but does
                // not throw, so the loop goes on.
                mErrorStr = context.getResources().getString(R.string.InvalSign, CryptoUtils.findEntry(mCert.getSubjectDN().getName()));
            } else {
                try {
                    // A valid signer's certificate is stored under its address unless that alias
                    // already holds a private key entry, so own keys are not overwritten.
                    if (!mKs.isKeyEntry(context, alias)) {
                        mKs.setCertificate(alias, mCert);
                    }
                } catch (KeyStoreException e) {
                    // A keystore failure is only logged, and the remaining signers are still
                    // handled.
                    Log.e(TAG, "saveCertificates " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Clears the per-message state except the validation result.
     */
    public static void reset() {
        mErrorStr = null;
        mSigned = false;
        mEncrypted = false;
        mCert = null;
    }

    public static SignedMailValidator.ValidationResult getValidationResult() {
        return mValidationResult;
    }

    public static String getError() {
        return mErrorStr;
    }

    public static boolean getEncrypted() {
        return mEncrypted;
    }

    /**
     * Stays true after a keystore-based verification or a saveCertificates call until reset.
     */
    public static boolean getSigned() {
        return mSigned;
    }

    public static X509Certificate getSignCertificate() {
        return mCert;
    }
}
