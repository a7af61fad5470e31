/*
 * Stands in for org.spongycastle.mail.smime.validator.SignedMailValidatorException of Spongy
 * Castle's S/MIME module (bcmail, not served): a mail that can't be read as a signed mail.
 */
package org.spongycastle.mail.smime.validator;

public class SignedMailValidatorException extends Exception {

	public SignedMailValidatorException(String msg, Exception cause) {
		super(msg, cause);
	}
}
