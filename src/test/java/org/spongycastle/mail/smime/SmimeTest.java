/*
 * Creates a self-signed certificate and puts two messages through a trip to bytes and back. A text
 * part is signed into a multipart/signed message, and the signature must verify with that
 * certificate while the text comes back unchanged. A second text part is enveloped for the same
 * certificate, and it must decrypt with the matching private key back to the same text. The
 * provider is registered once before the test runs, and trip reparses a message so the checks see
 * only what survives writing and reading.
 */
package org.spongycastle.mail.smime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import no.ob.mail.service.crypto.CryptoUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.spongycastle.cert.jcajce.JcaCertStore;
import org.spongycastle.cms.CMSAlgorithm;
import org.spongycastle.cms.RecipientInformation;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.spongycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.spongycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.spongycastle.cms.jcajce.JceKeyTransRecipientId;
import org.spongycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.spongycastle.jce.provider.BouncyCastleProvider;

/** Signs and envelopes a body part with the S/MIME stand-ins and reads it back after a trip through bytes. */
public class SmimeTest {

	/**
	 * Two lines, so line ends are exercised; the enveloped check below turns CRLF back into LF
	 * before comparing.
	 */
	private static final String TEXT = "Hello S/MIME\nsecond line";
	private static final String DN = "CN=Test,E=test@example.org";
	/**
	 * A session built from empty properties, used only to build and parse messages in memory.
	 */
	private static final Session SESSION = Session.getInstance(new Properties());

	@BeforeClass
	public static void provider() {
		// Security.addProvider returns -1 and changes nothing when the provider is already
		// installed, so running this setup more than once does no harm.
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * Writes the whole message, headers included, and parses the bytes into a new message, so the
	 * checks cannot pass on in-memory objects alone.
	 */
	private static MimeMessage trip(MimeMessage msg) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		msg.writeTo(out);
		return new MimeMessage(SESSION, new ByteArrayInputStream(out.toByteArray()));
	}

	@Test
	public void signAndEnvelope() throws Exception {
		KeyPair kp = CryptoUtils.generateKeypair(2048);
		// The same key pair and name stand as both subject and issuer, so the certificate signs
		// itself; it serves as signer and as recipient below.
		X509Certificate cert = CryptoUtils.makeCertificate(kp, DN, kp, DN, 1);

		MimeBodyPart body = new MimeBodyPart();
		body.setText(TEXT);
		SMIMESignedGenerator gen = new SMIMESignedGenerator();
		// For SHA1withRSA the digest is SHA-1, which the generator turns into micalg=sha-1 in the
		// multipart's content type.
		gen.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setProvider(CryptoUtils.PROVIDER)
				.build("SHA1withRSA", kp.getPrivate(), cert));
		// Puts the certificate inside the signature as well.
		gen.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
		MimeMultipart signed = gen.generate(body);
		MimeMessage msg = new MimeMessage(SESSION);
		// Uses the multipart's own content type, so its boundary and micalg reach the message
		// header.
		msg.setContent(signed, signed.getContentType());
		msg.saveChanges();

		MimeMessage rx = trip(msg);
		assertTrue(rx.isMimeType("multipart/signed"));
		SMIMESigned smime = new SMIMESigned((MimeMultipart) rx.getContent());
		// Only one signer was added, so the first signer is the only one.
		SignerInformation signer = smime.getSignerInfos().getSigners().iterator().next();
		// Recomputes the digest over the canonical bytes of the received first part and checks it
		// against the signature.
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(CryptoUtils.PROVIDER).build(cert)));
		assertEquals(TEXT, smime.getContent().getContent());

		MimeBodyPart plain = new MimeBodyPart();
		plain.setText(TEXT);
		SMIMEEnvelopedGenerator env = new SMIMEEnvelopedGenerator();
		env.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert).setProvider(CryptoUtils.PROVIDER));
		MimeBodyPart enc = env.generate(plain, new JceCMSContentEncryptorBuilder(CMSAlgorithm.RC2_CBC).setProvider(CryptoUtils.PROVIDER).build());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Only the body part is written, not a message, so its headers become the top-level
		// headers of the message parsed below.
		enc.writeTo(out);

		MimeMessage erx = new MimeMessage(SESSION, new ByteArrayInputStream(out.toByteArray()));
		assertTrue(erx.getContentType().contains("enveloped-data"));
		// Picks the recipient entry by the certificate's issuer and serial number.
		RecipientInformation rec = new SMIMEEnvelopedParser(erx).getRecipientInfos().get(new JceKeyTransRecipientId(cert));
		// Decrypts with the private key and parses the recovered canonical bytes back into a body
		// part.
		MimeBodyPart dec = SMIMEUtil.toMimeBodyPart(rec.getContentStream(new JceKeyTransEnvelopedRecipient(kp.getPrivate()).setProvider(CryptoUtils.PROVIDER)));
		// the enveloped part is in canonical form: CRLF line ends
		assertEquals(TEXT, ((String) dec.getContent()).replace("\r\n", "\n"));
	}
}
