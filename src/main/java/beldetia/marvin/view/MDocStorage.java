/*
 * Keeps a growable, index-addressed collection of chemical documents that are read lazily from an
 * MDocSource, with parallel per-record arrays for field documents, painters, centers, atom
 * selections, set-sequence values, labels and text strings. A request for a record goes through
 * getMainDoc, which returns a cached document or calls tryToExtend or seekRecord and then readDoc,
 * which in turn calls storeMainDoc and accessCachedDoc. When a cache capacity is set, a cyclic
 * access queue keeps the most recently used records and forgets the document at the queue pointer
 * when a new one enters. Records marked fixed are removed from the queue, so their edits stay in
 * memory instead of being reread. Operations applied to all records are also recorded as command
 * flags and replayed on each document read later. Listeners hear about each newly read document
 * and about every size change.
 */
package beldetia.marvin.view;

import beldetia.marvin.io.MDocSource;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MolPainter;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Storage indices are 0-based and map to source record docSourceOffset + index; size is the
 * logical record count, while capacity is the length of mainDocuments, which every parallel array
 * follows.
 */
public class MDocStorage {

   /**
    * Thrown when trying to retrieve a document beyond the stored documents.
    */
   public static class RecordUnavailableException extends Exception {
      /**
       * Bounds are computed from this reference when they are asked for, so they reflect the
       * storage state at query time rather than when the exception was thrown.
       */
      private final MDocStorage storage;
      private int recordIndex;

      /**
       * Only MDocStorage creates these, after it has updated its size.
       */
      private RecordUnavailableException(MDocStorage storage,
                                   int recordIndex, String msg) {
         super(msg);
         this.storage = storage;
         this.recordIndex = recordIndex;
      }

      /**
       * Returns the index of the first unavailable document record.
       */
      public int getRecordIndex() {
         return recordIndex;
      }

      /**
       * Returns the lower bound (inclusive) for the retrievable records
       * (record indices). A negative or zero value doesn't necessary mean
       * error because the index is often 0-based.
       */
      public int getRecordIndexMin() {
         // The offset is the source record that storage index 0 stands for.
         return storage.docSourceOffset;
      }

      /**
       * Returns the upper bound (inclusive) for the retrievable records
       * (record indices).
       */
      public int getRecordIndexMax() {
         // Adds the offset to the source's maximum record count; with offset 0 and a maximum of 5
         // the last retrievable index is 4.
         int recordCount = storage.docSource.getRecordCountMax();
         return storage.docSourceOffset + recordCount - 1;
      }

      /**
       * Returns whether or not the first unavailable document record indicates the end of available records.
       */
      public boolean isEndReached() {
         // True only when the failing index lies exactly one past the upper bound and setFinalSize
         // has already marked the size as final.
         return getRecordIndex() == (getRecordIndexMax() + 1) && storage.sizeIsFinal;
      }
   }



   /**
    * Thrown when a canceled operation attempts to retrieve some documents.
    * The following situations throw a canceled exception:
    * canceling during input source size counting (eg. during a MFileSource.jumpToElementNo() ),
    * canceling during input source reading (eg. during a MFileSource.nextDoc()).
    * Note: The counting operations are not atomary, thus even in absence of cancelation some
    * CancellationException-s can be thrown (when the monitor.isCanceled() is returned true
    * by chance during a check not belonging to a counting operation.
    */
   public static class CancellationException extends Exception {
      /**
       * Kept so that finishCancel can bring the storage size up to date after the canceled read.
       */
      private final MDocStorage storage;

      private CancellationException(MDocStorage storage, String msg) {
         super(msg);
         this.storage = storage;
      }

      /**
       * Callers invoke this after catching the exception; it sets the size from the source's
       * current record estimate, so records counted before the cancel stay visible.
       */
      public void finishCancel() {
         storage.setSizeAfterExtend();
      }
   }

   // the cacdche is cyclic buffer of indices
   // entries are stored as one-greater index values (this way 0 means no element)
   // accessQueuePointer holds the (next) position beyond the last element of the queue
   // the accessQueueIndex array contains the position of an document in the accessQueue
   // these values are one-greater than the original position (this way 0 means not in the queue)
   private static int INITIAL_LENGTH = 10;
   /**
    * Logical record count; setSize, setSizeAfterExtend and setCapacity grow capacity or clamp the
    * size so it stays within capacity.
    */
   private int theSize;
   /**
    * Cleared by setDocSource so reading may extend the size, and set again by setFinalSize when
    * the end of the source is found.
    */
   private boolean sizeIsFinal = true;
   /**
    * Null means no cache limit and documents are never forgotten; otherwise its length is the
    * cache capacity and each slot holds a storage index plus one.
    */
   private int[] accessQueue = null;
   private int accessQueuePointer = 0;
   /**
    * Indexed by storage index, sized to the capacity, holding the queue position plus one or 0
    * when the record is not queued.
    */
   private int[] accessQueueIndex = null;

   /**
    * Its length is the storage capacity; setCapacity reallocates it together with the other
    * per-record arrays.
    */
   private MDocument[] mainDocuments;
   private MDocSource docSource = null;
   /**
    * Source record number of storage index 0.
    */
   private int docSourceOffset = 0;
   /**
    * Maximum number of records taken from the source; 0 means no limit, as estimateNumRecords and
    * tryToExtend treat it.
    */
   private int docSourceMax = 0;
   private List listeners;
   /**
    * Set bits mark records that getMainDoc returns as stored, without reading from the source and
    * without touching the access queue.
    */
   private BitSet fixedFlag;

   /**
    * command flags to apply on a just read document
    */
   private int commandFlags = 0;
   private static int F_SGCONTREXP = 0x01;
   private static int F_HYDROGENIZE = 0x02;
   private static int F_AROMATIZE = 0x04;
   /**
    * These four values hold the arguments of the last *All call, so each replay on a newly read
    * document uses the same settings.
    */
   private boolean contractExpandSwitch = true;
   private boolean hydrogenizeSwitch = true;
   private boolean aromatizeSwitch = true;
   private int aromatizeMethod = 0;

   /**
    * Both arrays are created lazily together; for record i, fieldDocumentKeys[i][k] names
    * fieldDocuments[i][k].
    */
   private MDocument[][] fieldDocuments = null;
   private String[][] fieldDocumentKeys = null;
   /**
    * For this array and the next four, slot 0 of a record belongs to the main document and slot k
    * + 1 to field k.
    */
   private MolPainter[][] moleculePainters = null;  // field-specific painter references
   private DPoint3[][] moleculeCenters = null;      // field-specific molecule centers
   private int[][][] selectedAtoms = null; // field specific user selected atoms
   private int[][][] atomSetSeqs = null; // field specific atoms set seqs values
   private Vector[][] bondSetSeqs = null; // field specific bonds set seqs values
   /**
    * Labels, text strings and enabled flags are indexed by handle per record and are not per
    * field.
    */
   private String[][] labLabels = null;
   private String[][] txtStrings = null;
   private boolean[][] txtEnabled = null;
   
   public static interface Listener {
      /**
       * Called by readDoc after each successful read, with the storage index of the new document.
       */
      public void docProduced(MDocStorage storage, MDocument doc, int recordIndex);

      /**
       * Called by setSize0 whenever the size actually changes.
       */
      public void storageSizeChanged(MDocStorage storage, int oldSize, int newSize);
   }

   public MDocStorage() {
      // Allocates INITIAL_LENGTH slots, then resets the size so the storage starts empty with room
      // for 10 records.
      this(INITIAL_LENGTH);
      theSize = 0;
   }

   public MDocStorage(int initialSize) {
      // The size equals the capacity here, so the storage starts with initialSize empty (null)
      // records; selection, set-sequence, label and text arrays are created only when first used.
      theSize = initialSize;
      mainDocuments = new MDocument[initialSize];
      moleculePainters = new MolPainter[initialSize][];
      moleculeCenters = new DPoint3[initialSize][];
      fixedFlag = new BitSet(initialSize);
   }

   public MDocSource getDocSource() {
      return docSource;
   }

   /**
    * Shifting by the offset difference keeps stored records aligned with their source record
    * numbers; moving the offset from 0 to 3 makes the old index 3 the new index 0 and drops old
    * indices 0 to 2.
    */
   public synchronized void setDocSource(MDocSource docSource, int offset, int max) {
      this.docSource = docSource;
      int oldOffset = docSourceOffset;
      docSourceOffset = offset;
      docSourceMax = max;
      // Cleared so that reads from the new source may extend the size.
      sizeIsFinal = false;

      shiftArrays(offset - oldOffset);
   }

   /**
    * A positive shift moves contents to lower indices and drops the first shift records; a
    * negative shift moves them to higher indices and drops the records pushed past the size. Queue
    * entries are renumbered the same way, and entries that leave the range are removed from the
    * queue only.
    */
   private void shiftArrays(int shift) {
      if (shift > 0) {
         // With a size of 10 and a shift of 3, indices 3 to 9 move to 0 to 6 (length 7) and
         // indices 7 to 9 are then cleared.
         int length = theSize - shift;
         if (length > 0) {
            moveArrayElements(shift, 0, length);
         }
         // The freed tail starts at length and spans shift slots.
         if (length >= 0) {
            unsetArrayElements(length, shift);
         }
         // Queue slots store index plus one, so pos is the storage index and is shifted down by
         // the same amount as the arrays.
         for (int i = 0; accessQueue != null && i < accessQueue.length; i++) {
            int pos = accessQueue[i] - 1;
            if (pos >= 0) {
               pos -= shift;
               if (pos >= 0) {
                  accessQueue[i] = pos + 1;
               } else { // entry went out of available range
                  removeAccessQueueEntryOnly(i);
                  // Removing an entry moves neighbouring entries into slot i, so slot i is
                  // examined again.
                  --i; // compensate i++
               }
            }
         }
      } else if (shift < 0) {
         // With a size of 10 and a shift of 3, indices 0 to 6 move to 3 to 9 and indices 0 to 2
         // are cleared.
         shift = -shift;

         // move the arrays' contents
         int end = theSize - shift;
         if (end > 0) {
            moveArrayElements(0, shift, end);
         }
         // Math.min keeps the cleared range inside the size when the shift is larger than the
         // size.
         unsetArrayElements(0, Math.min(shift, theSize));

         for (int i = 0; accessQueue != null && i < accessQueue.length; i++) {
            int pos = accessQueue[i] - 1;
            if (pos >= 0) {
               pos += shift;
               // Entries shifted to theSize or beyond have no record left, so they are dropped
               // from the queue.
               if (pos < theSize) {
                  accessQueue[i] = pos + 1;
               } else {
                  removeAccessQueueEntryOnly(i);
                  --i; // compensate i++
               }
            }
         }
      }
   }

