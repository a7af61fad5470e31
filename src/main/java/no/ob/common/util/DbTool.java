/*
 * Wraps one SQLite database for a subclass that supplies its schema through onCreate and
 * onUpgrade. The constructor opens a writable connection into mDb, which every other method then
 * uses. Thin wrappers run SQL, queries, inserts, updates and deletes. backup and restore copy the
 * database file to or from a folder, and importing and exporting move a table to or from a CSV
 * file named after it. CSV import can also create the table, naming columns from the header and
 * typing them from the first data row.
 */
package no.ob.common.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Date;
import java.sql.Timestamp;

public abstract class DbTool extends SQLiteOpenHelper
{
   private static final int BUFFER = 4096;
   /**
    * Static, so it holds the context of the most recently constructed DbTool and is shared by all
    * instances.
    */
   protected static Context mContext;
   private static final String VARCHAR = "VARCHAR";
   private static final String INTEGER = "INTEGER";
   private static final String BLOB = "BLOB";
   /** Splits a CSV line at the commas outside double-quoted fields; the quotes stay on the fields. */
   protected static final String CSV_SPLIT = ",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)";
   protected SQLiteDatabase mDb = null;

   public DbTool(Context bc, String db, SQLiteDatabase.CursorFactory factory, int version)
   {
      super(bc, db, null, version);
      mContext = bc;
      // getWritableDatabase runs the subclass's onCreate or onUpgrade when needed, inside this
      // constructor and so before the subclass's own fields are initialised.
      mDb = getWritableDatabase();
   }

   public static Context getContext()
   {
      return mContext;
   }

   /**
    * Closes and clears mDb so the connection is released along with the object.
    */
   public void finalize()
   {
      if (null != mDb) mDb.close();
      mDb = null;
   }

   public void sqlExec(String string)
   {
      mDb.execSQL(string);
   }

   public void sqlExec(String string, Object... objects)
   {
      mDb.execSQL(string, objects);
   }

   /**
    * Any Throwable is discarded, so the caller cannot tell whether the statement ran.
    */
   public void execIgnore(String sql)
   {
      try
      {
         mDb.execSQL(sql);
      }
      catch (Throwable th)
      {
      }
   }

   public Cursor query(String s)
   {
      return mDb.rawQuery(s, null);
   }

   public Cursor query(String s, String[] sa)
   {
      return mDb.rawQuery(s, sa);
   }

   /**
    * Column names in t and values in os pair by position; like SQLiteDatabase.insert it returns
    * the new rowid, or -1 on error.
    */
   public long insrt(String s, String[] t, Object... os)
   {
      return mDb.insert(s, null, createValues(t, os));
   }

   /**
    * os needs at least as many entries as t or indexing throws. A type not listed, null included,
    * is cast to Integer: null stores SQL NULL, while a Boolean or Short throws ClassCastException.
    */
   private ContentValues createValues(String[] t, Object... os)
   {
      ContentValues cv = new ContentValues();
      int j = 0;
      for (String name : t)
      {
         Object o = os[j++];
         if (o instanceof String)
         {
            cv.put(name, (String) o);
         }
         else if (o instanceof byte[])
         {
            cv.put(name, (byte[]) o);
         }
         else if (o instanceof Long)
         {
            cv.put(name, (Long) o);
         }
         else if (o instanceof Float)
         {
            cv.put(name, (Float) o);
         }
         else if (o instanceof Double)
         {
            cv.put(name, (Double) o);
         }
         else
         {
            cv.put(name, (Integer) o);
         }
      }
      return cv;
   }

   public int delete(String table, String s)
   {
      return mDb.delete(table, s, null);
   }

   public int delete(String table, String s, String[] t)
   {
      return mDb.delete(table, s, t);
   }

   /**
    * The WHERE clause s gets no bound arguments, so it must carry its values inline and contain no
    * '?'.
    */
   public int update(String table, String s, String[] t, Object... os)
   {
      ContentValues cv = createValues(t, os);
      return mDb.update(table, cv, s, null);
   }

   public int update(String table, ContentValues v, String w, String... s)
   {
      return mDb.update(table, v, w, s);
   }

