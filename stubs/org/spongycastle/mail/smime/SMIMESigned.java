/*
 * Stands in for org.spongycastle.mail.smime.SMIMESigned of Spongy Castle's S/MIME module
 * (bcmail, not served): the CMS signed data of a signed mail, either a multipart/signed
 * (detached signature over the first part) or an application/pkcs7-mime signed-data part
 * (the content inside the signature).
 */
package org.spongycastle.mail.smime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.SignerInformationStore;
import org.spongycastle.util.Store;

public class SMIMESigned {

	private final CMSSignedData mSigned;
	private final MimeBodyPart mContent;

	public SMIMESigned(MimeMultipart message) throws MessagingException, CMSException, SMIMEException {
		mContent = (MimeBodyPart) message.getBodyPart(0);
		mSigned = new CMSSignedData(new CMSProcessableByteArray(SMIMEUtil.toCanonicalBytes(mContent)),
				readAll(message.getBodyPart(1)));
	}

	public SMIMESigned(Part message) throws MessagingException, CMSException, SMIMEException {
		mSigned = new CMSSignedData(readAll(message));
		mContent = new MimeBodyPart(new ByteArrayInputStream((byte[]) mSigned.getSignedContent().getContent()));
	}

	public Store<X509CertificateHolder> getCertificates() {
		return mSigned.getCertificates();
	}

	public SignerInformationStore getSignerInfos() {
		return mSigned.getSignerInfos();
	}

	/** The signed body part. */
	public MimeBodyPart getContent() {
		return mContent;
	}

	private static byte[] readAll(Part part) throws MessagingException, SMIMEException {
		try (InputStream in = part.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return out.toByteArray();
		} catch (IOException e) {
			throw new SMIMEException("can't read signature", e);
		}
	}
}