   /**
    * Clears a range of records in every per-record array that exists, with the end clipped to the
    * capacity; the queue itself is left to the caller, and only the back-references in
    * accessQueueIndex are zeroed.
    */
   private void unsetArrayElements(int offset, int length) {
      int end = offset + length;
      if (end > mainDocuments.length) {
         end = mainDocuments.length;
      }
      if (accessQueueIndex != null) {
         for (int i = offset; i < end; i++) {
            accessQueueIndex[i] = 0;
         }
      }
      for (int i = offset; i < end; i++) {
         mainDocuments[i] = null;
         moleculePainters[i] = null;
         moleculeCenters[i] = null;
         fixedFlag.clear(i);
      }
      if (fieldDocuments != null) {
         for (int i = offset; i < end; i++) {
            fieldDocuments[i] = null;
            fieldDocumentKeys[i] = null;
         }
      }
      if (selectedAtoms != null) {
         for (int i = offset; i < end; i++) {
            selectedAtoms[i] = null;
         }
      }
      if (atomSetSeqs != null) {
         for (int i = offset; i < end; i++) {
            atomSetSeqs[i] = null;
         }
      }
      if (bondSetSeqs != null) {
         for (int i = offset; i < end; i++) {
            bondSetSeqs[i] = null;
         }
      }
      if (labLabels != null) {
         for (int i = offset; i < end; i++) {
            labLabels[i] = null;
         }
      }
      if (txtStrings != null) {
         for (int i = offset; i < end; i++) {
            txtStrings[i] = null;
         }
      }
      if (txtEnabled != null) {
         for (int i = offset; i < end; i++) {
            txtEnabled[i] = null;
         }
      }
   }

   /**
    * Copies length records from start to offset in every existing per-record array;
    * System.arraycopy handles overlapping ranges within the same array.
    */
   private void moveArrayElements(int start, int offset, int length) {
      if (accessQueueIndex != null) {
         System.arraycopy(accessQueueIndex, start, accessQueueIndex, offset, length);
      }
      System.arraycopy(mainDocuments, start, mainDocuments, offset, length);
      if (fieldDocuments != null) {
         System.arraycopy(fieldDocuments, start, fieldDocuments, offset, length);
         System.arraycopy(fieldDocumentKeys, start, fieldDocumentKeys, offset, length);
      }
      System.arraycopy(moleculePainters, start, moleculePainters, offset, length);
      System.arraycopy(moleculeCenters, start, moleculeCenters, offset, length);
      if (selectedAtoms != null) {
         System.arraycopy(selectedAtoms, start, selectedAtoms, offset, length);
      }
      if (atomSetSeqs != null) {
         System.arraycopy(atomSetSeqs, start, atomSetSeqs, offset, length);
      }
      if (bondSetSeqs != null) {
         System.arraycopy(bondSetSeqs, start, bondSetSeqs, offset, length);
      }
      if (labLabels != null) {
         System.arraycopy(labLabels, start, labLabels, offset, length);
      }
      if (txtStrings != null) {
         System.arraycopy(txtStrings, start, txtStrings, offset, length);
      }
      if (txtEnabled != null) {
         System.arraycopy(txtEnabled, start, txtEnabled, offset, length);
      }
      // The BitSet is copied by hand, walking backwards when moving up and forwards when moving
      // down, so overlapping bits are read before they are overwritten; with start 0, offset 3 and
      // length 7, the first step copies bit 6 to bit 9.
      for (int k = 0; k < length; ++k) {
         int i = offset > start ? length - 1 - k : k;
         if (fixedFlag.get(start + i)) {
            fixedFlag.set(offset + i);
         } else {
            fixedFlag.clear(offset + i);
         }
      }
   }

   /**
    * Returns the current input position.
    * return -1 if there is no docSource
    */
   public int getDocSourcePosition() {
      // Reads the field once into a local, so the null check and the call use the same source.
      MDocSource docSource = this.docSource;
      return docSource != null ? docSource.getRecordCount() : -1;
   }

   /**
    * A listener already registered is not added again.
    */
   public synchronized void addListener(Listener listener) {
      if (listeners == null) {
         listeners = new ArrayList();
      }
      if (!listeners.contains(listener)) {
         listeners.add(listener);
      }
   }

   public synchronized void removeListener(Listener listener) {
      if (listeners != null) {
         listeners.remove(listener);
      }
   }

   public int getSize() {
      return theSize;
   }

   public synchronized void setSize(int theSize) {
      // Grows capacity by half again first, because setSize0 does not allocate; setSize(20) on a
      // capacity of 10 gives a capacity of 30.
      ensureCapacity(theSize, true);
      setSize0(theSize);
   }

   public boolean isSizeFinal() {
      return sizeIsFinal;
   }

   /**
    * Shrinking clears the records from the new size onward and drops their queue entries; growing
    * only changes the count, so callers must already have ensured capacity.
    */
   private void setSize0(int theSize) {
      int oldSize = this.theSize;
      if (oldSize == theSize) {
         return;
      }
      this.theSize = theSize;
      if (theSize < oldSize) {
         unsetArrayElements(theSize, oldSize - theSize);
         if (accessQueue != null) {
            for (int i = 0; i < accessQueue.length; i++) {
               if (accessQueue[i] - 1 >= theSize) {
                  removeAccessQueueEntryOnly(i);
                  --i; // compensate i++
               }
            }
         }
      }
      // Listeners are notified on growth as well as on shrinking.
      if (listeners != null) {
         for (int i = 0; i < listeners.size(); i++) {
            ((Listener)listeners.get(i)).storageSizeChanged(this, oldSize, theSize);
         }
      }
   }

   /**
    * Reallocates when the capacity is too small or more than about half again the size; for size
    * 10 the limit is (31)/2 = 15, so a capacity of 16 is cut to 10.
    */
   private void setFinalSize(int theSize) {
      int capacity = getCapacity();
      if (capacity < theSize
          || (capacity > (3 * theSize + 1) / 2)
         ) {
         setCapacity(theSize);
      }
      if (getSize() != theSize) {
         setSize0(theSize);
      }
      // Marked final even when the size is unchanged.
      sizeIsFinal = true;
   }

   /**
    * Returns a source position, not a storage index; with an estimate of 500, offset 100 and max
    * 50 the result is 150, which callers turn into size 50 by subtracting the offset.
    */
   private int estimateNumRecords() {
      int docSourcePositionMax = docSource.estimateNumRecords();
      if (docSourceMax == 0) {
         return docSourcePositionMax;
      } else {
         int max = docSourceOffset + docSourceMax;
         return docSourcePositionMax < max ? docSourcePositionMax : max;
      }
   }

   private void setSizeAfterExtend() {
      // When the estimate is below the offset the result is negative and the size is left
      // unchanged.
      int newSize = estimateNumRecords() - docSourceOffset;
      if (newSize >= 0) {
         ensureCapacity(newSize, true);
         setSize0(newSize);
      }
   }

   public int getCapacity() {
      return mainDocuments.length;
   }

   /**
    * Builds new per-record arrays of newCapacity and copies only the first min(size, newCapacity)
    * records; arrays that were never created stay null, and fixedFlag is not reallocated because a
    * BitSet grows by itself.
    */
   private void setCapacity(int newCapacity) {
      int newTheSize = Math.min(theSize, newCapacity);
      int[] newAccessQueueIndex;
      MDocument[] newDocuments = new MDocument[newCapacity];
      String[][] newFieldNames = fieldDocuments != null ? new String[newCapacity][] : null;
      MDocument[][] newFieldDocuments = fieldDocuments != null ? new MDocument[newCapacity][] : null;
      long[] newEmbeddedFieldUids = new long[newCapacity];
      newAccessQueueIndex = new int[newCapacity];
      MolPainter[][] newMolPainters = new MolPainter[newCapacity][];
      DPoint3[][] newMolCenters = new DPoint3[newCapacity][];
      int[][][] newSelectedAtoms = selectedAtoms != null ? new int[newCapacity][][] : null;
      int[][][] newAtomSetSeqs = atomSetSeqs != null ? new int[newCapacity][][] : null;
      Vector[][] newBondSetSeqs = bondSetSeqs != null ? new Vector[newCapacity][] : null;
      String[][] newLabLabels = labLabels != null ? new String[newCapacity][] : null;
      String[][] newTxtStrings = txtStrings != null ? new String[newCapacity][] : null;
      boolean[][] newTxtEnabled = txtEnabled != null ? new boolean[newCapacity][] : null;

      System.arraycopy(mainDocuments, 0, newDocuments, 0, newTheSize);
      if (fieldDocuments != null) {
         // must also copy field documents and keys
         System.arraycopy(fieldDocuments, 0, newFieldDocuments, 0, newTheSize);
         System.arraycopy(fieldDocumentKeys, 0, newFieldNames, 0, newTheSize);
      }
      System.arraycopy(moleculePainters, 0, newMolPainters, 0, newTheSize);
      System.arraycopy(moleculeCenters, 0, newMolCenters, 0, newTheSize);
      if (selectedAtoms != null) {
         System.arraycopy(selectedAtoms, 0, newSelectedAtoms, 0, newTheSize);
      }
      if (atomSetSeqs != null) {
         System.arraycopy(atomSetSeqs, 0, newAtomSetSeqs, 0, newTheSize);
      }
      if (bondSetSeqs != null) {
         System.arraycopy(bondSetSeqs, 0, newBondSetSeqs, 0, newTheSize);
      }
      if (labLabels != null) {
         System.arraycopy(labLabels, 0, newLabLabels, 0, newTheSize);
      }
      if (txtStrings != null) {
         System.arraycopy(txtStrings, 0, newTxtStrings, 0, newTheSize);
      }
      if (txtEnabled != null) {
         System.arraycopy(txtEnabled, 0, newTxtEnabled, 0, newTheSize);
      }

      mainDocuments = newDocuments;
      fieldDocuments = newFieldDocuments;
      fieldDocumentKeys = newFieldNames;
      moleculePainters = newMolPainters;
      moleculeCenters = newMolCenters;
      selectedAtoms = newSelectedAtoms;
      atomSetSeqs = newAtomSetSeqs;
      bondSetSeqs = newBondSetSeqs;
      labLabels = newLabLabels;
      txtStrings = newTxtStrings;
      txtEnabled = newTxtEnabled;

      // accessQueueIndex is copied only when a cache exists, and queue entries for indices at or
      // beyond the new capacity are dropped from the queue.
      if (accessQueue != null) {
         newAccessQueueIndex = new int[newCapacity];
         System.arraycopy(accessQueueIndex, 0, newAccessQueueIndex, 0, newTheSize);
         accessQueueIndex = newAccessQueueIndex;
         for (int i = 0; i < accessQueue.length; i++) {
            if (accessQueue[i] - 1 >= newCapacity) {
               removeAccessQueueEntryOnly(i);
               --i; // compensate i++
            }
         }
      }
      // The size is clamped after all arrays are swapped in, so listeners called from setSize0 see
      // consistent arrays.
      if (theSize > newCapacity) {
         setSize0(newCapacity);
      }
   }

   /**
    * With more set, the new capacity is (3 * capacity + 1) / 2, so a request for 7 allocates 11;
    * without it, exactly the requested capacity.
    */
   private void ensureCapacity(int capacity, boolean more) {
      if (mainDocuments.length < capacity) {
         setCapacity(more ? (3 * capacity + 1) / 2 : capacity);
      }
   }