   /**
    * Expects the JDBC text yyyy-mm-dd hh:mm:ss[.f]; NULL or any other text yields the current time
    * instead of an error.
    */
   static public Timestamp getTimeStamp(Cursor rs, int i)
   {
      Timestamp ts;
      try
      {
         String s = rs.getString(i);
         ts = Timestamp.valueOf(s);
      }
      catch (Exception e)
      {
         ts = new Timestamp(System.currentTimeMillis());
      }
      return ts;
   }

   /**
    * Unlike getTimeStamp there is no fallback: NULL or text not in yyyy-mm-dd form throws.
    */
   static public Date getDate(Cursor rs, int i)
   {
      String s = rs.getString(i);
      return Date.valueOf(s);
   }

   /**
    * Copies the database file into folder pdb under the same file name, creating the folder;
    * returns false when storage is not mounted, the file is missing or the copy fails.
    */
   public boolean backup(File pdb)
   {
      boolean result = false;
      if (isSDCardWriteable())
      {
         String db_name = mDb.getPath();
         File data = new File(db_name);
         int ix = db_name.lastIndexOf('/');
         if (ix > 0) db_name = db_name.substring(ix + 1);

         if (!pdb.exists())
         {
            pdb.mkdirs();
         }

         if (data.exists())
         {
            File backupDB = new File(pdb, db_name);
            try
            {
               backupDB.createNewFile();
               FileUtils.copyFile(data, backupDB);
               result = true;
            }
            catch (Exception e)
            {
               Log.e(this.getClass().getName(), e.getMessage());
            }
         }
      }
      return result;
   }

   /**
    * Copies pdb/<database file name> over the database path; returns false when storage is not
    * mounted, no such backup exists or the copy fails.
    */
   public boolean restore(File pdb)
   {
      boolean result = false;
      if (isSDCardReadable())
      {
         String db_name = mDb.getPath();
         File data = new File(db_name);
         int ix = db_name.lastIndexOf('/');
         if (ix > 0) db_name = db_name.substring(ix + 1);

         File backupDB = new File(pdb, db_name);
         if (backupDB.exists())
         {
            try
            {
               FileUtils.copyFile(backupDB, data);
               result = true;
            }
            catch (Exception e)
            {
               Log.e(this.getClass().getName(), "restore: " + e.getMessage());
            }
         }
      }
      return result;
   }

   /**
    * Only names ending in lower-case .csv are read, so people.csv fills table people and any other
    * name returns false; fields are split on plain commas, not with CSV_SPLIT.
    */
   public boolean importing(File filename, boolean header)
   {
      boolean success = false;
      String n = filename.getName();
      try
      {
         if (n.endsWith(".csv"))
         {
            n = n.substring(0, n.length() - 4);
            importCsv(filename, n, header, ",");
            success = true;
         }
      }
      catch (Exception e)
      {
         Log.e(this.getClass().getName(), "Importing: " + e.getMessage(), e);
      }
      return success;
   }

   /**
    * Writes the table named by the file, minus .csv, into that file; other names return false
    * without writing.
    */
   public boolean exporting(File filename, boolean header)
   {
      boolean success = false;
      String n = filename.getName();
      try
      {
         if (n.endsWith(".csv"))
         {
            n = n.substring(0, n.length() - 4);
            exportCsv(filename, n, header);
            success = true;
         }
      }
      catch (Exception e)
      {
         Log.e(this.getClass().getName(), "Exporting: " + e.getMessage(), e);
      }
      return success;
   }

   /**
    * The header joins names with ", " but rows use ",", and fields are neither quoted nor escaped;
    * a NULL column comes out as the text null, as string concatenation and Writer.append give for
    * null.
    */
   private void exportCsv(File filename, String name, boolean header) throws IOException
   {
      FileWriter csvWriter = new FileWriter(filename);
      Cursor rs = mDb.rawQuery("SELECT * from " + quoteIdentifier(name), null);
      int cnt = rs.getColumnCount();
      if (header)
      {
         csvWriter.append(rs.getColumnName(0));
         for (int i = 1; i < cnt; i++)
         {
            csvWriter.append(", " + rs.getColumnName(i));
         }
         csvWriter.append("\n");
      }
      while (rs.moveToNext())
      {
         csvWriter.append(rs.getString(0));
         for (int i = 1; i < cnt; i++)
         {
            csvWriter.append("," + rs.getString(i));
         }
         csvWriter.append("\n");
      }
      rs.close();
      csvWriter.close();
   }

