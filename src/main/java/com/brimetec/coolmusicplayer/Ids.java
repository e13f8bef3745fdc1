/*
 * Encodes folder, play-all, shuffle and track ids as a kind letter, a colon and Uri-encoded
 * arguments, and parse turns such ids back into a Parsed value. Uri.encode escapes ':', so in a
 * track id the first colon after the prefix separates folder from doc.
 */
package com.brimetec.coolmusicplayer;

import android.net.Uri;

import java.util.Objects;

/**
 * Builds and parses prefixed media ids that carry their folder.
 */
public final class Ids {
   /**
    * These plain ids have no kind prefix, so parse returns null for them, e.g. "root" fails the
    * ':' check at index 1.
    */
   public static final String ROOT = "root";
   public static final String MUSIC = "music";
   public static final String NO_FOLDER = "nofolder";

   public static String folder(String docId) {
      return "f:" + Uri.encode(docId);
   }

   public static String playAll(String folder) {
      return "p:" + Uri.encode(folder);
   }

   public static String shuffle(String folder) {
      return "s:" + Uri.encode(folder);
   }

   public static String track(String folder, String doc) {
      // E.g. track("A/B", "x y") gives "t:A%2FB:x%20y".
      return "t:" + Uri.encode(folder) + ":" + Uri.encode(doc);
   }

   public static Parsed parse(String id) {
      // An id needs a kind letter, a colon and at least one more character; anything shorter, or
      // with an unknown kind, yields null.
      if (id.length() >= 3 && id.charAt(1) == ':') {
         String rest = id.substring(2);
         char kind = id.charAt(0);
         switch(kind) {
         case 'f':
         case 'p':
         case 's':
            // Folder, play-all and shuffle ids carry only the folder, so doc is null.
            return new Parsed(kind, Objects.requireNonNull(Uri.decode(rest)), null);
         case 't':
            int sep = rest.indexOf(':');
            // A track id without a second colon is rejected.
            if (sep < 0) {
               return null;
            }

            String folder = Objects.requireNonNull(Uri.decode(rest.substring(0, sep)));
            String doc = Uri.decode(rest.substring(sep + 1));
            return new Parsed('t', folder, doc);
         default:
            return null;
         }
      } else {
         return null;
      }
   }

   private Ids() {
   }

   /** A decoded {@link Ids} value: prefix kind + its argument(s). */
   public static final class Parsed {
      private final char kind;
      private final String folder;
      private final String doc;

      public final char getKind() {
         return this.kind;
      }

      public final String getFolder() {
         return this.folder;
      }

      public final String getDoc() {
         return this.doc;
      }

      public Parsed(char kind, String folder, String doc) {
         this.kind = kind;
         this.folder = folder;
         this.doc = doc;
      }
   }

   /**
    * The only instance, because the constructor is private.
    */
   public static final Ids INSTANCE = new Ids();
}
