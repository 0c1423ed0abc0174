/*
 * Reads a packed resource file whose header holds a signature, an entry count and an offset/size
 * pair per entry, and decodes entries into SpriteImage objects on demand. If the canvas reports
 * done at construction, everything after the header is read into memory and entries are decoded
 * from that buffer. Otherwise each entry is fetched by skipping forward through the stream, which
 * is reopened when an entry lies behind the current position. loadStep loads a section one image
 * or sound per call, getProgress reports it as a percentage, and sections must be set before these
 * or the release methods run.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public abstract class ResourceLoader {

   private String path;
   /**
    * Per entry, [0] is the entry's absolute byte offset in the file and [1] its size in bytes; a
    * size of zero means nothing is decoded.
    */
   private int[][]        offsets;
   private byte[]         data;

   private String[] names;

   public SpriteImage[]   items;
   /**
    * Indexed like soundNames; -1 marks a sound not yet loaded or whose load returned -1.
    */
   public int[]     soundIds;

   public GameCanvas      canvas;
   private String[]       soundNames;
   public Section[]       sections;

   /**
    * When false, an image whose load returns nonzero is retried on the next loadStep instead of
    * being skipped.
    */
   public boolean         continueOnFail   = false;
   public boolean         continueOnSoundFail  = true;
   public InputStream     stream;
   /**
    * In streaming mode, the absolute file position the stream has reached; in buffered mode, the
    * file offset where data starts, so entry offsets are rebased by subtracting it.
    */
   public int             dataPos        = 0;

   public ResourceLoader(
         String path,
         GameCanvas canvas,
         String[] names,
         String[] sounds
   ) {
      this.canvas = canvas;
      this.path = path;

      // Open the stream
      stream = this.getClass().getResourceAsStream(path);
      DataInputStream dataStream = new DataInputStream(stream);

      try {
         // File signature
         if (dataStream.readInt() != 0xB000BABE) {
            // On a wrong signature, or any exception swallowed below, offsets and items stay null.
            return;
         }

         int count = dataStream.readInt();

         offsets = new int[count][2];
         dataPos = 8;

         // Offsets and sizes
         for (int i = 0; i < count; ++i) {
            offsets[i][0] = dataStream.readInt();
            offsets[i][1] = dataStream.readInt();
         }

         // Each table entry is two ints, so with 3 entries dataPos becomes 8 + 24 = 32.
         dataPos += count * 8;
         items = new SpriteImage[count];

         for (int i = 0; i < items.length; ++i) {
            items[i] = new SpriteImage();
         }

         this.names = names;
         this.soundNames = sounds;
         soundIds = new int[this.soundNames.length];

         for (int i = 0; i < soundIds.length; ++i) {
            soundIds[i] = -1;
         }

         // Load everything if canvas is done
         if (this.canvas.isDone()) {
            // The buffer runs from the current position to the end of the last table entry, so
            // that entry must end furthest in the file; last offset 500, size 40 and dataPos 32
            // give 508 bytes.
            data = new byte[offsets[count - 1][0] + offsets[count - 1][1] - dataPos];
            dataStream.readFully(data);
            stream.close();
         }
      }

      catch (Exception ex) {
      }
   }

   public void releaseAll() {
      for (int i = 0; i < sections.length; ++i) {
         sections[i].release();
      }
   }

   public void releaseItem(int which) {
      sections[which].release();
      System.gc();
   }

   public SpriteImage getItem(int which) {
      // Returns only items already decoded; unlike loadItem it never reads the file.
      if (items[which].image != null) {
         return items[which];
      }

      return null;
   }

   public String getName(int which) {
      return names[which];
   }

   public int getSoundId(int which) {
      return soundIds[which];
   }

   public SpriteImage loadItem(int which) {
      int status = 0;

      // An already decoded item, or an entry of size zero, leaves status at 0 and is returned as
      // is.
      if (items[which].image == null) {
         int length = offsets[which][1];

         if (length > 0) {
            int offset = offsets[which][0];

            if (canvas.isDone()) {
               status = items[which].load(data, offset - dataPos, length);
            }
            else {
               byte[] bytes = new byte[length];
               int skip;

               try {
                  // The stream only moves forward, so an entry before the current position needs a
                  // reopen and a skip of its full absolute offset.
                  if (offset < dataPos) {
                     stream.close();
                     stream = this.getClass().getResourceAsStream(path);
                     dataPos = 0;
                  }
                  else {
                     offset -= dataPos;
                  }

                  // At dataPos 100, an entry at 150 of length 20 skips 50 bytes and leaves dataPos
                  // at 170; a later entry at 120 reopens, skips 120 and leaves 140.
                  dataPos += (offset + length);
                  skip = offset;

                  while (skip != 0) {
                     // skip may move fewer bytes than asked, so it loops until the whole distance
                     // is covered.
                     skip -= stream.skip(skip);
                  }

                  new DataInputStream(stream).readFully(bytes, 0, length);
               }
               catch (Exception ex) {
               }

               // load receives the buffer even if the read threw, and its return value alone
               // decides the result.
               status = items[which].load(bytes, 0, bytes.length);
            }
         }
      }

      // A nonzero status from load counts as failure.
      if (status == 0) {
         return items[which];
      }
      return null;
   }

   public int loadStep(int section) {
      int status = 0;

      // Images are worked through before sounds, one per call, so callers repeat until getProgress
      // reaches 100.
      if (sections[section].imageIndex < sections[section].imageCount) {
         int which = sections[section].images[sections[section].imageIndex];

         if (items[which].image
               == null) {
            int length = offsets[which][1];

            if (length > 0) {
               int offset = offsets[which][0];

               if (canvas.isDone()) {
                  status = items[which].load(
                        data,
                        offset - dataPos,
                        length
                  );
               }
               else {
                  byte[] bytes = new byte[length];

                  int skip;

                  try {
                     if (offset < dataPos) {
                        stream.close();
                        stream = this.getClass().getResourceAsStream(path);
                        dataPos = 0;
                     }
                     else {
                        offset -= dataPos;
                     }

                     dataPos += (offset + length);
                     skip = offset;

                     while (skip != 0) {
                        skip -= stream.skip(skip);
                     }

                     new DataInputStream(stream).readFully(bytes, 0, length);
                  }
                  catch (Exception ex) {
                  }

                  status = items[which].load(
                        bytes,
                        0,
                        bytes.length
                  );
               }
            }

            if (continueOnFail || status == 0) {
               ++(sections[section].imageIndex);
            }
         }
         else {
            // Already decoded images count as done without reading.
            ++(sections[section].imageIndex);
         }
      }
      else if (sections[section].soundIndex < sections[section].soundCount) {
         int which = sections[section].sounds[
               sections[section].soundIndex
         ];

         soundIds[which] = canvas.loadSound(soundNames[which]);

         if (continueOnSoundFail || soundIds[which] != -1) {
            ++(sections[section].soundIndex);
         }
      }

      return status;
   }

   public int getProgress(int section) {
      if ((sections[section].imageCount
            + sections[section].soundCount) > 0) {
         // With 3 images and 1 sound, imageIndex 2 and soundIndex 0 give 200 / 4 = 50.
         return ((sections[section].imageIndex
               + sections[section].soundIndex) * 100) / (sections[section].imageCount
               + sections[section].soundCount);
      }

      // An empty section reports as complete.
      return 100;
   }
}
