/*
 * Builds, stores, sends and reads MIME mail for one account through JavaMail. The constructor
 * reads the account from MailAgent, turns it into Session properties and registers content
 * handlers. The static session it creates is shared by every instance and returned by
 * getMailSession. Outgoing mail is built by saveMail or create into mMail and marked with private
 * YSIGN/YENCRYPT headers; send later turns those markers into S/MIME signing or per-recipient
 * encryption via CryptoMail. receive copies the inbox into private app files and records each mail
 * through MailAgent, while the file constructor plus getBody walk a stored message and fill
 * mAttachments and mPictures for getAttachment and getPicture.
 */
package no.ob.mail.service;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.widget.Toast;

import com.sun.mail.imap.IMAPSSLStore;
import com.sun.mail.pop3.POP3SSLStore;
import com.sun.mail.util.BASE64DecoderStream;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.activation.CommandMap;
import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.activation.MailcapCommandMap;
import javax.activation.MimetypesFileTypeMap;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.URLName;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimePartDataSource;
import javax.mail.internet.MimeUtility;

import no.ob.common.edit.HtmlUtil;
import no.ob.common.util.FileUtils;
import no.ob.mail.Agents;
import no.ob.mail.mail.MailAgent;
import no.ob.mail.service.crypto.CryptoMail;

import org.spongycastle.cms.CMSException;
import org.spongycastle.mail.smime.SMIMEException;
import org.spongycastle.mail.smime.SMIMESigned;
import org.spongycastle.operator.OperatorCreationException;

/**
 * Being an Authenticator lets the instance be handed to Session.getInstance, so credential
 * requests from the shared session are answered by getPasswordAuthentication.
 */
public class ObMail extends javax.mail.Authenticator {

	/**
	 * Static, so each new ObMail replaces the session seen by every instance and by
	 * getMailSession.
	 */
	private static Session mSession;
	/**
	 * The message every other method works on: it is set by saveMail, create or the file
	 * constructor, changed by sign and send, and read by the getters. All getters except
	 * getFilename assume it is already set.
	 */
	private MimeMessage mMail = null;
	private boolean mDebuggable = false;

	/**
	 * Filled by getPart in the order parts are walked; that order is the index getAttachment uses.
	 */
	private ArrayList<Part> mAttachments = new ArrayList<Part>();
	/**
	 * Keyed by the raw Content-ID header value, so keys keep any angle brackets the header
	 * carries.
	 */
	private Hashtable<String, Part> mPictures = new Hashtable<String, Part>();

	/**
	 * English locale so day and month names parse whatever the device locale is; mailDate tries
	 * this pattern first and the no-weekday pattern after it.
	 */
	protected static final java.text.SimpleDateFormat mailFormat = new java.text.SimpleDateFormat(
			"EEE, d MMM yyyy HH:mm:ss Z", java.util.Locale.ENGLISH);
	protected static final java.text.SimpleDateFormat mailFormatNoWeekday = new java.text.SimpleDateFormat(
			"d MMM yyyy HH:mm:ss Z", java.util.Locale.ENGLISH);

	/**
	 * Defaults only: setProperties replaces both from the account types and from a ":port" suffix
	 * on the server name.
	 */
	private int mOutPort = 25;
	private int mInPort = 110;
	private static final String POP3 = "pop3";
	private static final String SMTP = "smtp";
	private static final String IMAP = "imap";
	public static final String MULTIPART = "multipart";
	public static final String MIXED = "mixed";
	public static final String ALTERNATIVE = "alternative";
	public static final String RELATED = "related";
	public static final String TEXT_HTML = "text/html";
	public static final String TEXT_PLAIN = "text/plain";
	public static final String SIGNED = "signed";

	private static final String CHARSET = "charset=";
	public static final String VCARD = "vcard";
	public static final String CALENDAR = "calendar";
	public static final String CONTACT = "contact";

	/**
	 * Marker headers set by saveMail and sign and removed by send before transmission; only their
	 * presence is checked, not their value.
	 */
	private static final String YENCRYPT = "YENCRYPT";
	private static final String YSIGN = "YSIGN";

	private static final String CONTENT_ID = "Content-ID";
	private static final String CONTENT_TYPE = "Content-Type";
	private static final String CONTENT_DISPOSITION = "Content-Disposition";
	private static final String CONTENT_DESCRIPTION = "Content-Description";
	private static final String CONTENT_ENCODING = "Content-Transfer-Encoding";
	private static final String ATTACHMENT = "attachment";
	private static final String APPLICATION = "application";
	private static final String ENVELOPED = "enveloped";
	private static final String MESSAGE_ID = "Message-ID";

	/**
	 * Header lookups in JavaMail ignore case, so these lower-case names find the To, Cc and Bcc
	 * headers; send and encryptAndSend use them to read and then strip recipients.
	 */
	private static final String TO = "to";
	private static final String CC = "cc";
	private static final String BCC = "bcc";

	private static final String UTF8 = "UTF-8";
	private static final String ISO_8859_1 = "ISO-8859-1";

	/**
	 * Transport protocol name passed to getTransport; setProperties sets it to "smtps" for the
	 * SSL-on-connect type and to "smtp" otherwise.
	 */
	private String mSmtp = SMTP;
	private String mFrom;
	private String mOutServer;
	private String mOutUser;
	private String mOutPassword;
	private String mInUser;
	private String mInServer;
	private String mInPassword;
	private int mInType;

	public static final int POP3_PORT = 110;
	public static final int IMAP_PORT = 143;
	public static final int POP_TLS_PORT = 995; // TLS
	public static final int IMAP_TLS_PORT = 993;
	public static final int SMTP_PORT = 25;
	public static final int SMTP_TLS_AUTH_PORT = 587;
	public static final int SMTP_TLS_PORT = 465;

	/**
	 * In milliseconds; it is written as the connection timeout into the session properties for
	 * most account types.
	 */
	private static final int CONNECT_TIMEOUT = 4000; // == 4 sec

