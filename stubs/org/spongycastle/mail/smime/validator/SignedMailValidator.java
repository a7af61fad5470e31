/*
 * Stands in for org.spongycastle.mail.smime.validator.SignedMailValidator of Spongy Castle's
 * S/MIME module (bcmail, not served): checks each signature of a signed mail against the
 * signer's certificate and that certificate's path to a trust anchor of the PKIX parameters.
 * Paths are built by the "SC" provider. Revocation is not checked (no CRLs travel with the
 * mail, and nothing is fetched).
 */
package org.spongycastle.mail.smime.validator;

import java.security.cert.CertStore;
import java.security.cert.CertPathBuilder;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.SignerInformationStore;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.spongycastle.mail.smime.SMIMESigned;
import org.spongycastle.util.Store;

public class SignedMailValidator {

	private final SignerInformationStore mSigners;
	private final Store<X509CertificateHolder> mCertStore;
	private final List<X509Certificate> mCerts = new ArrayList<X509Certificate>();
	private final PKIXParameters mParam;
	private final JcaX509CertificateConverter mConverter = new JcaX509CertificateConverter();

	public SignedMailValidator(MimeMessage message, PKIXParameters param) throws SignedMailValidatorException {
		try {
			SMIMESigned signed = message.isMimeType("multipart/signed")
					? new SMIMESigned((MimeMultipart) message.getContent()) : new SMIMESigned(message);
			mSigners = signed.getSignerInfos();
			mCertStore = signed.getCertificates();
			for (X509CertificateHolder holder : mCertStore.getMatches(null))
				mCerts.add(mConverter.getCertificate(holder));
		} catch (Exception e) {
			throw new SignedMailValidatorException("not a readable signed mail: " + e.getMessage(), e);
		}
		mParam = param;
	}

	public SignerInformationStore getSignerInformationStore() {
		return mSigners;
	}

	public ValidationResult getValidationResult(SignerInformation signer) {
		try {
			Collection<X509CertificateHolder> matches = mCertStore.getMatches(signer.getSID());
			if (matches.isEmpty())
				return new ValidationResult(false);
			X509Certificate cert = mConverter.getCertificate(matches.iterator().next());
			return new ValidationResult(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)) && pathValid(cert));
		} catch (Exception e) {
			// a digest that does not match, a signature that can't be checked, no path to an anchor
			return new ValidationResult(false);
		}
	}

	/** True when the certificate leads, through the mail's certificates, to a trust anchor (else throws). */
	private boolean pathValid(X509Certificate cert) throws Exception {
		X509CertSelector target = new X509CertSelector();
		target.setCertificate(cert);
		PKIXBuilderParameters params = new PKIXBuilderParameters(mParam.getTrustAnchors(), target);
		params.setDate(mParam.getDate());
		params.setCertStores(mParam.getCertStores());
		params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(mCerts)));
		params.setRevocationEnabled(false);
		// Spongy Castle's own path builder ("SC", registered by the app's key store): the JDK's
		// refuses MD5 signed certificates, which the app makes
		CertPathBuilder.getInstance("PKIX", "SC").build(params);
		return true;
	}

	public static class ValidationResult {
		private final boolean mValid;

		ValidationResult(boolean valid) {
			mValid = valid;
		}

		/** True when the signature verifies and its certificate is trusted. */
		public boolean isValidSignature() {
			return mValid;
		}
	}
}
