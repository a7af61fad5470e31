/*
 * Stands in for org.spongycastle.mail.smime.SMIMEEnvelopedGenerator of Spongy Castle's S/MIME
 * module (bcmail, not served): encrypts a body part into an application/pkcs7-mime
 * enveloped-data part (RFC 5751 3.3), base64 CMS EnvelopedData.
 */
package org.spongycastle.mail.smime;

import java.io.IOException;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.util.ByteArrayDataSource;

import org.spongycastle.cms.CMSEnvelopedDataGenerator;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.RecipientInfoGenerator;
import org.spongycastle.operator.OutputEncryptor;

public class SMIMEEnvelopedGenerator {

	private static final String ENVELOPED_TYPE = "application/pkcs7-mime; name=\"smime.p7m\"; smime-type=enveloped-data";

	private final CMSEnvelopedDataGenerator mGen = new CMSEnvelopedDataGenerator();

	public void addRecipientInfoGenerator(RecipientInfoGenerator recipientInfoGen) {
		mGen.addRecipientInfoGenerator(recipientInfoGen);
	}

	public MimeBodyPart generate(MimeBodyPart content, OutputEncryptor encryptor) throws SMIMEException {
		try {
			// In this stub the whole EnvelopedData is encrypted and encoded here, so failures
			// arise from generate, whereas the library's class encrypts only when the returned
			// part is written out.
			byte[] data = mGen.generate(new CMSProcessableByteArray(SMIMEUtil.toCanonicalBytes(content)), encryptor).getEncoded();

			MimeBodyPart part = new MimeBodyPart();
			part.setDataHandler(new DataHandler(new ByteArrayDataSource(data, ENVELOPED_TYPE)));
			part.setHeader("Content-Type", ENVELOPED_TYPE);
			part.setHeader("Content-Transfer-Encoding", "base64");
			part.setHeader("Content-Disposition", "attachment; filename=\"smime.p7m\"");
			part.setHeader("Content-Description", "S/MIME Encrypted Message");
			return part;
		} catch (MessagingException | CMSException | IOException e) {
			throw new SMIMEException("can't envelope body part", e);
		}
	}
}