	/**
	 * setProperties must run before Session.getInstance because it fills the server, user and port
	 * fields the rest of the class uses, and it throws when no account row exists. The handler
	 * registrations make text/calendar, text/vcard and text/contact parts decode to Strings like
	 * plain text.
	 */
	public ObMail() throws Exception {

		Properties props = setProperties(Agents.getContext());
		// create some properties and get the default Session
		mSession = Session.getInstance(props, this);

		// Adding the ics extension makes a FileDataSource for a .ics attachment report
		// text/calendar.
		MimetypesFileTypeMap mm = (MimetypesFileTypeMap) MimetypesFileTypeMap
				.getDefaultFileTypeMap();
		mm.addMimeTypes("text/calendar ics ICS");

		MailcapCommandMap mailcap = (MailcapCommandMap) MailcapCommandMap
				.getDefaultCommandMap();

		// Each entry maps a MIME type to a JavaMail content handler class; the three custom text
		// types reuse the plain-text handler.
		mailcap
				.addMailcap("text/calendar;; x-java-content-handler=com.sun.mail.handlers.text_plain");
		mailcap
				.addMailcap("text/vcard;; x-java-content-handler=com.sun.mail.handlers.text_plain");
		mailcap
				.addMailcap("text/contact;; x-java-content-handler=com.sun.mail.handlers.text_plain");

		mailcap
				.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
		mailcap
				.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
		mailcap
				.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
		mailcap
				.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
		mailcap
				.addMailcap("message/rfc822;; x-java-content- handler=com.sun.mail.handlers.message_rfc822");

		// Installs the extended map as the process-wide default, so every DataHandler created
		// afterwards uses it.
		CommandMap.setDefaultCommandMap(mailcap);
	}

	/**
	 * Loads a mail written earlier by saveMail or receive; filename is relative to the app's
	 * private file directory.
	 */
	public ObMail(String filename) throws Exception {
		this();
		// create a message
		FileInputStream fis = Agents.getContext().openFileInput(filename);
		mMail = new MimeMessage(mSession, fis);
		fis.close();
	}

	/**
	 * The body is wrapped in a one-part multipart so send can later take part 0 to sign. The
	 * message is written to "<fileId>.mail" in private storage, and that name is returned: fileId
	 * 42 gives "42.mail". Cc and Bcc are set only when non-empty, and To goes through getAddress,
	 * so a To shorter than five characters gives no To recipients.
	 */
	public String saveMail(int fileId, String to, String cc, String bcc,
			String subject, String body, String[] attachments, boolean sign,
			boolean encrypt) throws javax.mail.internet.AddressException,
			javax.mail.MessagingException, IOException,
			OperatorCreationException, KeyStoreException,
			NoSuchAlgorithmException, UnrecoverableKeyException,
			SMIMEException, NoSuchProviderException, CertificateException {

		mMail = new MimeMessage(mSession);
		MimeBodyPart mbp = getBodyPart(createMessage(to, cc, bcc, subject,
				body, attachments));

		// This single-part wrapper is what send expects at index 0 when the YSIGN marker is
		// present.
		MimeMultipart mp = new MimeMultipart();
		mp.addBodyPart(mbp);
		mMail.setContent(mp);

		// Only markers are written here; signing and encryption happen in send, so the saved file
		// holds the unprotected content.
		if (sign)
			mMail.setHeader(YSIGN, YSIGN);
		if (encrypt)
			mMail.setHeader(YENCRYPT, YENCRYPT);

		mMail.setFrom(new InternetAddress(mFrom));
		mMail.setRecipients(MimeMessage.RecipientType.TO, getAddress(to));
		if (cc != null && cc.length() > 0)
			mMail.setRecipients(MimeMessage.RecipientType.CC, getAddress(cc));
		if (bcc != null && bcc.length() > 0)
			mMail.setRecipients(MimeMessage.RecipientType.BCC, getAddress(bcc));

		mMail.setSubject(subject, UTF8);
		mMail.setSentDate(new Date());
		String filename = fileId + ".mail";
		mMail.setFileName(filename);

		FileOutputStream fos = Agents.getContext().openFileOutput(filename,
				Context.MODE_PRIVATE);
		// saveChanges runs before writeTo so headers derived from the content, such as Message-ID
		// and Content-Type, are written to the file.
		mMail.saveChanges();
		mMail.writeTo(fos);
		fos.close();

		return filename;
	}

	/**
	 * A String becomes a text/plain part, a MimeBodyPart is returned as it is, and anything else
	 * is cast to Multipart, so another type throws ClassCastException. These three cases match
	 * what createMessage returns.
	 */
	public static MimeBodyPart getBodyPart(Object obj)
			throws javax.mail.MessagingException {
		MimeBodyPart mbp = new MimeBodyPart();
		if (obj instanceof String)
			mbp.setContent(obj, "text/plain");
		else if (obj instanceof MimeBodyPart)
			mbp = (MimeBodyPart) obj;
		else
			mbp.setContent((Multipart) obj);
		return mbp;
	}

	/**
	 * Builds a single-part message with an explicit content type and no multipart wrapper, so sign
	 * must be called before send when the mail should be signed.
	 */
	public void create(Context ctx, String to, String subject, String body,
			String content, String filename)
			throws javax.mail.internet.AddressException,
			javax.mail.MessagingException, IOException {

		mMail = new MimeMessage(mSession);
		mMail.setFrom(new InternetAddress(mFrom));
		mMail.setRecipients(MimeMessage.RecipientType.TO, getAddress(to));
		mMail.setSubject(subject, UTF8);
		mMail.setSentDate(new Date());
		mMail.setFileName(filename);

		mMail.setContent(body, content);
		mMail.saveChanges();
		mMail.addHeader("ContentType", content);
	}

	// Has send sign the mail that create made: its content becomes the one part that send signs.
	public void sign() throws javax.mail.MessagingException, IOException {
		// Copies the current content with its own type into a new part, because send casts the
		// content to a multipart and signs its first part.
		MimeBodyPart mbp = new MimeBodyPart();
		mbp.setContent(mMail.getContent(), mMail.getContentType());
		MimeMultipart mp = new MimeMultipart();
		mp.addBodyPart(mbp);
		mMail.setContent(mp);
		mMail.setHeader(YSIGN, YSIGN);
	}

