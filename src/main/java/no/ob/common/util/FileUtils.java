/*
 * Static helpers for copying streams and files, reading text, locating app and asset files,
 * splitting file names and choosing a MIME type from a file suffix. copyFile, readText and
 * readBytes all go through copyStream, which closes both streams when it finishes, while
 * rawCopyStream leaves them open for the caller. The name helpers differ in how they treat
 * directories and leading dots.
 */
package no.ob.common.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils
{

   /**
    * Both the try-with-resources and copyStream close the streams; closing a file stream twice has
    * no further effect.
    */
   public static void copyFile(String from, String to) throws IOException {
      try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
         copyStream(in, out);
      }
   }

   public static void copyFile(File from, File to) throws IOException {
      try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
         copyStream(in, out);
      }
   }

   /**
    * Copies in 1024-byte chunks until read reports end of stream, then closes both streams in the
    * finally block even after a failure, so callers must not reuse either stream.
    */
   public static void copyStream(InputStream in, OutputStream out) throws IOException {
      byte[] b = new byte[1024];
      int len;
      try {
         while ((len = in.read(b)) > 0) {
            out.write(b, 0, len);
         }
      } finally {
         in.close();
         out.close();
      }
   }

   /**
    * Same loop, but both streams stay open, so the caller must close them.
    */
   public static void rawCopyStream(InputStream in, OutputStream out) throws IOException {
      byte[] b = new byte[1024];
      int len;
      while ((len = in.read(b)) > 0) {
         out.write(b, 0, len);
      }
   }

   /**
    * Deletes only the direct children: File.delete fails on a non-empty subdirectory and each
    * result is ignored, and listFiles gives null when folder is not a readable directory.
    */
   public static void deleteAllFiles(File folder) {
      File[] files = folder.listFiles();
      if (files == null) return;
      for (File file : files) {
         file.delete();
      }
   }

   /**
    * Shared public folder for a type name such as Environment.DIRECTORY_DOWNLOADS; the folder may
    * not exist yet.
    */
   public static File externalPath(String name) {
      return Environment.getExternalStoragePublicDirectory(name);
   }

   /**
    * Builds a path in the app's private files directory without creating anything.
    */
   public static File dataPath(Context context, String name) {
      return new File(context.getFilesDir(), name);
   }

   /**
    * The caller must close the returned stream.
    */
   public static InputStream assetPath(Context context, String name) throws IOException {
      AssetManager am = context.getAssets();
      return am.open(name);
   }

   public static String[] assetList(Context context, String name) throws IOException {
      AssetManager am = context.getAssets();
      return am.list(name);
   }

   /**
    * Drops directories and the last extension, so a/b.tar.gz gives b.tar; since ix must be above
    * 0, a leading-dot name such as .profile stays whole.
    */
   public static String getBaseFile(String pname) {
      File f = new File(pname);
      String s = f.getName();
      // Cut extension
      int ix = s.lastIndexOf('.');
      if (ix > 0) s = s.substring(0, ix);
      return s;
   }

   public static String getBasePath(String pname) {
      File f = new File(pname);
      String s = f.getAbsolutePath();
      // Keeps the absolute path and drops the last extension: "/x/report.pdf" gives "/x/report".
      // Only a dot in the file name counts, and a leading one (".profile") is kept.
      int ix = s.lastIndexOf('.');
      if (ix > s.lastIndexOf(File.separatorChar) + 1) s = s.substring(0, ix);
      return s;
   }

   /**
    * There is no directory check, so /x.y/file gives y/file; a name with no dot, or only a leading
    * one, gives an empty string.
    */
   public static String getExtention(String fname) {
      String ext = "";
      // Text after the last dot
      int ix = fname.lastIndexOf('.');
      if (ix > 0) {
         ext = fname.substring(ix + 1);
      }
      return ext;
   }

   /**
    * Overwrites the file; getBytes uses the platform default charset, which is UTF-8 on Android
    * and so matches readText.
    */
   public static void makeTextFile(File file, String message) throws IOException {
      FileOutputStream out = new FileOutputStream(file);
      out.write(message.getBytes());
      out.close();
   }

   /**
    * Reads the whole stream into memory, closing it, and decodes the bytes as UTF-8.
    */
   public static String readText(InputStream in) throws IOException {
      byte[] buffer = readBytes(in);
      return new String(buffer, "UTF-8");
   }

   private static byte[] readBytes(InputStream inputStream) throws IOException {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      copyStream(inputStream, buffer);
      return buffer.toByteArray();
   }

   /**
    * Like getBasePath but without making the path absolute: dir/file.txt gives dir/file, while
    * dir.d/file and .profile come back unchanged.
    */
   public static String stripExt(String fileName) {
      int ix = fileName.lastIndexOf('.');
      if (ix > fileName.lastIndexOf(File.separatorChar) + 1) {
         fileName = fileName.substring(0, ix);
      }
      return fileName;
   }

   /**
    * Any path gives text/plain when is2bopened is false. Otherwise the lower-cased path is tested
    * suffix by suffix and the first match wins, so order matters: .tgz is caught before .gz, while
    * a.tar.gz gets application/x-gzip.
    */
   public static String getMime(String filepath, boolean is2bopened) {
      String mime_type = "*/*";
      String lc = filepath.toLowerCase();

      if (is2bopened) {
         if (lc.endsWith(".pdf")) {
            mime_type = "application/pdf";
         } else if (lc.endsWith(".doc")) {
            mime_type = "application/msword";
         } else if (lc.endsWith(".docx")) {
            mime_type = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
         } else if (lc.endsWith(".tar")) {
            mime_type = "application/x-tar";
         } else if (lc.endsWith(".tgz")) {
            mime_type = "application/x-tgz";
         } else if (lc.endsWith(".gz")) {
            mime_type = "application/x-gzip";
         } else if (lc.endsWith(".bz2")) {
            mime_type = "application/x-bzip2";
         } else if (lc.endsWith(".zip")) {
            mime_type = "application/zip";
         } else if (lc.endsWith(".js")) {
            mime_type = "application/x-javascript";
         } else if (lc.endsWith(".crt") | lc.endsWith(".cer") | lc.endsWith(".der") | lc.endsWith(".pem")) {
            mime_type = "application/x-x509-ca-cert";
         } else if (lc.endsWith(".bin")) {
            mime_type = "application/octet-stream";
         } else if (lc.endsWith(".ps")) {
            mime_type = "application/postscript";
         } else if (lc.endsWith(".xls")) {
            mime_type = "application/vnd.ms-excel";
         } else if (lc.endsWith(".xlsx")) {
            mime_type = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
         } else if (lc.endsWith(".ppsx")) {
            mime_type = "application/vnd.openxmlformats-officedocument.presentationml.slideshow";
         } else if (lc.endsWith(".xlsx")) {
            mime_type = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
         } else if (lc.endsWith(".jpg") || lc.endsWith(".png") || lc.endsWith(".gif") || lc.endsWith(".jpeg") || lc.endsWith(".bmp") || lc.endsWith(".ico")) {
            mime_type = "image/*";
         } else if (lc.endsWith(".mkv")) {
            mime_type = "video/mkv";
         } else if (lc.endsWith(".mp4")) {
            mime_type = "video/mp4";
         } else if (lc.endsWith(".webm")) {
            mime_type = "video/webm";
         } else if (lc.endsWith(".avi") || lc.endsWith(".mpg") || lc.endsWith(".flv") || lc.endsWith(".mov") || lc.endsWith(".ogg") || lc.endsWith(".mkv")) {
            mime_type = "video/*";
         } else if (lc.endsWith(".mp3")) {
            mime_type = "audio/mpeg";
         } else if (lc.endsWith(".ogg")) {
            mime_type = "audio/ogg";
         } else if (lc.endsWith(".wav")) {
            mime_type = "audio/vnd.wave";
         } else if (lc.endsWith(".htm") || lc.endsWith(".html")) {
            mime_type = "text/html";
         } else if (lc.endsWith(".pps") || lc.endsWith(".ppt")) {
            mime_type = "application/vnd.ms-powerpoint";
         } else if (lc.endsWith(".weba") || lc.endsWith(".au") || lc.endsWith(".aif") || lc.endsWith(".wma") || lc.endsWith(".aiff")) {
            mime_type = "audio/*";
         } else if (lc.endsWith(".p7m")) {
            mime_type = "application/pkcs7-mime";
         } else if (lc.endsWith(".p7s")) {
            mime_type = "application/pkcs7-signature";
         } else if (lc.endsWith(".pgp")) {
            mime_type = "application/pgp-signature";
         } else if (lc.endsWith(".xml")) {
            mime_type = "application/xml";
         } else if (lc.endsWith(".epub")) {
            mime_type = "application/epub+zip";
         } else if (lc.endsWith(".apk")) {
            mime_type = "application/vnd.android.package-archive";
         } else if (lc.endsWith(".exe")) {
            mime_type = "application/octet-stream";
         } else if (lc.endsWith(".gtar")) {
            mime_type = "application/x-gtar";
         } else if (lc.endsWith(".mid") || lc.endsWith(".midi")) {
            mime_type = "audio/midi";
         } else if (lc.endsWith(".qt")) {
            mime_type = "video/quicktime";
         } else if (lc.endsWith(".sh")) {
            mime_type = "application/x-sh";
         } else if (lc.endsWith(".tif") || lc.endsWith(".tiff")) {
            mime_type = "image/tiff";
         } else if (lc.endsWith(".bin")) {
            mime_type = "application/octet-stream";
         } else if (lc.endsWith(".json")) {
            mime_type = "application/json";
         } else {
            mime_type = "text/*";
         }
      } else {
         mime_type = "text/plain";
      }

      return mime_type;
   }

}
