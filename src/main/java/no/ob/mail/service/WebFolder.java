/*
 * Presents one WebDAV inbox to JavaMail as a folder that holds only messages. connect stores the
 * host, port, inbox path and Basic credentials; open lists the collection with PROPFIND;
 * getMessage fetches a message by GET on first use and caches it; close(true) sends DELETE for
 * each cached message flagged DELETED. Each request opens and closes its own TLS socket, and the
 * folder tree operations give fixed answers or throw MethodNotSupportedException.
 */
package no.ob.mail.service;

// The inbox is the WebDAV collection https://<in-server>[:<port>]/<in-user>/inbox/ ; each member
// of it that is not a collection is one RFC 822 message. Basic auth with the in-user and password.

import android.util.Base64;

import com.sun.mail.util.ASCIIUtility;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.MethodNotSupportedException;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WebFolder extends Folder {

	private String mHost;
	private int mPort;
	private String mPath;
	private String mAuth;
	private boolean mOpen = false;
	/**
	 * Parallel lists indexed by message number minus one: the server path of each message, and its
	 * parsed message, which stays null until getMessage has read it.
	 */
	private ArrayList<String> mHrefs = new ArrayList<String>();
	private ArrayList<Message> mMessages = new ArrayList<Message>();

	public WebFolder(Store store) {
		super(store);
	}

	/** Server and login of WebDavStore's connect */
	boolean connect(String host, int port, String user, String password) {
		mHost = host;
		mPort = port;
		mPath = "/" + user + "/inbox/";
		// NO_WRAP keeps the token free of line breaks so it fits on the one Authorization header
		// line.
		mAuth = Base64.encodeToString((user + ":" + password).getBytes(),
				Base64.NO_WRAP);
		return true;
	}

	/** Lists the messages of the collection (PROPFIND, Depth 1) */
	@Override
	public void open(int mode) throws MessagingException {
		// The request runs before the lists are cleared, so a failed PROPFIND throws and leaves
		// the previous listing in place.
		byte[] xml = request("PROPFIND", mPath);
		mHrefs.clear();
		mMessages.clear();
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			NodeList rsp = f.newDocumentBuilder().parse(
					new ByteArrayInputStream(xml)).getElementsByTagNameNS(
					"DAV:", "response");
			URL base = new URL("https", mHost, mPort, mPath);
			for (int i = 0; i < rsp.getLength(); i++) {
				Element r = (Element) rsp.item(i);
				// Depth 1 also lists the inbox itself, whose resourcetype holds a collection
				// element, so that entry is skipped.
				if (r.getElementsByTagNameNS("DAV:", "collection").getLength() == 0) {
					String href = r.getElementsByTagNameNS("DAV:", "href").item(0)
							.getTextContent().trim();
					mHrefs.add(new URL(base, href).getFile());
					mMessages.add(null);
				}
			}
		} catch (Exception e) {
			throw new MessagingException("PROPFIND " + mPath, e);
		}
		this.mode = mode;
		mOpen = true;
	}

	/** Deletes the messages flagged DELETED when expunge */
	@Override
	public void close(boolean expunge) throws MessagingException {
		// With expunge false the loop never runs. Slots that were never fetched stay null, so only
		// messages read through getMessage can be flagged and deleted.
		for (int i = 0; expunge && i < mHrefs.size(); i++) {
			Message msg = mMessages.get(i);
			if (msg != null && msg.isSet(Flags.Flag.DELETED))
				request("DELETE", mHrefs.get(i));
		}
		mOpen = false;
	}

	@Override
	public boolean isOpen() {
		return mOpen;
	}

	@Override
	public int getMessageCount() {
		return mHrefs.size();
	}

	/** Reads message msgnum (from 1) as RFC 822 (GET) */
	@Override
	public Message getMessage(int msgnum) throws MessagingException {
		Message msg = mMessages.get(msgnum - 1);
		if (msg == null) {
			// The empty anonymous subclass reaches MimeMessage's protected constructor, which ties
			// the message to this folder and its number.
			msg = new MimeMessage(this, new ByteArrayInputStream(request("GET",
					mHrefs.get(msgnum - 1))), msgnum) {
			};
			mMessages.set(msgnum - 1, msg);
		}
		return msg;
	}

	/**
	 * One HTTP/1.0 request over TLS, giving the body of a 2xx answer.
	 * HttpURLConnection refuses the method PROPFIND.
	 */
	private byte[] request(String method, String path) throws MessagingException {
		try {
			SSLSocket s = (SSLSocket) HttpsURLConnection
					.getDefaultSSLSocketFactory().createSocket(mHost, mPort);
			try {
				SSLParameters p = s.getSSLParameters();
				// Makes the TLS handshake check the server certificate against the host name.
				p.setEndpointIdentificationAlgorithm("HTTPS");
				s.setSSLParameters(p);
				// HTTP/1.0 makes the server close the connection after its answer, so reading to
				// the end of the stream gets all of it; Depth 1 asks for the collection and its
				// direct members only.
				s.getOutputStream().write((method + " " + path
						+ " HTTP/1.0\r\nHost: " + mHost + ":" + mPort
						+ "\r\nAuthorization: Basic " + mAuth
						+ (method.equals("PROPFIND") ? "\r\nDepth: 1" : "")
						+ "\r\nContent-Length: 0\r\n\r\n").getBytes("UTF-8"));
				byte[] rsp = ASCIIUtility.getBytes(s.getInputStream());
				String head = new String(rsp, "ISO-8859-1");
				String status = head.substring(0, head.indexOf("\r\n"));
				// The second word of the status line is the code: HTTP/1.1 207 Multi-Status gives
				// 207 and passes, while a 401 or 404 throws.
				if (!status.split(" ")[1].startsWith("2"))
					throw new MessagingException(method + " " + path + ": " + status);
				return Arrays.copyOfRange(rsp, head.indexOf("\r\n\r\n") + 4, rsp.length);
			} finally {
				s.close();
			}
		} catch (IOException e) {
			throw new MessagingException(method + " " + path, e);
		}
	}

	@Override
	public String getName() {
		return "INBOX";
	}

	@Override
	public String getFullName() {
		return "INBOX";
	}

	@Override
	public Folder getParent() {
		return null;
	}

	@Override
	public boolean exists() {
		return true;
	}

	@Override
	public Folder[] list(String pattern) {
		return new Folder[0];
	}

	@Override
	public char getSeparator() {
		return '/';
	}

	@Override
	public int getType() {
		return HOLDS_MESSAGES;
	}

	@Override
	public boolean create(int type) {
		return false;
	}

	@Override
	public boolean hasNewMessages() {
		return false;
	}

	@Override
	public Folder getFolder(String name) throws MessagingException {
		throw new MethodNotSupportedException("getFolder");
	}

	@Override
	public boolean delete(boolean recurse) {
		return false;
	}

	@Override
	public boolean renameTo(Folder f) {
		return false;
	}

	@Override
	public Flags getPermanentFlags() {
		return new Flags(Flags.Flag.DELETED);
	}

	@Override
	public void appendMessages(Message[] msgs) throws MethodNotSupportedException {
		throw new MethodNotSupportedException("appendMessages");
	}

	@Override
	public Message[] expunge() throws MethodNotSupportedException {
		throw new MethodNotSupportedException("expunge");
	}
}