	/**
	 * Without attachments this returns what addBody gives: a String or an alternative multipart.
	 * With attachments it returns a mixed multipart with the body first and then one part per
	 * file, in array order. For example, an html body with two files gives
	 * mixed[alternative[plain, html], file1, file2].
	 */
	public Object createMessage(String to, String cc, String bcc,
			String subject, String body, String[] attachments)
			throws javax.mail.internet.AddressException,
			javax.mail.MessagingException, IOException {
		Object o = null;
		if (attachments != null && attachments.length > 0) {
			MimeMultipart ma = new MimeMultipart(MIXED);
			MimeBodyPart bp;

			o = ma;
			bp = new MimeBodyPart();
			Object o1 = addBody(body);
			String type = TEXT_PLAIN;

			// The multipart's own content type carries its boundary parameter, so it is reused
			// when the multipart is set as the part's content.
			if (!(o1 instanceof String)) {
				MimeMultipart mp = (MimeMultipart) o1;
				type = mp.getContentType();
			}
			bp.setContent(o1, type);
			ma.addBodyPart(bp);

			addAttachments(ma, attachments);

		} else {
			o = addBody(body);
		}
		return o;
	}

	/**
	 * HTML is detected only by the lower-case substring "<html". The alternative multipart puts
	 * the text version made by HtmlUtil first and the html last, since RFC 2046 orders
	 * alternatives from plainest to richest.
	 */
	private Object addBody(String s) throws javax.mail.MessagingException {
		Object o = s;
		if (s.indexOf("<html") >= 0) {
			MimeMultipart ma = new MimeMultipart(ALTERNATIVE);
			MimeBodyPart bplain = new MimeBodyPart();
			bplain.setContent(HtmlUtil.convertHTML(s), TEXT_PLAIN);
			ma.addBodyPart(bplain);

			addPictures(ma, s);

			o = ma;
		}
		return o;
	}

	/**
	 * Rewrites every local img tag to a bare cid reference, dropping its other attributes, and
	 * collects the picture names. It then adds either the plain html part or a related multipart
	 * holding the html first and one part per picture with a matching Content-ID.
	 */
	private void addPictures(MimeMultipart ma, String s)
			throws MessagingException {

		ArrayList<String> pictures = new ArrayList<String>();

		int spos = 0;
		int epos;

		while ((spos = s.indexOf("<img", spos)) > 0) {
			epos = s.indexOf('>', spos + 1);
			int idx = s.indexOf("src=", spos);
			// a tag without a usable src is skipped
			int next = spos + 1;
			// src counts only when it lies inside the tag. The character after "src=" is taken as
			// the quote, and the name runs to the next copy of it. For example, in <img width="5"
			// src="a.png">, ch is '"', picname is "a.png", and the tag becomes <img
			// src="cid:a.png">.
			if ((idx > 0) && epos > idx) {
				char ch = s.charAt(idx + 4);
				int idx2 = s.indexOf(ch, idx + 5);
				if (idx2 > 0) {
					String picname = s.substring(idx + 5, idx2);
					if (!picname.startsWith("http")) {
						if (picname.startsWith("cid:"))
							picname = picname.substring(4);

						// The rewrite changes the string length, so the end of the tag is searched
						// again from spos in the new text before scanning goes on after it.
						s = s.substring(0, spos) + "<img src=\"cid:"
								+ picname + "\">" + s.substring(epos + 1);
						epos = s.indexOf('>', spos); // the end of the new tag
						pictures.add(picname);
					}
					// Remote http pictures are left untouched but are still skipped past; a tag
					// with no src inside it only advances by one character.
					next = epos;
				}
			}
			spos = next;
		}

		MimeBodyPart bhtml = new MimeBodyPart();
		bhtml.setContent(s, TEXT_HTML);

		// With no local pictures, the html part goes straight into the alternative multipart
		// without a related wrapper.
		if (pictures.size() != 0) {
			MimeMultipart mr = new MimeMultipart(RELATED);
			mr.addBodyPart(bhtml);
			for (int i = 0; i < pictures.size(); i++) {
				MimeBodyPart p = new MimeBodyPart();
				String picname = pictures.get(i);

				// a bare name refers to the mail picture directory
				File file = new File(picname);
				// A name with a path separator is used as a path as it stands. A bare name with no
				// file in the picture directory is skipped silently, leaving its cid reference
				// unresolved in the html.
				if (picname.indexOf(File.separatorChar) < 0) {
					file = new File(Agents.getMailPictureDir(), picname);
					if (!file.exists())
						continue;
				}

				FileDataSource fds = new FileDataSource(file);
				// A picture whose part cannot be built is logged and left out, and the remaining
				// pictures are still added.
				try {
					p.setDataHandler(new DataHandler(fds));
					String mime = FileUtils.getMime(picname, true);
					p.setHeader(CONTENT_TYPE, mime);
					p.setHeader(CONTENT_ID, "<" + picname + ">");
					mr.addBodyPart(p);
				} catch (MessagingException e) {
					Log.e("addPictures", "Could not insert picture ("
							+ e.getMessage() + ", " + e.getCause() + "): "
							+ picname, e);
				}
			}

			MimeBodyPart bmr = new MimeBodyPart();
			bmr.setContent(mr);

			ma.addBodyPart(bmr);
		} else
			ma.addBodyPart(bhtml);
	}

	/**
	 * Adds one attachment part per path, in array order.
	 */
	private void addAttachments(MimeMultipart ma, String[] attachments)
			throws javax.mail.MessagingException, IOException {
		for (String s : attachments) {
			addAttachment(ma, s);
		}
	}

	/**
	 * The DataHandler reads the file only when the message is saved or written, so the file must
	 * still exist then. The attachment is named by the last path component only.
	 */
	public void addAttachment(MimeMultipart ma, String filename)
			throws MessagingException, IOException {
		BodyPart messageBodyPart = new MimeBodyPart();

		DataSource source = new FileDataSource(filename);
		messageBodyPart.setDataHandler(new DataHandler(source));
		messageBodyPart.setFileName(new File(filename).getName());
		ma.addBodyPart(messageBodyPart);
	}