   public int getCacheCapacity() {
      int[] accessQueue = this.accessQueue;
      return accessQueue != null ? accessQueue.length : 0;
   }

   /**
    * A capacity of 0 removes the cache, and documents are then never forgotten; storage capacity
    * is raised first so the cache never has more slots than there are records.
    */
   public synchronized void setCacheCapacity(int cacheCapacity) {
      if (getCacheCapacity() != cacheCapacity) {
         if (getCapacity() < cacheCapacity) {
            setCapacity(cacheCapacity);
         }
         if (cacheCapacity == 0) {
            accessQueue = null;
            accessQueueIndex = null;
            accessQueuePointer = 0;
         } else {
            if (accessQueue != null) {
               int d = cacheCapacity - accessQueue.length;
               if (d > 0) {
                  growCache(d);
               } else if (d < 0) {
                  shrinkCache(-d);
               }
            } else {
               // A new queue starts empty at position 0, with its back-reference array sized to
               // the current capacity.
               accessQueue = new int[cacheCapacity];
               accessQueueIndex = new int[mainDocuments.length];
               accessQueuePointer = 0;
            }
         }
      }
   }

   /**
    * Inserts d empty slots at the pointer, just before the oldest entries, and moves later entries
    * up by d; with a length of 4, a pointer of 1 and d = 2, old slots 1 to 3 become slots 3 to 5.
    */
   private void growCache(int d) {
      int[] newArray = new int[accessQueue.length + d];
      System.arraycopy(accessQueue, 0, newArray, 0, accessQueuePointer);
      System.arraycopy(accessQueue, accessQueuePointer,
            newArray, accessQueuePointer + d, accessQueue.length - accessQueuePointer);
      accessQueue = newArray;
      for (int i = 0; i < theSize; i++) {
         // Only records whose queue position is at or after the pointer moved, so only their
         // one-greater positions grow by d.
         if (accessQueueIndex[i] - 1 >= accessQueuePointer) {
            accessQueueIndex[i] += d;
         }
      }
   }

   /**
    * Removes d slots, starting with the oldest entries, which sit at and after the pointer in
    * cyclic order, and forgets the main documents they referenced.
    */
   private void shrinkCache(int d) {
      int newLen = accessQueue.length - d;
      int[] newArray = new int[newLen];
      // If the d slots from the pointer fit before the new end, they are cut out in one piece and
      // the pointer stays where it is.
      if (accessQueuePointer < newLen) {
         System.arraycopy(accessQueue, 0, newArray, 0, accessQueuePointer);
         System.arraycopy(accessQueue, accessQueuePointer + d,
               newArray, accessQueuePointer, newLen - accessQueuePointer);
         // remove the documents referenced by the beyond-newLen entries
         // (they are further in the array + accessQueuePointer points there)
         for (int i = accessQueuePointer; i < accessQueuePointer + d; i++) {
            int j = accessQueue[i] - 1;
            if (j >= 0) {
               mainDocuments[j] = null;
               accessQueueIndex[j] = 0;
            }
         }
         // Positions after the cut move down by d; positions inside it become 0 (not queued).
         for (int i = 0; i < theSize; i++) {
            int plusOnePos = accessQueueIndex[i] - 1;
            if (plusOnePos >= accessQueuePointer + d) {
               accessQueueIndex[i] -= d; // ok, it's lower now
            } else if (plusOnePos >= accessQueuePointer) {
               // it's in the deleted range
               accessQueueIndex[i] = 0; // now it is not in the queue
            }
         }
      } else {
         // Otherwise only the slots from dd up to the pointer survive; with a length of 6, a
         // pointer of 5 and d = 2, newLen is 4 and dd is 1, so slots 1 to 4 become 0 to 3 and
         // slots 0 and 5 are dropped.
         int dd = accessQueuePointer - newLen;
         System.arraycopy(accessQueue, dd, newArray, 0, newLen);
         // remove the documents referenced by the beyond-newLen entries
         // (they are first in the array)
         for (int i = 0; i < dd; i++) {
            int j = accessQueue[i] - 1;
            if (j >= 0) {
               mainDocuments[j] = null;
               accessQueueIndex[j] = 0;
            }
         }
         for (int i = accessQueuePointer; i < accessQueue.length; i++) {
            int j = accessQueue[i] - 1;
            if (j >= 0) {
               mainDocuments[j] = null;
               accessQueueIndex[j] = 0;
            }
         }
         for (int i = 0; i < accessQueueIndex.length; i++) {
            int plusOnePos = accessQueueIndex[i] - 1;
            if (plusOnePos >= dd && plusOnePos < accessQueuePointer) {
               accessQueueIndex[i] -= dd;
            } else {
               accessQueueIndex[i] = 0;
            }
         }
         // The kept slots fill the new array exactly, so the next write position wraps to 0.
         accessQueuePointer = 0;
      }
      accessQueue = newArray;
   }

   /**
    * With a cache, returns the queued indices in slot order (which is not access order); without
    * one, returns every index from 0 to size - 1, loaded or not.
    */
   public synchronized int[] getCachedDocIndices() {
      if (accessQueueIndex != null) {
         int validElemCount = 0;
         for (int i = 0; i < accessQueue.length; i++) {
            int index = accessQueue[i] - 1;
            if (index >= 0) {
               ++validElemCount;
            }
         }

         int[] result = new int[validElemCount];
         int j = 0;
         for (int i = 0; i < accessQueue.length; i++) {
            int index = accessQueue[i] - 1;
            if (index >= 0) {
               result[j++] = index;
            }
         }
         return result;
      } else {
         int[] result = new int[getSize()];
         for (int i = 0; i < result.length; i++) {
            result[i] = i;
         }
         return result;
      }
   }

   public boolean isRewindable() {
      // With a cache at least as large as the capacity, every record can stay cached, so no reread
      // is needed even from a source that cannot rewind.
      return docSource == null || docSource.isRewindable() || getCacheCapacity() >= getCapacity();
   }

   public synchronized MDocument getDoc(int index, String fieldName, MProgressMonitor monitor)
         throws RecordUnavailableException, CancellationException, IOException {
      // The field branch reads from the source only when the main document is gone; a record that
      // already has field keys is answered from memory.
      if (fieldName != null) {
         // looking for a molecule field
         if (fieldDocumentKeys != null && fieldDocumentKeys[index] != null) {
            MDocument doc = getCachedDoc(index, fieldName);
            if (doc != null) {
               accessCachedDoc(index);
            }
            return doc;
         } else if (mainDocuments[index] == null && docSource != null) {
            // maybe we have the doc, but it has just been forgotten
            getMainDoc(index, monitor);
            return getCachedDoc(index, fieldName);
         } else {
            return null;
         }
      } else {
         // only the main document is requested
         return getMainDoc(index, monitor);
      }
   }

   public synchronized MDocument getMainDoc(int index, MProgressMonitor monitor)
         throws RecordUnavailableException, CancellationException, IOException {
      // Fixed records are returned as stored, without any read or queue update.
      if (isFixed(index)) {
         return index < theSize ? mainDocuments[index] : null;
      } else if (index < theSize && mainDocuments[index] != null) {
         accessCachedDoc(index);
         return mainDocuments[index];
      } else if (docSource != null && index >= docSource.getRecordCountMax() - docSourceOffset) {
         tryToExtend(index + 1, monitor);
         return mainDocuments[index];
      } else if (docSource != null
            && docSource.isRewindable()) {
         // Rewinds the source to the record and reads it only if the slot is still empty after
         // seeking.
         docSource.seekRecord(docSourceOffset + index, null);
         if (mainDocuments[index] == null) {
            readDoc();
         }
         return mainDocuments[index];
      } else {
         return null;
      }
   }

   /**
    * requiredSize is a record count, so the target is index requiredSize - 1, clamped to
    * docSourceMax - 1 when a maximum is set.
    */
   private void tryToExtend(int requiredSize, MProgressMonitor monitor)
         throws RecordUnavailableException, CancellationException, IOException {
      if (docSource == null) {
         return;
      }
      int requiredIndex = requiredSize - 1;
      int maxLen = docSource.getRecordCountMax() - docSourceOffset;
      if (docSourceMax != 0) {
         if (requiredIndex >= docSourceMax) {
            requiredIndex = docSourceMax - 1;
         }
         if (maxLen > docSourceMax) {
            maxLen = docSourceMax;
         }
      }
      try {
        // An EOFException is ignored because the outcome is judged from the record count below.
        docSource.seekRecord(docSourceOffset + requiredIndex, monitor);
      }
      catch(EOFException ee) {
        // seeking beyond the end of the source is checked below
      }
      // A record count equal to the target means the source is positioned just before the target,
      // so one readDoc fetches it.
      if (docSource.getRecordCount() == docSourceOffset + requiredIndex) {
         // Fails before reading when the target is at or beyond the known maximum and the size is
         // final, or lies past docSourceMax; with docSourceMax 50 and requiredSize 60,
         // requiredIndex is clamped to 49 but 59 >= 50 still throws.
         if (requiredIndex >= maxLen && isSizeFinal() ||
               docSourceMax != 0 && requiredSize - 1 >= docSourceMax) {
            int maxPos = docSource.getRecordCountMax();
            setFinalSize(maxLen);
            throw new RecordUnavailableException(this, docSourceOffset + requiredIndex,
                  "Cannot extend storage beyond end of input source. ("
                  + (docSourceOffset + requiredIndex)
                  + " is out of range ["
                  + docSourceOffset + ", " + (docSourceOffset + maxPos - 1) + "])");
         }
         readDoc(); // now mainDocuments should be extended
      }
      // After a successful read the count is target + 1; any other count means either a cancel or
      // the end of the source.
      if (docSource.getRecordCount() != docSourceOffset + requiredIndex + 1) {
         // The cancel is checked first, so a canceled count is not mistaken for the end and the
         // size is not finalized.
         if (monitor != null && monitor.isCanceled()) {
            throw new CancellationException(this, "Reading canceled");
         }
         int maxPos = docSource.getRecordCountMax() - docSourceOffset;
         // Clamped so the final size is never negative when the source holds fewer records than
         // the offset.
         if (maxPos < 0) {
            maxPos = 0;
         }
         setFinalSize(maxPos);
         throw new RecordUnavailableException(this, docSourceOffset + requiredIndex,
               "Cannot extend storage beyond end of input source. ("
               + (docSourceOffset + requiredIndex)
               + " is out of range ["
               + docSourceOffset + ", " + (docSourceOffset + maxPos - 1) + "])");
      } else { // document is readable -> storage is extendable
         // The source's estimate may be beyond the target, so the size is set from it rather than
         // to requiredSize.
         setSizeAfterExtend();
      }
   }

