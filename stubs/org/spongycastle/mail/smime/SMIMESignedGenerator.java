/*
 * Stands in for org.spongycastle.mail.smime.SMIMESignedGenerator of Spongy Castle's S/MIME
 * module (bcmail, not served): makes a multipart/signed (RFC 5751) with a detached CMS
 * signature over the canonical bytes of the body part.
 */
package org.spongycastle.mail.smime;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.nist.NISTObjectIdentifiers;
import org.spongycastle.asn1.oiw.OIWObjectIdentifiers;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedDataGenerator;
import org.spongycastle.cms.SignerInfoGenerator;
import org.spongycastle.util.Store;

public class SMIMESignedGenerator {

	private static final String SIGNATURE_TYPE = "application/pkcs7-signature; name=smime.p7s";

	private final CMSSignedDataGenerator mGen = new CMSSignedDataGenerator();
	private String mMicalg = null;

	public void addSignerInfoGenerator(SignerInfoGenerator sigInfoGen) {
		mGen.addSignerInfoGenerator(sigInfoGen);
		// In this stub only the first signer's digest sets micalg; the Bouncy Castle generator
		// builds micalg from the digests of all its signers.
		if (mMicalg == null)
			mMicalg = micalg(sigInfoGen.getDigestAlgorithm().getAlgorithm());
	}

	public void addCertificates(Store certStore) throws SMIMEException {
		try {
			mGen.addCertificates(certStore);
		} catch (CMSException e) {
			throw new SMIMEException("can't add certificates", e);
		}
	}

	public MimeMultipart generate(MimeBodyPart content) throws SMIMEException {
		try {
			MimeMultipart mm = new MimeMultipart("signed; protocol=\"application/pkcs7-signature\"; micalg=" + mMicalg);
			mm.addBodyPart(content);
			byte[] signed = SMIMEUtil.toCanonicalBytes(content);
			byte[] signature = mGen.generate(new CMSProcessableByteArray(signed), false).getEncoded();

			MimeBodyPart sig = new MimeBodyPart();
			sig.setDataHandler(new DataHandler(new ByteArrayDataSource(signature, SIGNATURE_TYPE)));
			sig.setHeader("Content-Type", SIGNATURE_TYPE);
			sig.setHeader("Content-Transfer-Encoding", "base64");
			sig.setHeader("Content-Disposition", "attachment; filename=smime.p7s");
			sig.setHeader("Content-Description", "S/MIME Cryptographic Signature");
			mm.addBodyPart(sig);
			return mm;
		} catch (MessagingException | CMSException | java.io.IOException e) {
			throw new SMIMEException("can't sign body part", e);
		}
	}

	/** The micalg parameter name (RFC 5751 3.4.3.2) of a digest algorithm. */
	private static String micalg(ASN1ObjectIdentifier digest) {
		if (digest.equals(OIWObjectIdentifiers.idSHA1))
			return "sha-1";
		if (digest.equals(NISTObjectIdentifiers.id_sha224))
			return "sha-224";
		if (digest.equals(NISTObjectIdentifiers.id_sha256))
			return "sha-256";
		if (digest.equals(NISTObjectIdentifiers.id_sha384))
			return "sha-384";
		if (digest.equals(NISTObjectIdentifiers.id_sha512))
			return "sha-512";
		if (digest.equals(PKCSObjectIdentifiers.md5))
			return "md5";
		return "unknown";
	}
}
