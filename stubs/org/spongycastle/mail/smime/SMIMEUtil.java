/*
 * Stands in for org.spongycastle.mail.smime.SMIMEUtil of Spongy Castle's S/MIME module
 * (bcmail, not served): MIME body parts to and from the bytes CMS works on.
 */
package org.spongycastle.mail.smime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.spongycastle.cms.CMSTypedStream;

public class SMIMEUtil {

	/** The MIME body part held in a decrypted (or encapsulated) CMS content stream. */
	public static MimeBodyPart toMimeBodyPart(CMSTypedStream content) throws SMIMEException {
		try {
			return new MimeBodyPart(content.getContentStream());
		} catch (MessagingException e) {
			throw new SMIMEException("can't read MIME body part", e);
		}
	}

	/**
	 * The part as it goes on the wire, headers brought up to date, lines ending in CRLF
	 * (the canonical form that is signed or enveloped).
	 */
	static byte[] toCanonicalBytes(MimeBodyPart part) throws SMIMEException {
		try {
			new HeaderUpdater(part);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			part.writeTo(bytes);
			byte[] in = bytes.toByteArray();
			ByteArrayOutputStream out = new ByteArrayOutputStream(in.length + in.length / 32);
			for (int i = 0; i < in.length; i++) {
				byte b = in[i];
				if (b == '\n' && (i == 0 || in[i - 1] != '\r'))
					out.write('\r');
				out.write(b);
				if (b == '\r' && (i + 1 == in.length || in[i + 1] != '\n'))
					out.write('\n');
			}
			return out.toByteArray();
		} catch (MessagingException | IOException e) {
			throw new SMIMEException("can't write MIME body part", e);
		}
	}

	/** Runs the (protected) header update of a part without making it a child of this holder. */
	private static class HeaderUpdater extends MimeMultipart {
		HeaderUpdater(MimeBodyPart part) throws MessagingException {
			parts.add(part);
			updateHeaders();
		}
	}
}