	/**
	 * Connects with the outgoing credentials first, then acts on the markers: signing replaces the
	 * content with CryptoMail's signed multipart, and encryption then sends one separate message
	 * per recipient. Because signing runs before encryption, a mail with both markers is signed
	 * and then encrypted. The transport is closed in finally, even when sending fails.
	 */
	public void send() throws javax.mail.MessagingException, IOException,
			CertificateEncodingException, UnrecoverableKeyException,
			OperatorCreationException, KeyStoreException,
			NoSuchAlgorithmException, SMIMEException {

		Transport t = mSession.getTransport(mSmtp);
		try {
			t.connect(mOutServer, mOutPort, mOutUser, mOutPassword);

			String[] sign = mMail.getHeader(YSIGN);
			// setFileName in saveMail and create writes the file name into Content-Disposition,
			// and it is dropped here so the local file name is not sent.
			mMail.removeHeader(CONTENT_DISPOSITION);

			if (sign != null && sign.length > 0) {
				mMail.removeHeader(YSIGN);

				// Assumes the content is the multipart built by saveMail or sign; a message with
				// YSIGN and any other content fails with ClassCastException.
				MimeBodyPart mbp = (MimeBodyPart) ((MimeMultipart) mMail
						.getContent()).getBodyPart(0);
				MimeMultipart mp = CryptoMail.signMail(Agents.getContext(),
						mbp, mFrom);
				mMail.setContent(mp, mp.getContentType());
			}

			String[] encrypt = mMail.getHeader(YENCRYPT);
			if (encrypt != null && encrypt.length > 0) {
				mMail.removeHeader(YENCRYPT);
				// saveChanges runs once before the per-recipient loop so every encrypted copy gets
				// the same Message-ID through the copied header lines.
				mMail.saveChanges(); // sets Message-ID
				String[] recs;
				// encryptAndSend takes the receiver headers off mMail: Cc and Bcc are read first
				String[] ccs = mMail.getHeader(CC), bccs = mMail.getHeader(BCC);

				// Each header value may hold several comma-separated addresses; encryptAndSend
				// splits them with getAddress and sends them all the same encrypted copy.
				if ((recs = mMail.getHeader(TO)) != null) {
					for (String to : recs)
						encryptAndSend(t, mMail,
								MimeMessage.RecipientType.TO, to);
				}
				if ((recs = ccs) != null) {
					for (String cc : recs)
						encryptAndSend(t, mMail,
								MimeMessage.RecipientType.CC, cc);
				}
				if ((recs = bccs) != null) {
					for (String bcc : recs)
						encryptAndSend(t, mMail,
								MimeMessage.RecipientType.BCC, bcc);
				}
			} else {

				// Without encryption, every To, Cc and Bcc address is delivered in a single
				// sendMessage call.
				mMail.saveChanges(); // sets Message-ID
				t.sendMessage(mMail, mMail.getAllRecipients());
			}
		} finally {
			t.close();
		}
	}

	/**
	 * CryptoMail writes the encrypted form for the given recipient into a buffer, which is parsed
	 * back as a new message. The remaining headers of the source, such as From, Subject, Date and
	 * Message-ID, are then copied onto it, and only this recipient is set with the given type. Any
	 * failure is logged and rethrown as MessagingException, which stops send before the remaining
	 * recipients.
	 */
	private void encryptAndSend(Transport t, MimeMessage mail,
			Message.RecipientType type, String to) throws MessagingException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			CryptoMail.encryptMail(mail, to, out);
			MimeMessage m = new MimeMessage(mSession,
					new ByteArrayInputStream(out.toByteArray()));
			// The content and recipient headers are stripped from the source before copying, so
			// the new message keeps its own encrypted content headers and shows no other
			// recipients.
			mail.removeHeader(CONTENT_TYPE);
			mail.removeHeader(CONTENT_ENCODING);
			mail.removeHeader(CONTENT_DISPOSITION);
			mail.removeHeader(CONTENT_DESCRIPTION);
			mail.removeHeader(TO);
			mail.removeHeader(CC);
			mail.removeHeader(BCC);

			// copy header lines
			Enumeration<?> e = mail.getAllHeaderLines();
			while (e.hasMoreElements()) {
				String s = (String) e.nextElement();
				m.addHeaderLine(s);
			}

