/*
 * Exposes a JavaMail store backed by a single WebFolder, which the constructor creates. The store
 * returns that folder as the default folder, for any URL lookup and for the name INBOX. Connecting
 * the store passes the host, port and credentials straight to that folder's connect.
 */
package no.ob.mail.service;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;

public class WebDavStore extends Store {
    private static final int INBOX = 0;
    private Folder[] mFolder = new WebFolder[1];

    public WebDavStore(Session session, URLName urlname) {
        super(session, urlname);
        mFolder[INBOX] = new WebFolder(this);
    }

    @Override
    public Folder getDefaultFolder() throws MessagingException {
        return mFolder[INBOX];
    }

    @Override
    public Folder getFolder(String name) throws MessagingException {
        // Any name other than the exact, case-sensitive INBOX yields null, not a new folder.
        return (name.equals("INBOX")) ? mFolder[INBOX] : null;
    }

    @Override
    public Folder getFolder(URLName url) throws MessagingException {
        return mFolder[INBOX];
    }

    @Override
    protected boolean protocolConnect(String host, int port, String user, String password) {
        return ((WebFolder) mFolder[INBOX]).connect(host, port, user, password);
    }
}