   /**
    * Returns the source record count at the given fraction of the input, or -1 after a cancel; it
    * also updates the storage size from what the seek counted.
    */
   public synchronized int countRecordsInFraction(double doubleFraction, int step,
         MProgressMonitor monitor) throws IOException {
      if (docSource == null) {
         return getSize();
      }
      if (docSource.isEndReached()) {
         int endRecCount = docSource.getRecordCountMax();
         // Once the end is known, the answer is computed without seeking: fraction 0.5 of 103
         // records with step 10 gives 5.15, truncated to 5, times 10 = 50.
         return ((int) (doubleFraction * endRecCount / step)) * step;
      }

      // we call seekRecordAtFraction and then immediately return value
      // of the recordCount after
      // but we must leave the docSource's pointer untouched, then we residual
      // call seekRecord at the end
      int docSourcePosition = docSource.getRecordCount();
      // also seekRecordAtFraction call seekRecord() inside
      docSource.seekRecordAtFraction(doubleFraction, docSourceOffset, docSourceMax,
            step, monitor);
      int recordIndex = docSource.getRecordCount();
      if (monitor != null && monitor.isCanceled()) {
         // On cancel, the size still takes up whatever the source counted before stopping.
         setSize(estimateNumRecords() - docSourceOffset);
         return -1;
      }
      // we leave the docSource's pointer on a rational place
      // because no MDocument is generated from the following seek operation,
      // it is not essential in nature (could be omitted)
      docSource.seekRecord(docSourcePosition, null);

      // we adjust the size of the storage according the current cursor pos
      // of the input source, which is some not-readable records beyond the
      // last read one (like CR after */$$$$, A-A1 after A-A) but ignoring
      // the blank lines at the end
      if (docSource.isEndReached()) {
         // The seek may have reached the end, in which case the size becomes exact and final;
         // otherwise it is set from the estimate.
         setFinalSize(docSource.getRecordCountMax() - docSourceOffset);
      } else {
         int newSize = estimateNumRecords() - docSourceOffset;
         setSize(newSize);
      }
      return recordIndex;
   }

   /**
    * True when the records already counted cover the fraction of the estimate; with an estimate of
    * 200, 120 counted and a fraction of 0.5, 120 >= 100 gives true.
    */
   public synchronized boolean isFractionQuicklyAvailable(double doubleFraction) {
      if (docSource == null) {
         return true;
      }
      int estimated = estimateNumRecords() - docSourceOffset;
      int max = docSource.getRecordCountMax() - docSourceOffset;
      return (max >= doubleFraction * estimated);
   }


   /**
    * Returns the maximal dimension among the cached documents.
    */
   public synchronized int getMaxDimCached() {
      // With a cache only queued documents are checked; without one every slot up to the size is
      // checked, and null slots are skipped by getMaxDim.
      int max = 0;
      if (accessQueue != null) {
         for (int i = 0; i < accessQueue.length; i++) {
            int index = accessQueue[i] - 1;
            if (index >= 0) { // certainly it is in documents[index]
               max = getMaxDim(mainDocuments[index], max);
            }
         }
      } else {
         for (int i = 0; i < getSize(); i++) {
            max = getMaxDim(mainDocuments[i], max);
         }
      }
      return max;
   }

   /**
    * Folds the dimensions of every non-empty molecule into the running maximum passed in; a null
    * document returns it unchanged.
    */
   private static int getMaxDim(MDocument doc, int max) {
      if (doc != null) {
         Molecule[] mols = doc.getAllNonEmptyMolecules();
         for (int i = 0; i < mols.length; i++) {
            int dim = mols[i].getDim();
            if (dim > max) {
               max = dim;
            }
         }
      }
      return max;
   }

   /**
    * Returns document from cache without checking fixed status.
    */
   private MDocument getCachedDoc(int index, String fieldName) {
      if (fieldName == null) {
         return mainDocuments[index];
      } else {
         int fieldIndex = getExistingMolFieldIndex(index, fieldName);
         if (fieldIndex >= 0) {
            return fieldDocuments[index][fieldIndex];
         } else {
            return null;
         }
      }
   }

   /**
    * For a field, the document is stored in the field arrays and its main molecule graph is also
    * set as a property of that name on the main molecule, so the main document carries the field.
    */
   public synchronized void storeDoc(MDocument doc, int index, String fieldName) {
      if (fieldName == null) {
         storeMainDoc(doc, index);
      } else {
         if (fieldDocuments == null) {
            fieldDocuments = new MDocument[getCapacity()][];
            fieldDocumentKeys = new String[getCapacity()][];
         }

         MDocument mainDocument = null;
         Molecule mainMolecule = null;
         try {
            // May read the main document from the source; a failure is only logged, and the field
            // is stored without being set on the main molecule.
            mainDocument = getMainDoc(index, null);
            mainMolecule = mainDocument != null ? (Molecule)mainDocument.getMainMoleculeGraph() : null;
         } catch (Exception ex) {
            System.err.println("storeDoc(doc, " + index + ", " + fieldName
                  + "): cannot getMainDoc(" + index + ")");
         }

         // Adds a new field slot (and widens the per-field arrays) when the name is not yet known.
         int fieldIndex = getMolFieldIndex(index, fieldName);
         // Note: there is no checking if the field has already been fixed,
         // because the field document can be replaced any time.
         fieldDocumentKeys[index][fieldIndex] = fieldName;
         fieldDocuments[index][fieldIndex] = doc;
         // we change the main document without modifying 'theSize'
         if (mainDocument != null) {
            // A null field document sets a null property, which retrieveFields later turns into an
            // empty-molecule field.
            mainMolecule.setPropertyObject(fieldName,
                  doc != null ? doc.getMainMoleculeGraph() : null);
         }
      }
   }

   public synchronized void storeMainDoc(MDocument doc, int index) {
      // A null document removes the record's main, field, label and text data and its queue entry,
      // but not its painters, centers, selections or set-sequence values.
      if (doc == null) {
         mainDocuments[index] = null;
         if (fieldDocuments != null) {
            fieldDocuments[index] = null;
            fieldDocumentKeys[index] = null;
         }
         if (accessQueue != null) {
            int i = accessQueueIndex[index] - 1;
            if (i != -1) {
               removeAccessQueueEntry(i);
            }
         }
         if (labLabels != null) {
            labLabels[index] = null;
         }
         if (txtStrings != null) {
            txtStrings[index] = null;
         }
         if (txtEnabled != null) {
            txtEnabled[index] = null;
         }
      } else {
         // Fixed records bypass the queue so they can never be forgotten; others enter it, which
         // may forget the document at the queue pointer.
         if (!isFixed(index)) {
            ensureCapacity(index + 1, true);
            accessCachedDoc(index);
         }
         mainDocuments[index] = doc;
         
         // Field documents are rebuilt from the main molecule's properties, replacing any fields
         // stored earlier for this record.
         retrieveFields(index);
         // Storing past the end grows the size to index + 1 and notifies listeners.
         if (index >= theSize) {
            setSize0(index + 1);
         }
      }
   }


   /**
    * Returns the first case-insensitive match, or -1 when the record has no fields or the name is
    * absent.
    */
   private int getExistingMolFieldIndex(int index, String fieldName) {
      String[] fieldNames = fieldDocumentKeys != null ? fieldDocumentKeys[index] : null;
      if (fieldNames != null) {
         for (int i = 0; i < fieldNames.length; i++) {
            if (fieldNames[i].equalsIgnoreCase(fieldName)) {
               return i;
            }
         }
      }
      // field not found
      return -1;
   }

   /**
    * An existing name returns its index; a new name is appended with a null document, and every
    * per-field array already present for the record is copied into one longer array.
    */
   private int getMolFieldIndex(int index, String fieldName) {
      int fieldIndex = getExistingMolFieldIndex(index, fieldName);
      if (fieldIndex >= 0) {
         return fieldIndex;
      }
      // fieldDocuments and fieldDocumentKeys are always created together, so testing one guards
      // both.
      String[] fieldNames = fieldDocuments != null ? fieldDocumentKeys[index] : null;
      MDocument[] oldFields = fieldDocuments != null ? fieldDocuments[index] : null;
      MolPainter[] oldPainters = moleculePainters[index];
      DPoint3[] oldCenters = moleculeCenters[index];
      int[][] oldSelAtoms = selectedAtoms != null ? selectedAtoms[index] : null;
      int[][] oldAtomSetSeqs = atomSetSeqs != null ? atomSetSeqs[index] : null;
      Vector[] oldBondSetSeqs = bondSetSeqs != null ? bondSetSeqs[index] : null;

      if (fieldNames != null) {
         // there are already some extra fields
         fieldIndex = fieldNames.length;

         String[] nfn = new String[fieldIndex + 1];
         MDocument[] nf = new MDocument[fieldIndex + 1];
         System.arraycopy(fieldNames, 0, nfn, 0, fieldIndex);
         System.arraycopy(oldFields, 0, nf, 0, fieldIndex);

         nfn[fieldIndex] = fieldName;
         nf[fieldIndex] = null;

         fieldDocumentKeys[index] = nfn;
         fieldDocuments[index] = nf;

         if (oldPainters != null) {
            MolPainter[] newPainters = new MolPainter[fieldIndex + 2];
            System.arraycopy(oldPainters, 0, newPainters, 0, fieldIndex + 1);
            moleculePainters[index] = newPainters;
         }
         if (oldCenters != null) {
            DPoint3[] newCenters = new DPoint3[fieldIndex + 2];
            System.arraycopy(oldCenters, 0, newCenters, 0, fieldIndex + 1);
            moleculeCenters[index] = newCenters;
         }
         if (oldSelAtoms != null) {
            int[][] newSelAtoms = new int[fieldIndex + 2][];
            System.arraycopy(oldSelAtoms, 0, newSelAtoms, 0, fieldIndex + 1);
            selectedAtoms[index] = newSelAtoms;
         }
         if (oldAtomSetSeqs != null) {
            int[][] newAtomSetSeqs = new int[fieldIndex + 2][];
            System.arraycopy(oldAtomSetSeqs, 0, newAtomSetSeqs, 0, fieldIndex + 1);
            atomSetSeqs[index] = newAtomSetSeqs;
         }
         if (oldBondSetSeqs != null) {
            Vector[] newBondSetSeqs = new Vector[fieldIndex + 2];
            System.arraycopy(oldBondSetSeqs, 0, newBondSetSeqs, 0, fieldIndex + 1);
            bondSetSeqs[index] = newBondSetSeqs;
         }
         // labLabels, txtStrings and txtEnabled are handled apart, because 
         // they are not field-specific
         return fieldIndex;

      } else {

         // there are no extra fields
         if (fieldDocuments == null) {
            fieldDocuments = new MDocument[getCapacity()][];
            fieldDocumentKeys = new String[getCapacity()][];
         }

         // The first field gets index 0, and each existing per-field array grows to length 2,
         // keeping the main slot 0.
         fieldDocumentKeys[index] = new String[]{fieldName};
         fieldDocuments[index] = new MDocument[1];

         // we insert a null at the field index
         if (oldPainters != null) {
            MolPainter[] newPainters = new MolPainter[2];
            newPainters[0] = oldPainters[0];
            moleculePainters[index] = newPainters;
         }
         if (oldCenters != null) {
            DPoint3[] newCenters = new DPoint3[2];
            newCenters[0] = oldCenters[0];
            moleculeCenters[index] = newCenters;
         }
         if (oldSelAtoms != null) {
            int[][] newSelAtoms = new int[2][];
            newSelAtoms[0] = oldSelAtoms[0];
            selectedAtoms[index] = newSelAtoms;
         }
         if (oldAtomSetSeqs != null) {
            int[][] newAtomSetSeqs = new int[2][];
            newAtomSetSeqs[0] = oldAtomSetSeqs[0];
            atomSetSeqs[index] = newAtomSetSeqs;
         }
         if (oldBondSetSeqs != null) {
            Vector[] newBondSetSeqs = new Vector[2];
            newBondSetSeqs[0] = oldBondSetSeqs[0];
            bondSetSeqs[index] = newBondSetSeqs;
         }
         // labLabels, txtStrings and txtEnabled are handled apart, because 
         // they are not field-specific
         return 0;
      }
   }

