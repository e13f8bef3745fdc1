/*
 * Serves cover image files as a read-only content provider: openFile asks Covers to map the
 * requested uri to a local File and returns a descriptor for it. Insert, update, delete and query
 * change nothing and return no result.
 */
package com.brimetec.coolmusicplayer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the cached cover files managed by {@link Covers}, read only.
 */
public final class CoverProvider extends ContentProvider {
   @Override
   public int delete(Uri uri, String selection, String[] selectionArgs) {
      return 0;
   }

   @Override
   public String getType(Uri uri) {
      // Every uri is reported as JPEG without looking at the file.
      return "image/jpeg";
   }

   @Override
   public Uri insert(Uri uri, ContentValues values) {
      return null;
   }

   @Override
   public boolean onCreate() {
      return true;
   }

   @Override
   public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      // Any mode other than exactly "r", including "rw", is refused with a SecurityException
      // before Covers is consulted.
      if (!mode.equals("r")) {
         throw new SecurityException("read only");
      } else {
         File file = Covers.INSTANCE.file(this.getContext(), uri);
         // A null from Covers.file becomes FileNotFoundException, which is what the caller gets
         // for an unknown cover.
         if (file == null) {
            throw new FileNotFoundException(uri.toString());
         } else {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
         }
      }
   }

   @Override
   public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      return null;
   }

   @Override
   public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      return 0;
   }
}
