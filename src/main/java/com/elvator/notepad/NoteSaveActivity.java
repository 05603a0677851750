/*
 * Saves note values passed as a ContentValues extra named "note" into the note provider, finishes
 * at once, and returns the row id as "noteId". An "id" extra updates that row; without one the
 * values are inserted and the new id is read from the returned uri's last path segment.
 */
package com.elvator.notepad;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.elvator.common.PortraitActivity;
import com.elvator.notepad.provider.DmNoteProvider;

public class NoteSaveActivity extends PortraitActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        
        try {
            final Uri url = DmNoteProvider.CONTENT_URI;
            final ContentValues values = intent.getParcelableExtra("note");
            int id = intent.getIntExtra("id", -1);
            
            final ContentResolver cr = getContentResolver();
            // -1 is the default when no "id" extra was passed, which selects the insert path.
            if (id != -1) {
                cr.update(url, values, "id=" + id, null);
            } else {
                Uri uri = cr.insert(url, values);
                String sid = uri.getLastPathSegment();
                id = Integer.valueOf(sid);
            }
            
            Intent rstData = new Intent();
            rstData.putExtra("noteId", id);
            setResult(RESULT_OK, rstData);
        } catch (Exception e) {
			e.printStackTrace();
		}
       
       // Outside the try, so the activity closes whether or not the save worked.
       finish();
    }

}