   /**
    * Scans the main molecule's properties: null values become fields holding an empty molecule,
    * Molecule and Molecule[] values become fields holding cloned molecules, and other values are
    * ignored. The cast requires the main graph to be a Molecule.
    */
   private void retrieveFields(int index) {
      MPropertyContainer props = ((Molecule)mainDocuments[index].
            getMainMoleculeGraph()).properties();
      List fieldNames = new ArrayList();
      List fieldDocuments = new ArrayList();
      for (int i = 0; i < props.size(); i++) {
         String key = props.getKey(i);
         Object val = props.getObject(key);
         if (val == null) {
            fieldNames.add(key);
            fieldDocuments.add(new MDocument(new Molecule()));
         } else if (val instanceof Molecule) {
            // molecule properties are cloned
            Molecule fieldMol = (Molecule)((Molecule)val).clone();
            fieldNames.add(key);
            fieldDocuments.add(new MDocument(fieldMol));
         } else if (val instanceof Molecule[]) {
            // molecule[] properties are cloned
            Molecule[] mols = (Molecule[])val;
            Molecule[] clonedMols = new Molecule[mols.length];
            for (int j = 0; j < mols.length; j++) {
               clonedMols[j] = (Molecule)mols[j].clone();
            }
            fieldNames.add(key);
            fieldDocuments.add(new MDocument(clonedMols));
         }

         // only null, Molecule and Molecule[] properties are regarded as molecule fields
      }
      // Field painters, centers, selections and set sequences are not resized here, only the field
      // names and documents.
      int fieldCount = fieldNames.size();
      if (fieldCount != 0) {
         if (this.fieldDocuments == null) {
            this.fieldDocuments = new MDocument[getCapacity()][];
            this.fieldDocumentKeys = new String[getCapacity()][];
         }
         this.fieldDocumentKeys[index] = (String[])fieldNames.toArray(
               new String[fieldCount]);
         this.fieldDocuments[index] = (MDocument[])fieldDocuments.toArray(
               new MDocument[fieldCount]);
      } else if (this.fieldDocuments != null) {
         this.fieldDocuments[index] = null;
         this.fieldDocumentKeys[index] = null;
      }
   }

   public synchronized boolean isFixed(int index) {
      // Indices beyond the capacity count as not fixed instead of being looked up.
      if (index >= mainDocuments.length) {
         return false;
      }
      return fixedFlag.get(index);
   }

   /**
    * Fixing an index beyond the capacity throws; fixing a record takes it out of the queue, so the
    * queue never forgets it.
    */
   public synchronized void setFixed(int index) {
      if (index >= mainDocuments.length) {
         throw new IndexOutOfBoundsException(
               "index " + index + " is larger than the capacity ("
               + mainDocuments.length + ")");
      }
      if (!fixedFlag.get(index)) {
         fixedFlag.set(index);
         if (accessQueue != null) {
            for (int i = 0; i < accessQueue.length; i++) {
               // Only the first matching queue slot is removed, then the method returns.
               if (accessQueue[i] == index + 1) {
                  removeAccessQueueEntry(i);
                  return;
               }
            }
         }
      }
   }

   public MolPainter getMolPainter(int index, String fieldName) {
      // The main painter is read without locking; field lookups lock because they read the field
      // key arrays.
      if (index >= moleculePainters.length || moleculePainters[index] == null) {
         return null;
      }

      if (fieldName == null) {
         return moleculePainters[index][0];
      } else {
         synchronized (this) {
            int fieldIndex = getExistingMolFieldIndex(index, fieldName);
            return fieldIndex >= 0 ? moleculePainters[index][fieldIndex + 1] : null;
         }
      }
   }

   public synchronized void setMolPainter(int index, String fieldName, MolPainter painter) {
      // Clearing a painter beyond the capacity is a no-op, so it does not grow the storage.
      if (index >= moleculePainters.length && painter == null) {
         return;
      }
      ensureCapacity(index + 1, true);
      if (moleculePainters[index] == null) {
         // A new painter array has one slot for the main document plus one per existing field.
         int l = fieldDocuments != null && fieldDocuments[index] != null
               ? fieldDocuments[index].length : 0;
         moleculePainters[index] = new MolPainter[l + 1];
      }

      if (fieldName == null) {
         moleculePainters[index][0] = painter;
      } else {
         int fieldIndex = getExistingMolFieldIndex(index, fieldName);
         // Field painters can be set only for fields that already exist; otherwise an
         // IllegalArgumentException is thrown.
         if (fieldIndex < 0) {
            throw new IllegalArgumentException("cannot set molecule painter in record "
                  + index + " for non-existent field " + fieldName);
         }
         moleculePainters[index][fieldIndex + 1] = painter;
      }
   }

   public DPoint3 getMolCenter(int index, String fieldName) {
      // Unlike getMolPainter there is no capacity check, so the index must be below the capacity.
      if (moleculeCenters[index] == null) {
         return null;
      }
      if (fieldName == null) {
         return moleculeCenters[index][0];
      } else {
         synchronized (this) {
            int fieldIndex = getExistingMolFieldIndex(index, fieldName);
            return fieldIndex >= 0 ? moleculeCenters[index][fieldIndex + 1] : null;
         }
      }
   }

   /**
    * Does not grow the storage, so the index must be below the capacity; an unknown field name
    * throws.
    */
   public synchronized void setMolCenter(int index, String fieldName, DPoint3 p) {
      if (moleculeCenters[index] == null) {
         int l = fieldDocuments != null && fieldDocuments[index] != null
               ? fieldDocuments[index].length : 0;
         moleculeCenters[index] = new DPoint3[l + 1];
      }

      if (fieldName == null) {
         moleculeCenters[index][0] = p;
      } else {
         int fieldIndex = getExistingMolFieldIndex(index, fieldName);
         if (fieldIndex < 0) {
            throw new IllegalArgumentException("cannot set molecule center in record "
                  + index + " for non-existent field " + fieldName);
         }
         moleculeCenters[index][fieldIndex + 1] = p;
      }
   }

   public synchronized int[] getSelectedAtoms(int index, String fieldName) {
      // Returns null when no selection has been stored for the record or the field is unknown.
      int[][] savedAtoms = selectedAtoms != null ? selectedAtoms[index] : null;
      if (savedAtoms != null) {
         if (fieldName == null) {
            return savedAtoms[0];
         } else {
            int fieldIndex = getExistingMolFieldIndex(index, fieldName);
            if (fieldIndex >= 0) {
               return savedAtoms[fieldIndex + 1];
            }
         }
      }
      return null;
   }

   public synchronized void setSelectedAtoms(int index, String fieldName, int[] atoms) {
      // Clearing where nothing can have been stored is a no-op.
      if (atoms == null && (selectedAtoms == null || index >= selectedAtoms.length)) {
         return;
      }
      // Created before ensureCapacity so that setCapacity copies it along with the other arrays.
      if (selectedAtoms == null) {
         selectedAtoms = new int[getCapacity()][][];
      }
      // Grows to exactly index + 1, without the extra half.
      ensureCapacity(index + 1, false);

      int[][] savedAtoms = selectedAtoms[index];
      int fieldIndex;
      int fieldCount = fieldDocuments != null && fieldDocuments[index] != null
            ? fieldDocuments[index].length : 0;
      if (savedAtoms == null) {
         if (atoms == null) {
            return;
         } else {
            selectedAtoms[index] = savedAtoms = new int[fieldCount + 1][];
         }
      }

      if (fieldName == null) {
         savedAtoms[0] = atoms;
      } else {
         // A non-null selection may create the field; a null one only clears an existing field.
         fieldIndex = atoms != null ? getMolFieldIndex(index, fieldName)
                                    : getExistingMolFieldIndex(index, fieldName);
         // Reread because getMolFieldIndex may have replaced the record's array with a longer one.
         savedAtoms = selectedAtoms[index];
         if (fieldIndex >= 0) {
            savedAtoms[fieldIndex + 1] = atoms;
         }
      }

      // When every slot of the record is null after clearing, the record's array is dropped.
      if (atoms == null) {
         for (int i = 0; i < savedAtoms.length; i++) {
            if (savedAtoms[i] != null) {
               return;
            }
         }
         selectedAtoms[index] = null;
      }
   }

   /**
    * Parses a comma-separated list such as "1, 4,7" into {1, 4, 7}, trimming spaces; a token that
    * is not an integer throws NumberFormatException.
    */
   public synchronized void setSelectedAtoms(int index, String fieldName, String handles) {
      StringTokenizer st = new StringTokenizer(handles, ",");
      Vector v = new Vector();

      while (st.hasMoreTokens()) {
         int i = Integer.valueOf(st.nextToken().trim()).intValue();
         v.addElement(Integer.valueOf(i));
      }
      int l = v.size();
      int[] atoms = new int[l];
      for (int i = 0; i < l; i++) {
         atoms[i] = ((Integer)v.elementAt(i)).intValue();
      }
      setSelectedAtoms(index, fieldName, atoms);
   }

   /**
    * Follows the same rules as the int[] setSelectedAtoms, applied to atomSetSeqs.
    */
   public synchronized void setAtomSetSeqs(int index, String fieldName, int[] seqs) {
      if (seqs == null && (atomSetSeqs == null || index >= atomSetSeqs.length)) {
         return;
      }
      if (atomSetSeqs == null) {
         atomSetSeqs = new int[getCapacity()][][];
      }
      ensureCapacity(index + 1, false);

      int[][] idxAtomSetSeqs = atomSetSeqs[index];
      int fieldIndex;
      int fieldCount = fieldDocuments != null && fieldDocuments[index] != null
            ? fieldDocuments[index].length : 0;
      if (idxAtomSetSeqs == null) {
         if (seqs == null) {
            return;
         } else {
            atomSetSeqs[index] = idxAtomSetSeqs = new int[fieldCount + 1][];
         }
      }

      if (fieldName == null) {
         idxAtomSetSeqs[0] = seqs;
      } else {
         fieldIndex = seqs != null ? getMolFieldIndex(index, fieldName)
                                   : getExistingMolFieldIndex(index, fieldName);
         idxAtomSetSeqs = atomSetSeqs[index];
         if (fieldIndex >= 0) {
            idxAtomSetSeqs[fieldIndex + 1] = seqs;
         }
      }

      if (seqs == null) {
         for (int i = 0; i < idxAtomSetSeqs.length; i++) {
            if (idxAtomSetSeqs[i] != null) {
               return;
            }
         }
         atomSetSeqs[index] = null;
      }
   }

