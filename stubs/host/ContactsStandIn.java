/* Stand-in for the device's contacts provider (authority com.android.contacts): the phone numbers of the
   address book in contacts.txt beside this class (a "name,number" row a line), read through Phone.CONTENT_URI
   and, for a typed query, Phone.CONTENT_FILTER_URI, which matches the start of the name or of its pinyin
   initials, or any part of the number. */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import net.sourceforge.pinyin4j.PinyinHelper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactsStandIn extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, data1 TEXT,"
                + " has_phone_number INTEGER DEFAULT 1, initials TEXT)");
        try {
            for (String line : Files.readAllLines(Paths.get("stubs/host/contacts.txt"), StandardCharsets.UTF_8)) {
                String[] row = line.split(",");
                ContentValues values = new ContentValues();
                values.put(Phone.DISPLAY_NAME, row[0]);
                values.put(Phone.NUMBER, row[1]);
                values.put("initials", initials(row[0]));
                db.insert("phones", null, values);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return true;
    }

    /** The first letter of each character's pinyin (of the character itself when it has none). */
    private static String initials(String name) {
        StringBuilder sb = new StringBuilder();
        for (char c : name.toCharArray()) {
            String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c);
            sb.append(pinyin == null || pinyin.length == 0 ? c : pinyin[0].charAt(0));
        }
        return sb.toString();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> args = new ArrayList<>();
        List<String> segments = uri.getPathSegments();
        // data/phones/filter/<query>
        if (segments.size() == 4 && "filter".equals(segments.get(2))) {
            String query = segments.get(3);
            args.addAll(Arrays.asList(query + "%", query + "%", "%" + query + "%"));
            selection = "(display_name LIKE ? OR initials LIKE ? OR data1 LIKE ?)" + (selection == null ? "" : " AND (" + selection + ")");
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return db.query("phones", projection, selection, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
