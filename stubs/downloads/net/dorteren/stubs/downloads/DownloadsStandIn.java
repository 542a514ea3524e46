/*
 * Stand-in for the phone's Downloads collection (the MediaStore provider, a system app that
 * Robolectric lacks): keeps each inserted entry as a file with its display name and pending flag.
 * The console and the tests install it.
 */
package net.dorteren.stubs.downloads;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.TreeMap;

import org.robolectric.Robolectric;

public final class DownloadsStandIn extends ContentProvider {
  private static final Map<Long, Object[]> ENTRIES = new TreeMap<>();
  private static long lastId;

  public static void install() {
    ENTRIES.clear();
    Robolectric.setupContentProvider(DownloadsStandIn.class, MediaStore.AUTHORITY);
  }

  @Override public boolean onCreate() { return true; }

  /** The folder named by -Ddownloads.dir (the start's target/downloads), else one in the app's files. */
  private File folder() {
    String named = System.getProperty("downloads.dir");
    File dir = named != null ? new File(named) : new File(getContext().getFilesDir(), "Downloads");
    dir.mkdirs();
    return dir;
  }

  @Override public synchronized Uri insert(Uri uri, ContentValues values) {
    long id = ++lastId;
    String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
    Integer pending = values.getAsInteger(MediaStore.MediaColumns.IS_PENDING);
    ENTRIES.put(id, new Object[] {name, pending == null ? 0 : pending, new File(folder(), id + "-" + name)});
    return ContentUris.withAppendedId(uri, id);
  }

  @Override public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    Object[] e = ENTRIES.get(ContentUris.parseId(uri));
    if (e == null) throw new FileNotFoundException(uri.toString());
    return ParcelFileDescriptor.open((File) e[2], ParcelFileDescriptor.parseMode(mode));
  }

  @Override public synchronized int update(Uri uri, ContentValues values, String where, String[] args) {
    Object[] e = ENTRIES.get(ContentUris.parseId(uri));
    if (e == null) return 0;
    if (values.containsKey(MediaStore.MediaColumns.IS_PENDING)) e[1] = values.getAsInteger(MediaStore.MediaColumns.IS_PENDING);
    return 1;
  }

  @Override public synchronized int delete(Uri uri, String where, String[] args) {
    Object[] e = ENTRIES.remove(ContentUris.parseId(uri));
    if (e == null) return 0;
    ((File) e[2]).delete();
    return 1;
  }

  /** Every entry: _id, _display_name, is_pending and _data (the file). */
  @Override public synchronized Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
    // This stub ignores the projection, selection, selection arguments and sort order and returns
    // every entry, whereas MediaStore applies them.
    MatrixCursor c = new MatrixCursor(new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
        MediaStore.MediaColumns.IS_PENDING, MediaStore.MediaColumns.DATA});
    for (Map.Entry<Long, Object[]> e : ENTRIES.entrySet()) {
      c.addRow(new Object[] {e.getKey(), e.getValue()[0], e.getValue()[1], ((File) e.getValue()[2]).getPath()});
    }
    return c;
  }

  /**
   * Every uri gets the same fixed type here, where MediaStore reports each item's own MIME type.
   */
  @Override public String getType(Uri uri) { return "application/octet-stream"; }
}