			InternetAddress[] address = getAddress(to);
			m.setRecipients(type, address);
			// Names the encrypted payload smime.p7m in the Content-Disposition.
			m.setFileName("smime.p7m");
			mMail.setSentDate(new Date());
			m.saveChanges();
			t.sendMessage(m, m.getAllRecipients());

		} catch (Exception e) {
			Log.e("encrypt mail ", e.getMessage(), e);
			throw new MessagingException(e.getMessage(), e);
		}
	}

	/**
	 * Returns at once and runs send on a lower-priority background thread; errors are only logged,
	 * so the caller gets no result or failure.
	 */
	public void sendDirect() {
		new Thread(new Runnable() {
			public void run() {
				android.os.Process
						.setThreadPriority(android.os.Process.THREAD_PRIORITY_LESS_FAVORABLE);
				try {
					send();
				} catch (Exception e) {
					Log.e("sendDirect", e.getMessage(), e);
				}
			}
		}).start();
	}

	/**
	 * Always answers with the incoming server's user and password, whichever protocol asks through
	 * the shared session.
	 */
	public PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(mInUser, mInPassword);
	}

	// start handling of a new mail
	public Message[] receive(Context ctx, MailAgent ma)
			throws SQLException, IOException, javax.mail.MessagingException {

		// POP3 and IMAP use the shared session and its properties. IMAP_TLS, HTTPS and every other
		// type, which includes the two POP3 TLS types, build a separate session from system
		// properties and a URLName carrying the port, so the timeouts set in setProperties do not
		// reach them.
		Store store;

		switch (mInType) {
		case Agents.InTypes.POP3:
			store = mSession.getStore(POP3);
			break;
		case Agents.InTypes.IMAP:
			store = mSession.getStore(IMAP);
			break;
		case Agents.InTypes.IMAP_TLS: { // IMAP over SSL
			Properties props = System.getProperties();
			Session session = Session.getInstance(props, null);
			URLName urln = new URLName("imap", mInServer, mInPort, null,
					mInUser, mInPassword);
			store = new IMAPSSLStore(session, urln);
			break;
		}
		case Agents.InTypes.HTTPS: { // WebDAV
			Properties props = System.getProperties();
			Session session = Session.getInstance(props, null);
			URLName urln = new URLName("webdav", mInServer, mInPort, null,
					mInUser, mInPassword);
			store = new WebDavStore(session, urln);
			break;
		}
		default: {
			Properties props = System.getProperties();

			Session session = Session.getInstance(props, null);
			URLName urln = new URLName("pop3", mInServer, mInPort, null,
					mInUser, mInPassword);

			store = new POP3SSLStore(session, urln);
		}

		}

		// Connects with the explicit server, user and password; the port comes from the session
		// properties or from the URLName.
		store.connect(mInServer, mInUser, mInPassword);
		Folder folder = store.getFolder("INBOX");
		if (folder == null)
			throw new IOException("No Inbox");
		// Read-write mode is needed because the loop below and the setFlags calls change message
		// flags.
		folder.open(Folder.READ_WRITE); /* Open in read-write mode */
		Message[] messages = folder.getMessages();

		// Prefetches envelopes and the X-mailer header for all messages in one request, so the
		// Date, From and Subject reads below avoid a server round trip per message.
		FetchProfile fp = new FetchProfile();
		fp.add(FetchProfile.Item.ENVELOPE);
		fp.add("X-mailer");
		folder.fetch(messages, fp);

		ArrayList<Message> unsaved = new ArrayList<Message>();
		// Each message is flagged DELETED in multi-account mode and SEEN otherwise. Messages at or
		// above the size limit are recorded with an empty file name; smaller ones are saved once
		// under a name derived from their Message-ID. Any exception puts the message in unsaved.
		for (Message msg : messages) {
			try {

				Date aDate = mailDate(msg);

				if (MailAgent.mMultiAccount)
					msg.setFlag(Flags.Flag.DELETED, true);
				else
					msg.setFlag(Flags.Flag.SEEN, true);
				// ignore large size mail
				if (msg.getSize() < Agents.getMaxMailSize()) {

					aDate = mailDate(msg);
					String[] id = msg.getHeader(MESSAGE_ID);
					if (id != null && id.length > 0) {
						int idx = id[0].lastIndexOf(File.separatorChar);
						String filename = id[0].substring(idx + 1);
						filename = filename.replaceAll("[^a-zA-Z0-9.-]", "_");

						File f = ctx.getFileStreamPath(filename);
						if (!f.exists()) { // already have email - don't
											// save
											// again
							FileOutputStream fos = ctx.openFileOutput(
									filename, Context.MODE_PRIVATE);
							msg.writeTo(fos);
							fos.close();

							String subj = msg.getSubject();
							if (subj == null)
								subj = "";

							// getFrom()[0] throws when there is no From address, and the catch
							// below then keeps the message on the server.
							ma.insertReceiveMail(MimeUtility.decodeText(msg
									.getFrom()[0].toString()), MimeUtility
									.decodeText(subj), aDate, filename);
						}
					}
				} else {
					Log.e("Large msg: ", msg.getSubject());
					ma.insertReceiveMail(MimeUtility.decodeText(msg.getFrom()[0]
							.toString()), MimeUtility.decodeText(msg
							.getSubject()), aDate, "");
					msg.setFlag(Flags.Flag.SEEN, true);
				}
			} catch (Exception e) {
				Log.e("Receive other ", e.getMessage(), e);
				// handle other exceptions
				unsaved.add(msg);
			}
		}

		// Flags all fetched messages in one call; afterwards the unsaved ones have DELETED cleared
		// so they stay on the server.
		if (MailAgent.mMultiAccount)
			folder.setFlags(messages, new Flags(javax.mail.Flags.Flag.DELETED),
					true); // set deleted
		else
			folder.setFlags(messages, new Flags(javax.mail.Flags.Flag.SEEN),
					true); // set read
		for (Message msg : unsaved)
			msg.setFlag(Flags.Flag.DELETED, false); // kept on the server

		// close(true) expunges every message still flagged DELETED.
		folder.close(true);
		store.close();
		return messages;
	}

	/**
	 * Falls back to the current time when the Date header is missing or no pattern fits. The parse
	 * exceptions are caught, so bad dates never stop receive.
	 */
	private Date mailDate(Message msg) throws javax.mail.MessagingException {
		Date aDate = new Date();
		String[] dates = msg.getHeader("Date");

		if (dates != null && dates[0] != null) {
			try {
				aDate = mailFormat.parse(dates[0]);
			} catch (Exception e2) {
				try {
					aDate = mailFormatNoWeekday.parse(dates[0]);
				} catch (Exception e3) {
					try {
						// The last attempt skips the first five characters, the length of a
						// weekday prefix such as "Tue, ", and parses the rest without a weekday.
						aDate = mailFormatNoWeekday.parse(dates[0].substring(5));
					} catch (Exception e4) {
						Log.d("receive date2", e4.getMessage(), e4);
					}
				}
			}
		}
		return aDate;
	}

	/**
	 * Copies the first account row into the fields, sets protocol properties for the outgoing type
	 * and then for the incoming type, and finally applies any host:port override. It throws when
	 * the account table has no row.
	 */
	private Properties setProperties(Context ctx) throws Exception {
		int outType;

		Properties props = new Properties();
		MailAgent ma = MailAgent.getInstance(ctx);

		Cursor rs = ma.getAccount();
		if (!rs.moveToFirst()) {
			rs.close();
			throw new Exception("Account is not set!");
		}

		mFrom = rs.getString(MailAgent.ACCOUNT_EMAIL);
		mInType = rs.getInt(MailAgent.ACCOUNT_INTYPE);
		mInServer = rs.getString(MailAgent.ACCOUNT_INSERVER);
		mInUser = rs.getString(MailAgent.ACCOUNT_INUSER);
		mInPassword = rs.getString(MailAgent.ACCOUNT_INPASSWORD);

		mOutServer = rs.getString(MailAgent.ACCOUNT_OUTSERVER);
		mOutUser = rs.getString(MailAgent.ACCOUNT_OUTUSER);
		mOutPassword = rs.getString(MailAgent.ACCOUNT_OUTPASSWORD);
		outType = rs.getInt(MailAgent.ACCOUNT_OUTTYPE);
		rs.close();

		// SSL from the start on 465 through the "smtps" protocol, STARTTLS on 587 with
		// authentication required, or plain SMTP on 25 for any other type.
		switch (outType) {
		case Agents.OutTypes.SMTP_TLS: // SMTP over SSL
			mOutPort = SMTP_TLS_PORT;
			props.put("mail.smtp.port", SMTP_TLS_PORT);
			props.put("mail.smtp.socketFactory.port", SMTP_TLS_PORT);
			props.put("mail.smtp.socketFactory.class",
					"javax.net.ssl.SSLSocketFactory");
			props.put("mail.smtp.ssl", "true");
			props.put("mail.smtp.auth", "false");
			props.put("mail.smtp.connectiontimeout", CONNECT_TIMEOUT);
			mSmtp = "smtps";
			break;
		case Agents.OutTypes.SMTP_AUTH_TLS: // SMTP with TLS and authentication
			mOutPort = SMTP_TLS_AUTH_PORT;
			props.put("mail.smtp.port", SMTP_TLS_AUTH_PORT);
			props.put("mail.smtp.socketFactory.port", SMTP_TLS_AUTH_PORT);
			props.put("mail.smtp.socketFactory.class",
					"javax.net.SocketFactory"); // TLS comes with STARTTLS
			props.put("mail.smtp.starttls.enable", "true");
			props.put("mail.smtp.starttls.required", "true");
			props.put("mail.smtp.auth", "true");
			props.put("mail.smtp.connectiontimeout", CONNECT_TIMEOUT);
			mSmtp = SMTP;
			break;

		default:
			mOutPort = SMTP_PORT;
			props.put("mail.smtp.port", SMTP_PORT);
			props.put("mail.smtp.socketFactory.port", SMTP_PORT);
			props.put("mail.smtp.socketFactory.class",
					"javax.net.SocketFactory");
			props.put("mail.smtp.auth", "false");
			props.put("mail.smtp.connectiontimeout", CONNECT_TIMEOUT);
			mSmtp = SMTP;
			break;
		}

		// Sets ports and socket factories for the incoming protocol; the POP3_TLS branch sets no
		// connection timeout.
		switch (mInType) {
		case Agents.InTypes.POP3_TLS: // POP3 over SSL
			mInPort = POP_TLS_PORT;
			props.put("mail.pop3.port", POP_TLS_PORT);
			props.put("mail.pop3.socketFactory.port", POP_TLS_PORT);
			props.put("mail.pop3.socketFactory.class",
					"javax.net.ssl.SSLSocketFactory");
			props.put("mail.pop3.auth", "false");
			props.put("mail.pop3.ssl", "true");
			break;
		case Agents.InTypes.POP3_AUTH_TLS: // POP3 over SSL with authentication
			mInPort = POP_TLS_PORT;
			props.put("mail.pop3.port", POP_TLS_PORT);
			props.put("mail.pop3.socketFactory.port", POP_TLS_PORT);
			props.put("mail.pop3.socketFactory.class",
					"javax.net.ssl.SSLSocketFactory");
			props.put("mail.pop3.auth", "true");
			props.put("mail.pop3.apop.enable", "true");
			props.put("mail.pop3.ssl", "true");
			props.put("mail.pop3.connectiontimeout", CONNECT_TIMEOUT);
			break;
		case Agents.InTypes.IMAP:
			mInPort = IMAP_PORT;
			props.put("mail.imap.port", IMAP_PORT);
			props.put("mail.imap.socketFactory.port", IMAP_PORT);
			props.put("mail.imap.socketFactory.class",
					"javax.net.SocketFactory");
			props.put("mail.imap.auth", "false");
			props.put("mail.imap.connectiontimeout", CONNECT_TIMEOUT);
			break;
		case Agents.InTypes.IMAP_TLS: // IMAP over SSL
			mInPort = IMAP_TLS_PORT;
			props.put("mail.imap.port", IMAP_TLS_PORT);
			props.put("mail.imap.socketFactory.port", IMAP_TLS_PORT);
			props.put("mail.imap.socketFactory.class",
					"javax.net.ssl.SSLSocketFactory");
			props.put("mail.imap.auth", "false");
			props.put("mail.imap.ssl", "true");
			props.put("mail.imap.connectiontimeout", CONNECT_TIMEOUT);
			break;
		default:
			mInPort = POP3_PORT;
			props.put("mail.pop3.port", POP3_PORT);
			props.put("mail.pop3.socketFactory.port", POP3_PORT);
			props.put("mail.pop3.socketFactory.class",
					"javax.net.SocketFactory");
			props.put("mail.pop3.auth", "false");
			props.put("mail.pop3.connectiontimeout", CONNECT_TIMEOUT);
			break;
		}

		props.put("mail.smtp.host", mOutServer);
		if (mDebuggable) {
			props.put("mail.debug", "true");
		}
		// With fallback off, a socket factory failure is not retried over a plain socket.
		props.put("mail.smtp.socketFactory.fallback", "false");
		props.put("mail.pop3.socketFactory.fallback", "false");
		props.put("mail.imap.socketFactory.fallback", "false");

		// Applied after the defaults so an explicit port wins: "host:2525" gives server "host" and
		// port 2525. A non-numeric port makes parseInt throw NumberFormatException, which escapes
		// the constructor.
		if (mOutServer.indexOf(':') > 0) { // port no in server name
			String[] s = mOutServer.split(":");
			mOutServer = s[0];
			mOutPort = Integer.parseInt(s[1].trim());
			props.put("mail.smtp.port", mOutPort);
			props.put("mail.smtp.socketFactory.port", mOutPort);
		}

		if (mInServer.indexOf(':') > 0) {
			String[] s = mInServer.split(":");
			mInServer = s[0];
			mInPort = Integer.parseInt(s[1].trim());
			// Only the IMAP and IMAP_TLS types write imap keys; every other incoming type writes
			// the pop3 keys.
			String in = (mInType == Agents.InTypes.IMAP || mInType == Agents.InTypes.IMAP_TLS) ? IMAP : POP3;
			props.put("mail." + in + ".port", mInPort);
			props.put("mail." + in + ".socketFactory.port", mInPort);
		}

		return props;
	}

	/**
	 * null or fewer than five characters gives an empty array. Otherwise the string is split on
	 * commas and each trimmed piece is parsed, so two comma-separated entries give two addresses,
	 * and a malformed one throws AddressException.
	 */
	private InternetAddress[] getAddress(String s)
			throws javax.mail.internet.AddressException {
		InternetAddress[] address;
		if (s == null)
			address = new InternetAddress[0];
		else if (s.length() < 5)
			address = new InternetAddress[0];
		else {
			String[] ss = s.split(",");
			address = new InternetAddress[ss.length];
			for (int i = 0; i < ss.length; i++)
				address[i] = new InternetAddress(ss[i].trim());
		}
		return address;
	}

	/**
	 * Returns the raw Date header text, or "" when it is missing or cannot be read.
	 */
	public String getDate() {
		try {
			String dates[] = mMail.getHeader("Date");
			if (dates != null && dates.length > 0) {
				return dates[0];
			}
		} catch (javax.mail.MessagingException e) {
		}
		return "";
	}

	public String getSubject() {
		String s = "";
		try {
			s = MimeUtility.decodeText(mMail.getSubject());
		} catch (Exception e) {
		}
		return s;
	}

	/**
	 * Decodes each From address, joins them with ", " and trims the trailing separator; it returns
	 * "" when there is no address or reading fails.
	 */
	public String getFrom() {
		String s = "";
		try {
			Address[] addr = mMail.getFrom();
			for (Address a : addr)
				s += MimeUtility.decodeText(a.toString()) + ", ";
		} catch (Exception e) {
			Log.e("getFrom", e.getMessage(), e);
		}
		if (s.length() > 2)
			s = s.substring(0, s.length() - 2);
		return s;
	}

	/**
	 * Double quotes are removed before decoding; a recipient type with no addresses gives "".
	 */
	public String getReceiver(Message.RecipientType type) {
		String s = "";
		try {
			Address[] addr = mMail.getRecipients(type);
			if (addr == null)
				return s;
			for (Address a : addr)
				s += MimeUtility.decodeText(a.toString().replace("\"", ""))
						+ ", ";
		} catch (Exception e) {
			Log.e("getReceiver", type + ": " + e.getMessage(), e);
		}
		if (s.length() > 2)
			s = s.substring(0, s.length() - 2);
		return s;
	}

	public String getFilename() throws javax.mail.MessagingException {
		return mMail != null ? mMail.getFileName() : "";
	}

	/**
	 * When keep is false, the attachment and picture lists and CryptoMail's state are reset first.
	 * Enveloped content is decrypted into a new message on the shared session. Signed content has
	 * its certificates saved, with errors only shown as a toast, and then the signed content is
	 * walked. The returned text prefers html, as chosen by getMultiPart.
	 */
	public String getBody(Context ct, MimeMessage mx, boolean keep)
			throws javax.mail.MessagingException, KeyStoreException,
			NoSuchAlgorithmException, UnrecoverableKeyException, IOException,
			CMSException, SMIMEException {

		String retval;

		if (!keep) {
			mAttachments.clear();
			mPictures.clear();
			CryptoMail.reset();
		}

		if (mx == null)
			mx = mMail;

		// Lower-cased so the enveloped and signed checks match in any letter case.
		String contentType = mx.getContentType().toLowerCase();

		if (contentType.indexOf(ENVELOPED) >= 0) {
			mx.saveChanges();
			MimeBodyPart res = CryptoMail.removeEnvelope(Agents.getContext(),
					mx, mFrom);
			contentType = res.getContentType();
			mx = new MimeMessage(getMailSession());

			Object ores = res.getContent();
			if (ores instanceof MimeMultipart)
				mx.setContent((MimeMultipart) ores);
			else
				mx.setContent(ores, res.getContentType());
		}

		// multipart/signed content is parsed from its multipart; any other signed type is treated
		// as opaque signed data read from the whole message.
		if (contentType.indexOf(SIGNED) >= 0) {
			SMIMESigned smime;
			if (contentType.indexOf("multipart") >= 0)
				smime = new SMIMESigned((MimeMultipart) mx.getContent());
			else
				smime = new SMIMESigned(mx);
			try {
				CryptoMail.saveCertificates(ct, smime);
			} catch (Exception e1) {
				Toast.makeText(ct, "Error in mail: " + e1.getMessage(),
						Toast.LENGTH_LONG).show();
			}
			MimeBodyPart res = smime.getContent();

			retval = getPart(ct, res, true);
		} else
			retval = getPart(ct, mx, true);
		return retval;
	}

	/**
	 * Sorts a part into attachment, nested multipart, text or stream. The top-level part (first
	 * true) has its disposition ignored, so only inner parts can be attachments by disposition
	 * alone. Attachment parts and parts kept only as pictures add no text.
	 */
	private String getPart(Context ct, Part p, boolean first)
			throws javax.mail.MessagingException, CMSException, SMIMEException,
			IOException {
		String retval = "";
		Object obj = p.getContent();

		String pct = p.getContentType();
		String pdis = "";

		if (!first)
			pdis = p.getDisposition();

		if (pdis == null)
			pdis = "";

		String id = "";
		String[] values = p.getHeader(CONTENT_ID);
		if (values != null)
			id = values[0];

		String enc = null;
		values = p.getHeader(CONTENT_ENCODING);
		if (values != null)
			enc = values[0];

		DataSource ds;
		MimeMultipart mp;

		// A data source over the raw part; it is used to reparse a multipart and to guess the
		// transfer encoding.
		ds = new MimePartDataSource((MimePart) p);

		// attachments ?
		if (pct.indexOf(APPLICATION) >= 0 || pct.indexOf(ATTACHMENT) >= 0
				|| pdis.indexOf(ATTACHMENT) >= 0 || pct.indexOf(CALENDAR) >= 0
				|| pct.indexOf(VCARD) >= 0 || pct.indexOf(CONTACT) >= 0) {

			// ok - add to attachment
			if (p.getFileName() == null)
				p.setFileName(CALENDAR);
			// A matching part without a file name is named "calendar" before it is stored.
			mAttachments.add(p);
		} else if (pct.indexOf(MULTIPART) >= 0) {
			// multipart message
			mp = new MimeMultipart(ds);
			// Parsing the part's raw data as a multipart does not rely on which object getContent
			// returns for it.
			retval = getMultiPart(ct, mp);
		} else if (obj instanceof MimeMultipart) {
			// also multipart message
			retval = getMultiPart(ct, (Multipart) obj);

		} else if (obj instanceof String) {
			// pure text - starts with html/plain
			retval = (String) obj;
		} else if (obj instanceof InputStream) {
			// could be attachment, picture or text
			InputStream stream;
			// With no Content-Transfer-Encoding header, the encoding is guessed from the data; a
			// BASE64DecoderStream is already decoded and is used as it is.
			if (enc == null) {
				enc = MimeUtility.getEncoding(ds);
			}
			if (obj instanceof BASE64DecoderStream)
				stream = (BASE64DecoderStream) obj;
			else
				stream = MimeUtility.decode((InputStream) obj, enc);

			// A picture is stored under its raw Content-ID and its bytes are also written to the
			// picture directory by handlePicture.
			if (pct.contains("image/") || id.indexOf("picture") >= 0) {
				mPictures.put(id, p);
				byte[] b = new byte[stream.available()];
				stream.read(b);

				handlePicture(ct, b, pct, id);
			}

			// Lines are read one by one and rejoined with CRLF, so any non-empty result ends in
			// CRLF. The charset comes from the content type and defaults to UTF-8.
			if (pct.contains("text/")) {
				BufferedReader br;
				String coding = charset(pct);
				// default UTF-8
				Charset chset = Charset.forName(UTF8);
				if (coding != null) {
					chset = Charset.forName(coding);
					if (chset == null)
						chset = Charset.forName(ISO_8859_1);
				}

				InputStreamReader is = new InputStreamReader(stream, chset);
				br = new BufferedReader(is);

				retval = "";
				String result;
				while ((result = br.readLine()) != null) {
					retval += result + "\r\n";
				}
			} else if (p.getFileName() != null) {
				// A non-text stream part with a file name becomes an attachment; one without a
				// name that is not a picture is dropped.
				mAttachments.add(p);
			}
			stream.close();
		}
		return retval;
	}

	/**
	 * Takes the text after "charset=" up to the next ';' or the end, in upper case and without
	 * quotes. For example, text/plain; charset="utf-8"; format=flowed gives "UTF-8". The match is
	 * case-sensitive, and null means there is no charset parameter.
	 */
	private String charset(String content) {
		String val = null;

		int idx = content.indexOf(CHARSET);
		if (idx >= 0) {
			int idx2 = content.indexOf(';', idx);
			if (idx2 > 0)
				val = content.substring(idx + CHARSET.length(), idx2);
			else
				val = content.substring(idx + CHARSET.length());
			val = val.toUpperCase().replace("\"", "");
		}

		return val;
	}

	/**
	 * An html part replaces what has been gathered so far, and so does any part whose text
	 * contains "<html"; other parts are appended. For example, alternative[plain, html] yields the
	 * html, and mixed[text, attachment] yields the text plus "". Nested multiparts recurse through
	 * getPart.
	 */
	private String getMultiPart(Context ct, Multipart parts)
			throws javax.mail.MessagingException, IOException, CMSException,
			SMIMEException {
		String retval = "";

		for (int i = 0; i < parts.getCount(); i++) {

			BodyPart part = parts.getBodyPart(i);

			if (part.getContentType().indexOf(TEXT_HTML) >= 0) {
				// html - prefer to pure text
				retval = getPart(ct, part, false);
			} else {
				String p = getPart(ct, part, false);
				if (p.indexOf("<html") >= 0) {
					// html - prefer to pure text
					retval = p;
				} else
					retval += p;
			}
		}
		pictureCnt(retval);

		return retval;
	}

	private void pictureCnt(String s) {
		int idx = 0;

		while ((idx = s.indexOf("cid:", idx)) >= 0)
			idx += 4;

	}

	public String getContentType() throws javax.mail.MessagingException {
		return mMail.getContentType();
	}

	/**
	 * getPart always passes a non-null id, "" when there is no Content-ID, so the name comes from
	 * the id. Surrounding quotes and angle brackets are removed, so "<img1.png>" becomes
	 * "img1.png", and any leading path is cut off. The file in the picture directory is
	 * overwritten if it exists, and errors are only logged.
	 */
	private void handlePicture(Context ctx, byte[] b, String contentType,
			String id) {
		try {
			Agents.getInstance(ctx);
			File pictureDir = Agents.getMailPictureDir();
			int idx = contentType.indexOf("name");
			String name = null;

			if (id != null)
				name = id;
			else if (idx > 0)
				name = contentType.substring(idx + 5);

			// remove surrounding " and remove <>
			name = name.replaceAll("(^\")|(\"$)|<|>", "");

			if (name != null) {
				int idx1 = name.lastIndexOf(File.separatorChar);
				if (idx1 > 0)
					name = name.substring(idx1 + 1);

				File file = new File(pictureDir.getAbsolutePath()
						+ File.separator + name);
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(b);
				fos.close();
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), "handlePicture " + e.getMessage(), e);
		}
	}

	/**
	 * An index past the end gives null, while a negative index throws.
	 */
	public Part getAttachment(int idx) {
		return idx >= mAttachments.size() ? null : mAttachments.get(idx);
	}

	/**
	 * The key must match the Content-ID header text exactly, brackets included.
	 */
	public Part getPicture(String key) {
		return mPictures.get(key);
	}

	/**
	 * Returns the session of the most recently constructed instance, or null before any has been
	 * constructed.
	 */
	public static Session getMailSession() {
		return mSession;
	}

}
