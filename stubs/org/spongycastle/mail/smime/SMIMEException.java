/*
 * Stands in for org.spongycastle.mail.smime.SMIMEException of Spongy Castle's S/MIME module
 * (bcmail, not served): the failure of an S/MIME operation.
 */
package org.spongycastle.mail.smime;

public class SMIMEException extends Exception {

	public SMIMEException(String msg, Exception cause) {
		super(msg, cause);
	}
}