   /**
    * Finds the largest handle first so the array is sized once; "2,5" with seq 3 gives an array of
    * at least 6 entries with slots 2 and 5 set to 3.
    */
   public synchronized void setAtomSetSeq(int index, String fieldName, String handles, int seq) {
      StringTokenizer st = new StringTokenizer(handles, ",");
      Vector v = new Vector();
      int maxHandle = -1;

      while (st.hasMoreTokens()) {
         int i = Integer.valueOf(st.nextToken().trim()).intValue();
         if (i > maxHandle) {
            maxHandle = i;
         }
         v.addElement(Integer.valueOf(i));
      }

      int[] idxAtomSetSeqs = atomSetSeqArray(index, fieldName, maxHandle);

      int l = v.size();
      for (int i = 0; i < l; i++) {
         idxAtomSetSeqs[((Integer)v.elementAt(i)).intValue()] = seq;
      }
   }

   public synchronized void setAtomSetSeq(int index, String fieldName, int handle, int seq) {
      int[] idxAtomSetSeqs = atomSetSeqArray(index, fieldName, handle);
      idxAtomSetSeqs[handle] = seq;
   }

   /**
    * Resolves slot 0 for the main document or field + 1, creating the field if needed, then
    * allocates or lengthens the int array to maxHandle + 1 while keeping old values.
    */
   private int[] atomSetSeqArray(int index, String fieldName, int maxHandle) {
      if (atomSetSeqs == null) {
         atomSetSeqs = new int[getCapacity()][][];
      }
      ensureCapacity(index + 1, false);

      int fieldIndex;
      if (fieldName == null) {
         fieldIndex = 0;
      } else {
         // getMolFieldIndex runs before atomSetSeqs[index] is read because it may replace that
         // array.
         fieldIndex = getMolFieldIndex(index, fieldName) + 1;
      }
      int[][] idxAtomSetSeqs = atomSetSeqs[index];
      int fieldCount = fieldDocuments != null && fieldDocuments[index] != null
            ? fieldDocuments[index].length : 0;
      if (idxAtomSetSeqs == null) {
         atomSetSeqs[index] = idxAtomSetSeqs = new int[fieldCount + 1][];
      }
      if (idxAtomSetSeqs[fieldIndex] == null) {
         idxAtomSetSeqs[fieldIndex] = new int[maxHandle + 1];
      } else if (idxAtomSetSeqs[fieldIndex].length <= maxHandle) {
         int[] tmp = new int[maxHandle + 1];
         System.arraycopy(idxAtomSetSeqs[fieldIndex], 0, tmp, 0, idxAtomSetSeqs[fieldIndex].length);
         idxAtomSetSeqs[fieldIndex] = tmp;
      }
      return idxAtomSetSeqs[fieldIndex];
   }

   /**
    * Follows the same rules as setSelectedAtoms, applied to bondSetSeqs.
    */
   public synchronized void setBondSetSeqs(int index, String fieldName, Vector seqs) {
      if (seqs == null && (bondSetSeqs == null || index >= bondSetSeqs.length)) {
         return;
      }
      if (bondSetSeqs == null) {
         bondSetSeqs = new Vector[getCapacity()][];
      }
      ensureCapacity(index + 1, false);

      Vector[] idxBondSetSeqs = bondSetSeqs[index];
      int fieldIndex;
      int fieldCount = fieldDocuments != null && fieldDocuments[index] != null
            ? fieldDocuments[index].length : 0;
      if (idxBondSetSeqs == null) {
         if (seqs == null) {
            return;
         } else {
            bondSetSeqs[index] = idxBondSetSeqs = new Vector[fieldCount + 1];
         }
      }

      if (fieldName == null) {
         idxBondSetSeqs[0] = seqs;
      } else {
         fieldIndex = seqs != null ? getMolFieldIndex(index, fieldName)
                                   : getExistingMolFieldIndex(index, fieldName);
         idxBondSetSeqs = bondSetSeqs[index];
         if (fieldIndex >= 0) {
            idxBondSetSeqs[fieldIndex + 1] = seqs;
         }
      }

      if (seqs == null) {
         for (int i = 0; i < idxBondSetSeqs.length; i++) {
            if (idxBondSetSeqs[i] != null) {
               return;
            }
         }
         bondSetSeqs[index] = null;
      }
   }

   /**
    * Each comma-separated item is a chain such as "1-2-3", whose consecutive pairs give bonds 1-2
    * and 2-3; each is appended as {seq, lower, higher} without checking for duplicates.
    */
   public synchronized void setBondSetSeq(int index, String fieldName, String handles, int seq) {
      Vector v = bondSetSeqVector(index, fieldName);
      StringTokenizer st0 = new StringTokenizer(handles, ",");
      StringTokenizer st1;
      while (st0.hasMoreTokens()) {
         String s = st0.nextToken();
         st1 = new StringTokenizer(s, "-");
         int firstHandle = -1;
         while (st1.hasMoreTokens()) {
            int secondHandle = Integer.parseInt(st1.nextToken());
            if (firstHandle >= 0) {
               int[] x = new int[3];
               x[0] = seq;
               if (firstHandle < secondHandle) {
                  x[1] = firstHandle;
                  x[2] = secondHandle;
               } else {
                  x[1] = secondHandle;
                  x[2] = firstHandle;
               }
               v.addElement(x);
            }
            firstHandle = secondHandle;
         }
      }
   }

   public synchronized void setBondSetSeq(int index, String fieldName, int fa, int ta, int seq) {
      Vector v = bondSetSeqVector(index, fieldName);
      // Storing the lower handle first makes 5-2 and 2-5 match the same entry.
      if (ta < fa) { // swap fa and ta
         int tmp = ta;
         ta = fa;
         fa = tmp;
      }
      // An existing entry for the pair gets the new value; otherwise a new entry is appended.
      for (int i = 0; i < v.size(); ++i) {
         int[] x = (int[])v.elementAt(i);
         if (x[1] == fa && x[2] == ta) {
            x[0] = seq;
            return;
         }
      }
      int[] x = new int[3];
      x[0] = seq;
      x[1] = fa;
      x[2] = ta;
      v.addElement(x);
   }

   /**
    * A single-element entry replaces all others, and doSetSetSeqs applies it to every bond.
    */
   public synchronized void setBondSetSeqAll(int index, String fieldName, int seq) {
      Vector v = bondSetSeqVector(index, fieldName);
      v.removeAllElements();
      int[] x = new int[1];
      x[0] = seq;
      v.addElement(x);
   }

   /**
    * Returns the list for slot 0 or field + 1, creating the field, the record array and the list
    * as needed.
    */
   private Vector bondSetSeqVector(int index, String fieldName) {
      if (bondSetSeqs == null) {
         bondSetSeqs = new Vector[getCapacity()][];
      }
      ensureCapacity(index + 1, false);

      int fieldIndex;
      if (fieldName == null) {
         fieldIndex = 0;
      } else {
         fieldIndex = getMolFieldIndex(index, fieldName) + 1;
      }
      Vector[] idxBondSetSeqs = bondSetSeqs[index];
      int fieldCount = fieldDocuments != null && fieldDocuments[index] != null
            ? fieldDocuments[index].length : 0;
      if (idxBondSetSeqs == null) {
         bondSetSeqs[index] = idxBondSetSeqs = new Vector[fieldCount + 1];
      }
      if (idxBondSetSeqs[fieldIndex] == null) {
         idxBondSetSeqs[fieldIndex] = new Vector();
      }
      return idxBondSetSeqs[fieldIndex];
   }

   /**
    * Writes the stored set-sequence values into the given molecules, then clears them for that
    * slot; the record becomes fixed if it had any atom or bond set-sequence array.
    */
   public synchronized void doSetSetSeqs(Molecule[] mols, int index, String fieldName) {
      int fieldIndex;
      if (fieldName == null) {
         fieldIndex = 0;
      } else {
         // A missing field yields -1 + 1 = 0, which is used as the "does not exist" signal.
         fieldIndex = getExistingMolFieldIndex(index, fieldName) + 1;
         if (fieldIndex == 0) { // field not exists, nothing to do
            return;
         }
      }
      int[][] oldAtomSetSeqs = atomSetSeqs != null ? atomSetSeqs[index] : null;
      if (oldAtomSetSeqs != null && oldAtomSetSeqs[fieldIndex] != null) {
         int[] idxAtomSetSeqs = oldAtomSetSeqs[fieldIndex];
         for (int i = 0; i < mols.length; ++i) {
            Molecule mol = mols[i];
            int k = mol.getAtomCount();
            // Atom j gets value j, for as many atoms as both the molecule and the array have.
            if (k > idxAtomSetSeqs.length) {
               k = idxAtomSetSeqs.length;
            }
            for (int j = 0; j < k; ++j) {
               mol.getAtom(j).setSetSeq(idxAtomSetSeqs[j]);
            }
         }
      }
      // Stored values are cleared even when no molecule received them.
      setAtomSetSeqs(index, fieldName, (int[])null);
      Vector[] oldBondSetSeqs = bondSetSeqs != null ? bondSetSeqs[index] : null;
      if (oldBondSetSeqs != null && oldBondSetSeqs[fieldIndex] != null) {
         Vector idxBondSetSeqs = oldBondSetSeqs[fieldIndex];
         for (int i = 0; i < mols.length; ++i) {
            Molecule mol = mols[i];
            int[][] btab = mol.getBtab();
            for (int j = 0; j < idxBondSetSeqs.size(); ++j) {
               int[] xx = (int[])idxBondSetSeqs.elementAt(j);
               if (xx.length == 1) {
                  for (int k = 0; k < mol.getBondCount(); ++k) {
                     mol.getBond(k).setSetSeq(xx[0]);
                  }
               } else {
                  // btab[a][b] gives the index of the bond between atoms a and b.
                  int bi = btab[xx[1]][xx[2]];
                  mol.getBond(bi).setSetSeq(xx[0]);
               }
            }
         }
      }
      setBondSetSeqs(index, fieldName, (Vector)null);
      // now check if the molecule has been changed by Setseq commands
      if (oldAtomSetSeqs != null || oldBondSetSeqs != null) {
         setFixed(index);
      }
   }


   /**
    * The index must be below the capacity when labels exist, and the handle within the record's
    * array when it has one.
    */
   public String getL(int index, int handle) {
      String[] idxLabLabels = labLabels != null ? labLabels[index] : null;
      return idxLabLabels != null ? idxLabLabels[handle] : null;
   }

