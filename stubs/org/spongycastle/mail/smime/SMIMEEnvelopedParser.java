/*
 * Stands in for org.spongycastle.mail.smime.SMIMEEnvelopedParser of Spongy Castle's S/MIME
 * module (bcmail, not served): reads the CMS EnvelopedData of an application/pkcs7-mime mail.
 */
package org.spongycastle.mail.smime;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.spongycastle.cms.CMSEnvelopedDataParser;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.RecipientInformationStore;

public class SMIMEEnvelopedParser {

	private final CMSEnvelopedDataParser mParser;

	public SMIMEEnvelopedParser(MimeMessage message) throws MessagingException, CMSException, IOException {
		mParser = new CMSEnvelopedDataParser(message.getInputStream());
	}

	public RecipientInformationStore getRecipientInfos() {
		return mParser.getRecipientInfos();
	}
}
