// Stand-in for Android's MediaStore provider (authority "media"), which Robolectric does not have:
// a small file-backed ContentProvider. insert adds a row and a file under the app's files dir
// (media/<id>); openFile opens that file; query gives the row's columns, _ID and SIZE (the file's
// length) for one item or for a collection (its non-pending rows, as MediaStore does); update
// changes the row; delete removes row and file. Register it with
// Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
package host;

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
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps each item's columns in an in-memory map under an id from a counter that starts at 1, and
 * stores the inserting URI's path in each row as the collection that item belongs to.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final String COLLECTION = "collection";
    private final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    private static long idOf(Uri uri) {
        try {
            return ContentUris.parseId(uri);
        } catch (NumberFormatException | UnsupportedOperationException e) {
            return -1;
        }
    }

    private File fileOf(long id) {
        File dir = new File(getContext().getFilesDir(), "media");
        dir.mkdirs();
        return new File(dir, Long.toString(id));
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        ContentValues row = new ContentValues(values);
        row.put(COLLECTION, uri.getPath());
        rows.put(id, row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        long id = idOf(uri);
        if (!rows.containsKey(id)) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(fileOf(id), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * The selection, its arguments and the sort order are all ignored, unlike MediaStore, which
     * filters and orders rows by them.
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
                                     String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : new String[]{MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.SIZE};
        List<Long> ids = new ArrayList<>();
        long id = idOf(uri);
        if (rows.containsKey(id)) {
            ids.add(id);
        } else {
            for (Map.Entry<Long, ContentValues> e : rows.entrySet()) {
                Integer pending = e.getValue().getAsInteger(MediaStore.MediaColumns.IS_PENDING);
                if (uri.getPath().equals(e.getValue().getAsString(COLLECTION))
                        && (pending == null || pending == 0)) {
                    ids.add(e.getKey());
                }
            }
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        for (long rowId : ids) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                if (MediaStore.MediaColumns._ID.equals(columns[i])) {
                    values[i] = rowId;
                } else if (MediaStore.MediaColumns.SIZE.equals(columns[i])) {
                    values[i] = fileOf(rowId).length();
                } else {
                    values[i] = rows.get(rowId).get(columns[i]);
                }
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    /**
     * The selection is ignored and only an item URI can match, so a collection URI changes nothing
     * and gives 0, unlike MediaStore, which applies the selection to the collection.
     */
    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = rows.get(idOf(uri));
        if (row == null) {
            return 0;
        }
        row.putAll(values);
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        long id = idOf(uri);
        if (rows.remove(id) == null) {
            return 0;
        }
        fileOf(id).delete();
        return 1;
    }

    @Override
    public synchronized String getType(Uri uri) {
        ContentValues row = rows.get(idOf(uri));
        return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
    }
}