   /**
    * Keeps a per-record array indexed by handle, grown to handle + 1 as needed; clearing the last
    * non-null label drops the array.
    */
   public synchronized void setL(int index, int handle, String s) {
      if (s == null && (labLabels == null || index >= labLabels.length)) {
         return;
      }
      if (labLabels == null) {
         labLabels = new String[getCapacity()][];
      }
      String[] idxLabLabels = labLabels[index];
      if (idxLabLabels == null) {
         if (s != null) {
            labLabels[index] = idxLabLabels = new String[handle + 1];
            idxLabLabels[handle] = s;
         }
      } else if (s == null) {
         if (handle < idxLabLabels.length) {
            idxLabLabels[handle] = null;
         }
         for (int i = 0; i < idxLabLabels.length; i++) {
            if (idxLabLabels[i] != null) {
               return;
            }
         }
         labLabels[index] = null;
      } else {
         if (handle < idxLabLabels.length) {
            idxLabLabels[handle] = s;
         } else {
            String[] tmp = new String[handle + 1];
            System.arraycopy(idxLabLabels, 0, tmp, 0, idxLabLabels.length);
            tmp[handle] = s;
            labLabels[index] = idxLabLabels = tmp;
         }
      }
   }

   public String getT(int index, int handle) {
      String[] idxTxtStrings = txtStrings != null ? txtStrings[index] : null;
      return idxTxtStrings != null ? idxTxtStrings[handle] : null;
   }

   /**
    * Same scheme as setL, but without the early return for indices past the array length, so the
    * index must be below the capacity.
    */
   public synchronized void setT(int index, int handle, String s) {
      if (txtStrings == null) {
         if (s == null) {
            return;
         } else {
            txtStrings = new String[getCapacity()][];
         }
      }
      String[] idxTxtStrings = txtStrings[index];
      if (idxTxtStrings == null) {
         if (s != null) {
            txtStrings[index] = idxTxtStrings = new String[handle + 1];
            idxTxtStrings[handle] = s;
         }
      } else if (s == null) {
         if (handle < idxTxtStrings.length) {
            idxTxtStrings[handle] = null;
         }
         for (int i = 0; i < idxTxtStrings.length; i++) {
            if (idxTxtStrings[i] != null) {
               return;
            }
         }
         txtStrings[index] = null;
      } else {
         if (handle < idxTxtStrings.length) {
            idxTxtStrings[handle] = s;
         } else {
            String[] tmp = new String[handle + 1];
            System.arraycopy(idxTxtStrings, 0, tmp, 0, idxTxtStrings.length);
            tmp[handle] = s;
            txtStrings[index] = idxTxtStrings = tmp;
         }
      }
   }

   /**
    * Handles past the end of the array read as disabled.
    */
   public boolean isEnabledT(int index, int handle) {
      boolean[] idxTxtEnabled = txtEnabled != null ? txtEnabled[index] : null;
      return idxTxtEnabled != null && handle < idxTxtEnabled.length && idxTxtEnabled[handle];
   }

   /**
    * Only true flags are stored; clearing the last true flag drops the record's array.
    */
   public synchronized void setEnabledT(int index, int handle, boolean e) {
      if (txtEnabled == null) {
         if (e == false) {
            return;
         } else {
            txtEnabled = new boolean[getCapacity()][];
         }
      }
      boolean[] idxTxtEnabled = txtEnabled[index];
      if (idxTxtEnabled == null) {
         if (e == true) {
            txtEnabled[index] = idxTxtEnabled = new boolean[handle + 1];
            idxTxtEnabled[handle] = e;
         }
      } else if (e == false) {
         if (handle < idxTxtEnabled.length) {
            idxTxtEnabled[handle] = false;
         }
         for (int i = 0; i < idxTxtEnabled.length; i++) {
            if (idxTxtEnabled[i] == true) {
               return;
            }
         }
         txtEnabled[index] = null;
      } else {
         if (handle < idxTxtEnabled.length) {
            idxTxtEnabled[handle] = e;
         } else {
            boolean[] tmp = new boolean[handle + 1];
            System.arraycopy(idxTxtEnabled, 0, tmp, 0, idxTxtEnabled.length);
            tmp[handle] = e;
            txtEnabled[index] = idxTxtEnabled = tmp;
         }
      }
   }

   /**
    * With a cache, forgets only queued documents and empties the queue, leaving the pointer where
    * it is, so fixed records survive; without a cache, every slot up to the capacity is cleared.
    * Painters, centers, selections, set sequences and fixed flags are kept in both cases.
    */
   public synchronized void fillWithNulls() {
      if (accessQueue != null) {
         for (int i = 0; i < accessQueue.length; i++) {
            int index = accessQueue[i] - 1;
            if (index != -1) {
               accessQueue[i] = 0;
               mainDocuments[index] = null;
               if (fieldDocuments != null) {
                  fieldDocuments[index] = null;
                  fieldDocumentKeys[index] = null;
               }
               accessQueueIndex[index] = 0;
               if (labLabels != null) {
                  labLabels[index] = null;
               }
               if (txtStrings != null) {
                  txtStrings[index] = null;
               }
               if (txtEnabled != null) {
                  txtEnabled[index] = null;
               }
            }
         }
      } else {
         int size = getCapacity();
         for (int i = 0; i < size; ++i) {
            mainDocuments[i] = null;
         }
         if (fieldDocuments != null) {
            for (int i = 0; i < size; ++i) {
               fieldDocuments[i] = null;
               fieldDocumentKeys[i] = null;
            }
         }
         if (labLabels != null) {
            for (int i = 0; i < size; ++i) {
               labLabels[i] = null;
            }
         }
         if (txtStrings != null) {
            for (int i = 0; i < size; ++i) {
               txtStrings[i] = null;
            }
         }
         if (txtEnabled != null) {
            for (int i = 0; i < size; ++i) {
               txtEnabled[i] = null;
            }
         }
      }
   }

   public synchronized boolean contractOrExpandSgroupsAll(boolean contractNotExpand) {
      int size = getSize();
      boolean result = false;
      // A single record without fields is treated as a one-off edit: it is fixed when changed and
      // no command is recorded for later reads.
      if (size == 1 && (fieldDocuments == null || fieldDocuments[0] == null)) {
         result = contractOrExpandSgroups(0, null, contractNotExpand);
      } else {
         // Only documents already in memory change; the recorded command takes care of records
         // read later.
         for (int i = 0; i < size; ++i) {
            result |= contractOrExpandSgroups(i, null, contractNotExpand, false);
            String[] fieldNames = fieldDocumentKeys != null ? fieldDocumentKeys[i] : null;
            if (fieldNames != null) {
               for (int j = 0; j < fieldNames.length; ++j) {
                  result |= contractOrExpandSgroups(i, fieldNames[j], contractNotExpand, false);
               }
            }
         }
         contractExpandSwitch = contractNotExpand;
         commandFlags |= F_SGCONTREXP;
      }
      return result;
   }

   public synchronized boolean contractOrExpandSgroups(int index, String fieldName, boolean contractNotExpand) {
      return contractOrExpandSgroups(index, fieldName, contractNotExpand, true);
   }

   /**
    * With fix set, a changed record is fixed so getMainDoc keeps the edited document instead of
    * rereading it.
    */
   private boolean contractOrExpandSgroups(int index, String fieldName, boolean contractNotExpand, boolean fix) {
      MDocument doc = getCachedDoc(index, fieldName);
      Molecule[] mol = doc != null ? doc.getAllNonEmptyMolecules() : null;
      boolean result = false;
      if (mol != null) {
         for (int i = 0; i < mol.length; i++) {
            if (contractNotExpand) {
               result |= mol[i].contractSgroups();
            } else {
               result |= mol[i].expandSgroups();
            }
         }
         if (result && fix) {
            setFixed(index);
         }
      }
      return result;
   }

   /**
    * If the hydrogenize was due to <code>add==true</code>
    * but no H's could be added (because they are already implicit)
    * then returns a not-null <code>msg</code>.
    */
   public synchronized boolean hydrogenizeAll(boolean add, String[] msg) {
      int size = getSize();
      boolean result = false;
      // The message is filled only in the single-record case; the loop passes null.
      if (size == 1 && (fieldDocuments == null || fieldDocuments[0] == null)) {
         result = hydrogenize(0, null, add, msg);
      } else {
         for (int i = 0; i < size; ++i) {
            result |= hydrogenize(i, null, add, null, false);
            String[] fieldNames = fieldDocumentKeys != null ? fieldDocumentKeys[i] : null;
            if (fieldNames != null) {
               for (int j = 0; j < fieldNames.length; ++j) {
                  result |= hydrogenize(i, fieldNames[j], add, null, false);
               }
            }
         }
         hydrogenizeSwitch = add;
         commandFlags |= F_HYDROGENIZE;
      }
      return result;
   }

   /**
    * If the hydrogenize was due to <code>add==true</code>
    * but no H's could be added (because they are already implicit)
    * then returns a not-null <code>msg</code>.
    */
   public synchronized boolean hydrogenize(int index, String fieldName, boolean add, String[] msg) {
      return hydrogenize(index, fieldName, add, msg, true);
   }

   private boolean hydrogenize(int index, String fieldName, boolean add, String[] msg, boolean fix) {
      MDocument doc = getCachedDoc(index, fieldName);
      Molecule[] mol = doc != null ? doc.getAllNonEmptyMolecules() : null;
      if (mol != null) {
         int newAtomCount = 0;
         boolean explicitHydrogensExisted = false;
         for (int i = 0; i < mol.length; i++) {
            int atomCount = mol[i].getNodeCount();
            for (int j = 0; j < atomCount; ++j) {
               // Explicit hydrogens are looked for before hydrogenize runs, so the message can say
               // "more".
               explicitHydrogensExisted |= mol[i].getAtom(j).getAtno() == 1; // Atom.ELEM_H
            }
            MoleculeGraph mg = mol[i];
            mg.hydrogenize(add);
            // The node count difference is positive when hydrogens are added and negative when
            // they are removed; a total of 0 means nothing changed.
            newAtomCount += mg.getNodeCount() - atomCount;
         }
         if (newAtomCount != 0) {
            if (fix) {
               setFixed(index);
            }
            return true;
         } else {
            if (msg != null) {
               String message = null;
               if (add) {
                  message = "Cannot add ";
                  if (explicitHydrogensExisted) {
                     message += "more ";
                  }
                  message += "Hydrogens to this structure";
               } else {
                  message = "No explicit Hydrogens to remove";
               }
               msg[0] = message;
            }
            return false;
         }
      }
      return false;
   }

   public synchronized boolean aromatizeAll(boolean arom, int method, String[] msg) {
      int size = getSize();
      boolean result = false;
      // Like the other *All methods, a single record without fields is fixed and no command is
      // recorded.
      if (size == 1 && (fieldDocuments == null || fieldDocuments[0] == null)) {
         result = aromatize(0, null, arom, method, msg);
      } else {
         for (int i = 0; i < size; ++i) {
            result |= aromatize(i, null, arom, method, null, false);
            String[] fieldNames = fieldDocumentKeys != null ? fieldDocumentKeys[i] : null;
            if (fieldNames != null) {
               for (int j = 0; j < fieldNames.length; ++j) {
                  result |= aromatize(i, fieldNames[j], arom, method, null, false);
               }
            }
         }
         aromatizeSwitch = arom;
         aromatizeMethod = method;
         commandFlags |= F_AROMATIZE;
      }
      return result;
   }

