/*
 * Appends timestamped lines to a log file in a public external-storage folder, with a new file per
 * startLogging call. The open stream in mLog is the only state: while it is null, log and flush do
 * nothing, and close or a failed open returns to that state.
 */
package no.ob.common.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ObLogger
{
  private File mDirectory;
  private File mFile;

  private FileOutputStream mLog = null;
  private SimpleDateFormat mDateformat;

  public ObLogger( final String subdir, final boolean on) throws IOException
    {
    mDirectory = Environment.getExternalStoragePublicDirectory(subdir);
    mDirectory.mkdir();

    mDateformat = new SimpleDateFormat("dd-MM HH.mm.ss.SSS");

    if (on)
      startLogging();
    else
      close();
    }

    public boolean isLogging ()
      {
      return mLog!=null;
      }

    public void startLogging ()
      {
      try
        {
        final SimpleDateFormat dformat = new SimpleDateFormat("ddMMyyHHmmss");
        mFile = new File(mDirectory,dformat.format(new Date())+".log");
        // The earlier stream is closed before mLog is replaced. Names have one-second resolution,
        // so two starts in the same second share a file, and append mode keeps its earlier lines.
        close();
        mLog =  new FileOutputStream(mFile, true);
        }
      catch (final FileNotFoundException exc)
        {
        Log.e(this.getClass().getName(),"startLogging: "+exc.getMessage(),exc);
        // A failed open leaves isLogging false and makes log a no-op.
        mLog = null;
        }
      }

  @Override
public void finalize()
    {
    if (mLog!=null)
      close();
    }

  public void dateformat ( final String format )
    {
    mDateformat = new SimpleDateFormat(format);
    }

  public void log ( final String logged )
    {
    if (mLog!=null)
      try
        {
        // Each entry is the formatted time, a colon, a tab, the text and CRLF, encoded with the
        // platform default charset.
        final String s = mDateformat.format(new Date())+":\t"+logged+"\r\n";
        mLog.write(s.getBytes());
        }
      catch (final Exception e)
        {
        Log.i(this.getClass().getName(), "log: "+e.getMessage(),e);
        }
    }

  public void close ()
    {
    if (mLog!=null)
      try
        {
        mLog.close();
        // mLog is cleared only after a successful close; if close throws, the stream stays
        // referenced.
        mLog = null;
        }
      catch (final IOException e)
        {
        Log.i(this.getClass().getName(), "close: "+e.getMessage(),e);
        }
    }

  public void flush ()
    {
    if (mLog!=null)
      try
        {
        mLog.flush();
        }
      catch (final IOException e)
        {
        Log.e(this.getClass().getName(), "close: "+e.getMessage(),e);
        }
    }
}
