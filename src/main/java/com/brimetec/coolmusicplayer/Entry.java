/*
 * Immutable value for one file or folder entry, with a display label taken from its name.
 */
package com.brimetec.coolmusicplayer;

/** A file or folder, identified by its document id. */
public final class Entry {
   private final String docId;
   private final String name;
   private final boolean isDir;
   private final long size;
   private final long modified;

   /**
    * Folders keep their full name; a file's name is cut at its last '.', a name with no dot is
    * kept whole, and a name whose only dot is at index 0 gives an empty label.
    */
   public final String getLabel() {
      if (this.isDir) {
         return this.name;
      }

      int dot = this.name.lastIndexOf('.');
      return dot == -1 ? this.name : this.name.substring(0, dot);
   }

   public final String getDocId() {
      return this.docId;
   }

   public final String getName() {
      return this.name;
   }

   public final boolean isDir() {
      return this.isDir;
   }

   public final long getSize() {
      return this.size;
   }

   public final long getModified() {
      return this.modified;
   }

   public Entry(String docId, String name, boolean isDir, long size, long modified) {
      this.docId = docId;
      this.name = name;
      this.isDir = isDir;
      this.size = size;
      this.modified = modified;
   }
}