   /**
    * return a not-null <code>msg</code> if no any bonds in the molecule can be
    * (de)aromatized
    */
   public synchronized boolean aromatize(int index, String fieldName, boolean arom, int method, String[] msg) {
      return aromatize(index, fieldName, arom, method, msg, true);
   }

   /**
    * Change is measured by the count of bonds of type 4 before and after, summed as absolute
    * differences over the molecules.
    */
   private boolean aromatize(int index, String fieldName,
         boolean arom, int method, String[] msg, boolean fix) {
      MDocument doc = getCachedDoc(index, fieldName);
      Molecule[] mol = doc != null ? doc.getAllNonEmptyMolecules() : null;
      if (mol != null) {
         int changeCount = 0;
         for (int i = 0; i < mol.length; i++) {
            MoleculeGraph mg = mol[i];
            int bondCount = mg.getBondCount();
            int nArom0 = 0;
            for (int j = 0; j < bondCount; j++) {
               if (mg.getBond(j).getType() == 4) { // aromatic bond type
                  nArom0++;
               }
            }
            if (arom) {
               mg.aromatize(method);
            } else {
               mg.dearomatize();
            }
            int nArom1 = 0;
            for (int j = 0; j < bondCount; j++) {
               if (mg.getBond(j).getType() == 4) { // aromatic bond type
                  nArom1++;
               }
            }
            changeCount += Math.abs(nArom1 - nArom0);
         }
         if (changeCount != 0) {
            if (fix) {
               setFixed(index);
            }
            return true;
         } else {
            if (msg != null) {
               String message = null;
               if (arom) {
                  message = "Cannot aromatize this structure";
               } else {
                  message = "Cannot dearomatize this structure";
               }
               msg[0] = message;
            }
            return false;
         }
      }
      return false;
   }

   /**
    * The target index is the source's current record count minus the offset, clamped to
    * docSourceMax - 1; the read document is stored there, the recorded commands are replayed on
    * it, and the size and listeners are updated.
    */
   private MDocument readDoc() throws IOException, RecordUnavailableException {
      int newDocIndex = docSource.getRecordCount() - docSourceOffset;
      int maxPos = docSource.getRecordCountMax() - docSourceOffset;
      if (docSourceMax != 0) {
         if (newDocIndex >= docSourceMax) {
            newDocIndex = docSourceMax - 1;
         }
         if (maxPos > docSourceMax) {
            maxPos = docSourceMax;
         }
      }
      MDocument newDoc = docSource.nextDoc();
      int docCount = docSource.getRecordCountMax();
      // A null document at the end of the source finalizes the size and throws instead of storing
      // anything.
      if (newDoc == null && docSource.getRecordCount() >= docCount && docSource.isEndReached()) {
         setFinalSize(docCount - docSourceOffset);
         throw new RecordUnavailableException(this, docSourceOffset + newDocIndex,
               "Cannot read document beyond end of input source. ("
               + (docSourceOffset + newDocIndex)
               + " is out of range ["
               + docSourceOffset + ", " + docCount + "])");
      }
      // Capacity is raised to the known maximum before storing so the target index fits.
      if (mainDocuments.length < maxPos) {
         ensureCapacity(maxPos, true);
      }
      // A null read into an empty slot stores null and returns without notifying listeners; a null
      // read where a document was read before is an IOException.
      if (mainDocuments[newDocIndex] == null || newDoc != null) {
         storeMainDoc(newDoc, newDocIndex);
         if (newDoc == null) {
            return null;
         }
      } else {
         throw new IOException("Cannot read molecule in a previously readable position "
               + newDocIndex + " (file truncated?)");
      }
      performCommandsOnNewDoc(newDocIndex);
      // With offset 0, a count of 8 and a size of 5, the size becomes 8; a size past docSourceMax
      // is not applied.
      int newSize = (docSource.getRecordCount() - docSourceOffset);
      if (newSize > theSize && (docSourceMax == 0 || newSize <= docSourceMax)) {
         setSize0(newSize);
      }
      if (listeners != null) {
         for (int i = 0; i < listeners.size(); i++) {
            ((Listener)listeners.get(i)).docProduced(this, newDoc, newDocIndex);
         }
      }
      return newDoc;
   }

   /**
    * Runs contract/expand, then hydrogenize, then aromatize, on the main document and each field,
    * without fixing the record, so replay happens again on each reread.
    */
   private void performCommandsOnNewDoc(int newDocIndex) {
      String[] fieldNames =
            fieldDocumentKeys != null ? fieldDocumentKeys[newDocIndex] : null;
      if ((commandFlags & F_SGCONTREXP) != 0) {
         contractOrExpandSgroups(newDocIndex, null, contractExpandSwitch, false);
         if (fieldNames != null) {
            for (int j = 0; j < fieldNames.length; ++j) {
               contractOrExpandSgroups(newDocIndex, fieldNames[j],
                     contractExpandSwitch, false);
            }
         }
      }
      if ((commandFlags & F_HYDROGENIZE) != 0) {
         hydrogenize(newDocIndex, null, hydrogenizeSwitch, null, false);
         if (fieldNames != null) {
            for (int j = 0; j < fieldNames.length; ++j) {
               hydrogenize(newDocIndex, fieldNames[j],
                     hydrogenizeSwitch, null, false);
            }
         }
      }
      if ((commandFlags & F_AROMATIZE) != 0) {
         aromatize(newDocIndex, null, aromatizeSwitch, aromatizeMethod, null, false);
         if (fieldNames != null) {
            for (int j = 0; j < fieldNames.length; ++j) {
               aromatize(newDocIndex, fieldNames[j],
                     aromatizeSwitch, aromatizeMethod, null, false);
            }
         }
      }
   }


   // accessCachedDoc() modifies accessQueue,
   private void accessCachedDoc(int index) {
      if (accessQueue != null) {
         int length = accessQueue.length;
         int urlPointer = accessQueuePointer;
         int i = accessQueue[urlPointer] - 1;
         // The slot at the pointer holds the oldest entry, so advancing past it makes it the
         // newest.
         if (index == i) {
            accessQueuePointer = (urlPointer + 1) % length;
         } else if (index < accessQueueIndex.length && accessQueueIndex[index] != 0) {
            // we must move the index forward, because we don't need it now
            int oldPointer = accessQueueIndex[index] - 1;
            int newPointer = (oldPointer + 1) % length;
            // If the record already sits just before the pointer, it is already the newest.
            if (newPointer != accessQueuePointer) {
               // i0 up to newPointer will be at lower position ...
               // both oldPointer (it's just goes to the end) and newPointer
               // go one step down
               int len = (accessQueuePointer - 1 - oldPointer + length) % length;
               // len is the length of fully circular gap between old and new pointer
               for (int k = 0; k < len; k++) {
                  // shift up down up_to newPointer-1
                  int i0 = accessQueue[(oldPointer + 1 + k) % length] - 1;
                  int dest = ((oldPointer + k) % length);
                  accessQueue[dest] = (i0 + 1);
                  if (i0 >= 0) {
                     accessQueueIndex[i0] = dest + 1;
                  }
               }
               // lower than newPointer there is nothing that must be down-shifted
               // from oldPointer
               int oldfromend = (accessQueuePointer - 1 + length) % length;
               accessQueue[oldfromend] = index + 1;
               accessQueueIndex[index] = oldfromend + 1;
            }
         } else { // index currently not in accessQueue
            // remove the one already in the queue
            if (i >= 0) {
               accessQueueIndex[i] = 0;
               // now forget the data of i
               mainDocuments[i] = null;
               if (fieldDocuments != null) {
                  fieldDocuments[i] = null;
                  fieldDocumentKeys[i] = null;
               }
               if (labLabels != null) {
                  labLabels[i] = null;
               }
               if (txtStrings != null) {
                  txtStrings[i] = null;
               }
               if (txtEnabled != null) {
                  txtEnabled[i] = null;
               }
            }
            // put at the end of the queue
            if (accessQueueIndex[index] != 0) {
               // even though it is not referred in accessQueue,
               // maybe accessQueueIndex[index] is set (non-zero)
               // so we must remove that accessQueue entry
               removeAccessQueueEntry(accessQueueIndex[index] - 1);
            }
            int currentPointer = accessQueuePointer;
            setAccessQueueEntry(currentPointer, index);
            // The pointer wraps to 0 after the last slot.
            accessQueuePointer = (currentPointer + 1) % length;
         }
      }
   }

   // modifies accessQueue and accessQueueIndex -- sets the value at the position to 0
   // entries (accessQueue[i0]-1), and accessQueueIndex[accessQueue[i0]-1]-1 must be
   // +1-one-greater because the value 0 means 'by chance no entry (at no index)'
   private void removeAccessQueueEntry(int pos) {
      setAccessQueueEntry(pos, -1);
      if (pos < accessQueuePointer) {
         for (int i = pos + 1; i < accessQueuePointer; ++i) {
            int i0 = accessQueue[i] - 1;
            if (i0 != -1 && i0 < theSize) {
               // shift up
               accessQueueIndex[i0] = i;
            }
         }
         --accessQueuePointer;
         System.arraycopy(accessQueue, pos + 1, accessQueue, pos,
               accessQueuePointer - pos);
         accessQueue[accessQueuePointer] = 0;
      } else if (pos > accessQueuePointer) {
         for (int i = accessQueuePointer; i < pos; ++i) {
            int i0 = accessQueue[i] - 1;
            if (i0 != -1) {
               // shift down
               accessQueueIndex[i0] = i + 2;
            }
         }
         System.arraycopy(accessQueue, accessQueuePointer, accessQueue,
               accessQueuePointer + 1, pos - accessQueuePointer);
         accessQueue[accessQueuePointer] = 0;
      }
   }

   // removes from the accessQueue only -- does not remove any document
   private void removeAccessQueueEntryOnly(int pos) {
      accessQueue[pos] = 0;
      if (pos < accessQueuePointer) {
         --accessQueuePointer;
         System.arraycopy(accessQueue, pos + 1, accessQueue, pos,
               accessQueuePointer - pos);
         accessQueue[accessQueuePointer] = 0;
      } else if (pos > accessQueuePointer) {
         System.arraycopy(accessQueue, accessQueuePointer, accessQueue,
               accessQueuePointer + 1, pos - accessQueuePointer);
         accessQueue[accessQueuePointer] = 0;
      }
   }

   // sets the entry in accessQueue at pos
   // is called from accessCachedDoc() and from removeAccessQueueEntry()
   private void setAccessQueueEntry(int pos, int toIndex) {
      int i0 = accessQueue[pos] - 1;
      if (i0 >= 0 && i0 < accessQueueIndex.length) { // cannot point outside arraybounds--may be obsolate
            accessQueueIndex[i0] = 0;
      }
      accessQueue[pos] = toIndex + 1;
      if (toIndex >= 0) {
         accessQueueIndex[toIndex] = pos + 1;
      }
   }

}