   /**
    * Closes both the reader and the stream when the import ends without an exception.
    */
   public void importCsv(InputStream in, String name, boolean header, String sep) throws Exception
   {
      BufferedReader csvReader = new BufferedReader(new InputStreamReader(in), BUFFER);
      importCsv(csvReader, name, header, sep);
      csvReader.close();
      in.close();
   }

   private void importCsv(File filename, String name, boolean header, String sep) throws Exception
   {
      BufferedReader csvReader = new BufferedReader(new FileReader(filename), BUFFER);
      importCsv(csvReader, name, header, sep);
      csvReader.close();
   }

   private void importCsv(BufferedReader csvReader, String name, boolean header, String sep) throws Exception
   {
      String s[] = null;
      int n = 0;
      int i = 0;

      // n is the target table's column count, 0 when the table does not exist.
      Cursor rs = mDb.rawQuery("PRAGMA table_info(" + quoteIdentifier(name) + ")", null);
      if (rs != null)
      {
         n = rs.getCount();
         rs.close();
      }

      for (String line = csvReader.readLine(); line != null; line = csvReader.readLine())
      {
         // split drops trailing empty fields, so "a,b," gives two values and its INSERT fails on a
         // three-column table.
         s = line.split(sep);

         // Only the first line can be a header; with header false it is inserted like any other
         // row, so the table must already exist.
         if (0 == i++)
         {
            if (header)
            {
               if (n != 0)
               {
                  // Existing table: header must match its column count
                  if (n != s.length) throw new Exception("Column mismatch in " + name);
                  continue;
               }
               // New table: the next line is read ahead as the first data row to type the columns
               // and then falls through to be inserted. With only a header in the file, no table
               // is created and the header's own INSERT fails and is logged.
               String h[] = s;
               line = csvReader.readLine();
               if (line != null)
               {
                  s = line.split(sep);
                  createTable(name, h, s);
               }
            }
         }

         // Insert the row, with the values bound as parameters
         String sql = "INSERT OR REPLACE INTO " + quoteIdentifier(name) + " VALUES (?";

         // One placeholder per field, all bound as strings, so values keep any quotes from the
         // file and SQLite's column affinity does the conversion.
         for (int j = 1; j < s.length; j++)
         {
            sql += ", ?";
         }
         sql += ")";

         try
         {
            // OR REPLACE lets a row that hits a unique key overwrite the old one; a row failing
            // for other reasons, such as a wrong field count, is logged and skipped while the
            // import goes on.
            mDb.execSQL(sql, s);
         }
         catch (Exception e)
         {
            Log.e(this.getClass().getName(), "Import CSV: " + e.getMessage());
         }
      }
      csvReader.close();
   }

   /**
    * The column count follows the data row s, so a header with fewer names throws
    * ArrayIndexOutOfBoundsException.
    */
   private void createTable(String name, String h[], String s[])
   {
      // Column names from the header, types guessed from the first data row
      String sql = "CREATE TABLE " + quoteIdentifier(name) + " (" + quoteIdentifier(h[0]) + " " + getColumnType(s[0]);

      int j;
      for (j = 1; j < s.length; j++)
      {
         sql += ", " + quoteIdentifier(h[j]) + " " + getColumnType(s[j]);
      }

      sql += ")";
      mDb.execSQL(sql);
   }

   private static String quoteIdentifier(String id)
   {
      // Trims, doubles embedded quotes and wraps the result in quotes, so the name a"b becomes
      // "a""b" and cannot end the identifier early.
      return "\"" + id.trim().replace("\"", "\"\"") + "\"";
   }

   /**
    * Only the first character counts: a quote or letter gives VARCHAR, a digit INTEGER, and
    * anything else, such as -5 or a double-quoted field, BLOB; an empty field throws
    * StringIndexOutOfBoundsException.
    */
   private String getColumnType(String v)
   {
      return v.charAt(0) == '\'' ?
         VARCHAR :
         Character.isLetter(v.charAt(0)) ?
            VARCHAR :
            Character.isDigit(v.charAt(0)) ?
               INTEGER :
               BLOB;
   }

   /**
    * Accepts only MEDIA_MOUNTED, so storage mounted read-only returns false here just as in
    * isSDCardWriteable.
    */
   private boolean isSDCardReadable()
   {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   private boolean isSDCardWriteable()
   {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   @Override
   public abstract void onCreate(SQLiteDatabase db);

   @Override
   public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

}
