package no.ob.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * A caller's database (a DbTool subclass, as Agents is) exports a table to CSV and imports it again,
 * and is backed up and restored.
 */
@RunWith(RobolectricTestRunner.class)
public class DbToolTest {
	static class Db extends DbTool {
		Db(Context c, String name) {
			super(c, name, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE items (Id INTEGER PRIMARY KEY, Name VARCHAR)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

		String rows(String table) {
			Cursor rs = query("SELECT * FROM " + table + " ORDER BY 1");
			String s = "";
			while (rs.moveToNext())
				s += rs.getString(0) + "=" + rs.getString(1) + " ";
			rs.close();
			return s;
		}
	}

	private Context mContext;
	private Db mDb;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mContext = RuntimeEnvironment.getApplication();
		mDb = new Db(mContext, "tool.db");
		mDb.sqlExec("INSERT INTO items VALUES (?, ?)", 1, "one");
		mDb.sqlExec("INSERT INTO items VALUES (?, ?)", 2, "two");
	}

	@Test
	public void csvExportThenImport() throws Exception {
		File csv = new File(mContext.getCacheDir(), "items.csv");
		assertTrue(mDb.exporting(csv, true));
		assertEquals("Id, Name\n1,one\n2,two\n", FileUtils.readText(new java.io.FileInputStream(csv)));

		// Into the same table: the header is checked and skipped, rows come back
		mDb.delete("items", null);
		assertTrue(mDb.importing(csv, true));
		assertEquals("1=one 2=two ", mDb.rows("items"));

		// Into a database without the table: the header names the columns of a new one
		Db other = new Db(mContext, "other.db");
		other.sqlExec("DROP TABLE items");
		assertTrue(other.importing(csv, true));
		assertEquals("1=one 2=two ", other.rows("items"));
		// Only .csv files are taken
		assertEquals(false, other.importing(new File(mContext.getCacheDir(), "items.txt"), true));
	}

	@Test
	public void backupThenRestore() throws Exception {
		File dir = new File(mContext.getCacheDir(), "backup");
		assertTrue(mDb.backup(dir));
		assertTrue(new File(dir, "tool.db").length() > 0);

		mDb.sqlExec("DELETE FROM items WHERE Id = ?", 2);
		mDb.close();
		assertTrue(mDb.restore(dir));
		assertEquals("1=one 2=two ", new Db(mContext, "tool.db").rows("items"));
	}
}
