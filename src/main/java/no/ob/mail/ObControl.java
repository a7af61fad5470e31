/*
 * Constants shared app-wide: ad SDK IDs, database file name, pro flag.
 */
package no.ob.mail;

public interface ObControl {
	public static final String APP_ID = "YOUR_APP_ID";
	public static final String DEVELOPER_ID = "YOUR_DEVELOPER_ID";
	public static final String DBNAME = "ob.db";
	public static final boolean PRO = false;
}
