package beldetia.marvin.modules.nameimport;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipInputStream;

/**
 * This class is for extracting information from the dictionary,
 * and handling it.
 * <br>
 * General flow of execution: the <CODE>buildMolecule()</CODE> method
 * calls the <CODE>isCorrect</CODE> method repeatedly until the
 * whole string is processed. <CODE>buildMolecule()</CODE> returns a
 * <CODE>SmiGraph</CODE> that represents the recognized molecule.
 * <br>
 * <CODE>buildMolecule()</CODE> also calls the
 * <CODE>molEngineer()</CODE> that does the final construction of
 * the molecule and connects the already constructed fragments.
 * <br><br>
 * @field table contains the information from the dictionary.
 * @field structure holds the dictionary values of the recognized
 * name parts, and helps constructing the molecule.
 * @field indexes contains the beginning indexes of the strings
 * from the structure array in the string that is being processed.
 * @field nameParts contains the recognized parts of the name.
 * Helps backtracking, when the search fails.
 * @field positionNumbers contains the position numbers of the
 * substituents in the order they are processed.
 * @field graph is a <CODE>SmiGraph</CODE> that contains the
 * <CODE>SmiNode</CODE>s and <CODE>SmiBond</CODE>s of the string
 * that is being processed.
 * @field currentNode refers to the atom in <CODE>graph</CODE> to which
 * it is possible to add new atoms.
 * @field isLast is <CODE>true</CODE> if the string to be
 * processed is at its end.
 * @field isMain is <CODE>true</CODE> if a whole molecule is to be
 * constructed, and <CODE>false</CODE> when a substituent is built
 * onto an empty starting node.
 */
public class StoreKeeper
{
  private static final long serialVersionUID = 1L;

  //=============================================================================================

  private static Hashtable table = new Hashtable();

  private static String keyfile = "beldetia/names.zip";
  private static String valfile = "beldetia/smilesformats.zip";
  private static int CAPACITY = 16;
  private static String[] structure = new String[CAPACITY];
  private static int[] indexes = new int[CAPACITY];
  private static String[] nameParts = new String[CAPACITY];
  private static FiFo positionNumbers = new FiFo(CAPACITY);
  /** queue of non-standard valences: pairs of an atom position and its valence value */
  private static FiFo nonStdVal = new FiFo();
  private static SmiGraph graph = new SmiGraph();
  private static SmiNode currentNode = null;
  private static boolean isLast = true;
  private static boolean isMain = true;

  //=============================================================================================

  /**
   * Fills <CODE>table</CODE>, to be able to handle name parts found in the user's entry.
   *
   * @throws FileNotFoundException
   * @throws IOException
   */
  public static void init()
      throws FileNotFoundException, IOException {
    Hashtable keydata = new Hashtable();
    Hashtable valdata = new Hashtable();

    fillFromFile(keyfile, keydata);
    fillFromFile(valfile, valdata);

    // The two files are joined on their first column: the name spellings from keyfile get the
    // value from valfile.
    for (Enumeration en = valdata.keys(); en.hasMoreElements(); ) {
      String v = (String) en.nextElement();
      putIntoDictionary( (String) keydata.get(v), (String) valdata.get(v));
    }
  }

  /**
   * Puts <CODE>key, value</CODE> pairs into <CODE>table</CODE>. The alternative
   * spellings in <CODE>key</CODE> are separated by the '@' sign: the first part
   * is stored as a key, and each further part is appended to the first one and
   * stored as another key, all with the same <CODE>value</CODE>.
   *
   * @param key - String for which a new line is inserted into <CODE>table</CODE>
   * @param value
   * @see #split(java.lang.String, char)
   */
  private static void putIntoDictionary(String key, String value) {
    // Example: "meth@yl@ane" stores "meth", "methyl" and "methane", each alternative appended to
    // the first part only.
    String[] keys = split(key, '@');
    table.put(keys[0], value);
    if (keys.length > 1) {
      for (int i = 1; i < keys.length; i++) {
        table.put(keys[0] + keys[i], value);
      }
    }
  }

  /**
   * Fills the parameter <CODE>data</CODE> with data found in the first entry
   * of the given zip file.
   * The file contains key, value pairs separated by a tabulator and
   * each key, value pair is in a new line. Empty lines and lines starting
   * with '#' are skipped.
   *
   * @param filename The path to the given file
   * @param data The <CODE>Hashtable</CODE> to be filled
   */
  private static void fillFromFile(String filename, Hashtable data)
       throws FileNotFoundException, IOException {
    // the dictionaries ship with the program; a file of that path is read otherwise
    InputStream fis = StoreKeeper.class.getResourceAsStream("/" + filename);
    if (fis == null)
      fis = new FileInputStream(filename);
    ZipInputStream zis = new ZipInputStream(fis);
    // Only the first entry of the zip file is read.
    zis.getNextEntry();

    BufferedReader r = new BufferedReader(new InputStreamReader(zis));
    String s = new String("");
    while (s != null) {
      s = r.readLine();
      if (s != null && !s.equals("") && !s.startsWith("#")) {
          String[] ss = split(s, '\t');
          // Every line that is kept must contain a tab; fields after a second tab are ignored.
          data.put(ss[0], ss[1]);
      }
    }
    // Closing the zip stream also closes the file stream under it.
    zis.close();
  }

  public static String getVal(String key) {
    return (String) table.get(key);
  }


  /**
   * First checks if the parameter <CODE>param</CODE> is a position number.
   * If it is, then the <CODE>param</CODE> is stored in the <CODE>structure</CODE>
   * array. If it is not, then further searching is done from <CODE>param</CODE>. The
   * string to be searched is getting shorter and shorter until the searching index reaches
   * the beginning of <CODE>param</CODE>. The found name parts are stored in the
   * <CODE>structure</CODE> array.
   *
   * @param param The name part to be searched
   * @param state The actual state of the reading
   *
   * @throws NumberFormatException
   * @throws StringIndexOutOfBoundsException
   * @throws ArrayIndexOutOfBoundsException
   *
   * @return <CODE>false</CODE> if the name part could not be processed, else <CODE>true</CODE>
   */
  private static boolean isCorrect(String param, int[] state)
         throws NumberFormatException, StringIndexOutOfBoundsException, ArrayIndexOutOfBoundsException {

    /* level the reading of this name part started at */
    int startLevel = state[2];
    /* number-part of the position number or empty string */
    StringBuffer post = new StringBuffer();

    if (PosNumConverter.isNumFormat(param));

    if (PosNumConverter.isRingNumFormat(param)) {
      structure[state[2]] = param;
      nameParts[state[2]++] = param;
      state[1] = 1;
      state[3] = 0;
    }
    else if (PosNumConverter.isSimpleLocantFormat(param)) {
      int size = positionNumbers.size();
      positionNumbers.add(PosNumConverter.convertToSimpNumFormat(param, post));
      FiFo nonStd = PosNumConverter.getNonStandardValence(param);
      nonStdVal.add(nonStd);
      // Subtract as many as this locant added to positionNumbers, e.g. 2 for "2,3".
      state[0] -= positionNumbers.size() - size;
      state[3] = 0;
      // Text left over after the number is stored as its own name part at the next level, and
      // counts against one more substituent.
      if (post.length() > 0) {
        state[0]--;
        structure[++state[2]] = post.toString();
        nameParts[state[2]] = post.toString();
        state[1] = 0;
        state[3] = 0;
      }
    }
    else if (PosNumConverter.isNumFormat(param)) {
      // A number part never overwrites a level that is already filled.
      if (structure[state[2]] != null)
        state[2]++;
      structure[state[2]] = param;
      nameParts[state[2]++] = param;
      state[1] = 1;
      state[3] = 0;
    }
    else {
      /* The flag state[4] tells molEngineer() whether a new structure has to be built:
         0 -> only the valences of the current node are checked */
      state[4] = 1;

      /* endOfSearch is the end index of the part of param that is still to be searched */
      int endOfSearch = param.length();
      int recCounter = 1 + state[2];
      // Backtracking: when search() stops at level n with no match, the part at level n-1 is tried
      // again starting one character later (a shorter match). Its end is the start of the part at
      // level n-2, or the end of param when n is 1. Failing at level 0 means param cannot be read.
      for (int prev = 0; (recCounter = search(param, prev, endOfSearch, recCounter - 1, state)) > -1; prev = indexes[recCounter - 1] + 1) {
        if ( recCounter == 1 )
          endOfSearch = param.length();
        else
          if ( recCounter < 1 )
            return false;
          else
            endOfSearch = indexes[recCounter - 2];
      }

      // Recount the levels read in this call: a cloner "2*" adds 1, a '.'-ending part adds 1, and
      // two position numbers subtract 2 at the locant branch. The total then returns to 0, which
      // lets buildMolecule() build.
      for (int j = startLevel; j <= state[2]; j++)
        state[0] = setFlags(j, state[0]);
      // The whole param was read. The last part decides whether reading goes on at the next level
      // (state[1] = 1) or whether the run can be built.
      if (recCounter == -1) {
        if (isEnd(structure[state[2]])) {
          state[1] = 1;
          state[2]++;
        }
        else {
          if (isCloner(structure[state[2]]) && isEnd(structure[state[2] - 1])) {
            state[1] = 1;
            state[2]++;
          }
          else {
            if (isHetero(structure[state[2]])) {
              state[1] = 1;
              state[2]++;
            }
            else
              state[1] = 0;
          }
        }
      }

      else if (recCounter == -2) {
        // Build everything below the stopping part now; state[3], set by search(), makes the
        // caller read the rest of the word.
        if ( !molEngineer(state[2] - 1, state) )
          return false;
        state[2] = 0;
      }
    }
    return true;
  }

  /**
   * Fills the <CODE>structure</CODE> array with name parts
   * (contained in the <CODE>table</CODE> Hashtable) from parameter <CODE>chunk</CODE>,
   * reading it from its end towards its beginning.
   *
   * @param chunk String from what the function searches
   * @param pos Starting index for enumerating <CODE>chunk</CODE>'s symbols.
   * @param end The end index of the part that is checked
   * @param level This is the next index where a name part is to be added
   * to the <CODE>structure</CODE> array
   * @param state The actual state of the reading
   * 
   * @throws StringIndexOutOfBoundsException
   *
   * @return The level where no name part was found, -2 when a heteroatom or an "yl"
   * part follows the already read parts, -1 when the whole chunk was read
   */
  private static int search(String chunk, int pos, int end, int level, int[] state)
      throws StringIndexOutOfBoundsException {
    String entry = new String();
    int outcome = 0;

    outcome = state[0];

    while (end > 0)
    {
      if (level == CAPACITY)
        resizeArray();

      // pos moves right while end stays fixed, so the first hit is the longest dictionary entry
      // that ends at end.
      while ( (pos < chunk.length() ) && ( !table.containsKey( chunk.substring( pos, end ) ) )
               && (pos < end) )
      {
        // A bracketed span "[...]" is taken whole even if it is not a dictionary key. It then
        // falls to the ring-number check below.
        if ( ((chunk.charAt(pos) == '[') && (chunk.charAt(end - 1) == ']')) )
        {
          break;
        }
        pos++;
      }

      entry = chunk.substring(pos, end);

      if ( table.containsKey( entry ) ) {

        // A heteroatom after parts already read stops the search with -2, so the parts below it
        // are built first.
        if ( ( level > 0 ) && ( isHetero( table.get( entry ).toString() ) ) ) {
          state[1] = 1;
          state[2] = level;
          state[3] = end;
          return -2;
        }

        // "yl" after a part that does not end in '.' also closes the run read so far.
        if ( ( level > 0 ) && !isEnd(structure[level - 1]) && entry.equalsIgnoreCase("yl") ) {
          state[1] = 1;
          state[2] = level;
          state[3] = end;
          return -2;
        }

        structure[level] = table.get( entry ).toString();
        nameParts[level] = entry;
        indexes[level] = pos;

        // In the case of replaceableHs the 'outcome' has to be sustained unchanged
        if ( !structure[level].equals("|.") || pos == 0 ) {
          // set or reset the flags
          outcome = setFlags( level, outcome );
        }
      }
      else {
        if ( PosNumConverter.isRingNumFormat( entry ) ) {
          structure[ level ] = entry;
          nameParts[ level ] = entry;
          indexes[ level ] = pos;
          state[ 1 ] = 1;
          state[ 2 ] = level;
          state[ 3 ] = end;
        }

        /* Searching no new name-part so the method simply returns */
        else {
          return level;
        }
      }

      // The next round reads the text before this match, at the next level.
      end = pos;
      level++;
      pos = 0;
    }

    /* the whole chunk was read */
    state[2] = level - 1;
    state[3] = 0;
    return -1;
  }

  /**
   * According to the content of the given level of the structure
   * array, increases the value of <code>outcome</code> if necessary.
   * A cloner (a string ending with a * character, e.g. "3*") increases
   * it by its number minus one. A string ending with a . character
   * (longer than the . alone) increases it by one, else a main
   * substituent increases it by one if the graph exists or a main
   * substituent was found before.
   *
   * @param index The level of the structure array
   * @param outcome The actual value of the outcome
   * @return The new value of the outcome
   */
  private static int setFlags(int index, int outcome) {
    // A cloner "3*" adds 2, its number minus one.
    if (isCloner(structure[index]))
      outcome += Integer.parseInt(structure[index].substring(0, structure[index].length() - 1)) - 1;

    // A lone "." adds nothing; longer '.'-ending parts add one.
    if (isEnd(structure[index]) && structure[index].length() > 1) {
      outcome++;
    }
    else
      if (isMain(structure[index]) && (graph != null || findMain(0, index - 1) > 0))
        outcome++;

    return outcome;
  }

  /**
   * Does the final construction of the molecule from the already read name
   * parts. Each main substituent is modified by the heteroatoms, cloners and
   * ring markings following it, and linked to the graph by the
   * <code>addChild()</code> method. Composite position numbers finally set the
   * bonds of the graph.
   *
   * @param last Position index of the last name part to be processed
   * @param state The actual state of the reading
   *
   * @throws NumberFormatException
   * @throws ArrayIndexOutOfBoundsException
   *
   * @return <code>true</code> if everything goes fine, <code>false</code> for not expected errors.
   *
   * @see #setFlags(int, int)
   */
  private static boolean molEngineer(int last, int[] state)
      throws NumberFormatException, ArrayIndexOutOfBoundsException {
    // With no new parts, only the pending non-standard valences are applied to currentNode.
    if ( state[4] == 0 ) {
      String toChange = currentNode.getData();
      currentNode.setData( checkVal( toChange ) );
      return true;
    }

    state[4] = 0;
    boolean isMethodicLike = false;
    String entry = new String();
    int empty = -1;
    // the current substance word
    String word = "";
    // the replacement found for a missing main substituent
    String otherContents = null;
    int bitSize = 1;
    int addedHeteros = 0;
    FiFo reducedHydrogens = new FiFo();
    Vector compNumbers = new Vector();

    // Each branch advances current itself; the main branch jumps past all parts it consumed.
    for (int current = 0; current <= last; ) {
      int hyperJump = 1;
      if (PosNumConverter.isSimpleLocantFormat(structure[current])) {
        reducedHydrogens = PosNumConverter.convertToSimpNumFormat( structure[ current ], null );
        if (currentNode != null)
          currentNode.setHydrogenizedAtoms(reducedHydrogens);
        current++;
      }
      else if (PosNumConverter.isNumFormat(structure[current])) {
        // Composite numbers are collected here and applied only after all nodes exist.
        compNumbers.add(structure[current]);
        current++;
      }
      else {
        /* CLONER */
        if ( isCloner(structure[ current ]) && currentNode != null ) {
          int cloned = getNumber(structure[ current ].substring(0,  structure[ current ].length() - 1));
          if ( isHetero(word) && !currentNode.getData().equals("") ) {
            String heter = word.substring(0, word.length() - 1);
            int numOfAtoms = MoleculeConverter.NumOfAtoms(currentNode.getData());
            String changedData = currentNode.getData();
            // When the count equals the node's atom count, every atom becomes the heteroatom.
            // Otherwise cloned - 1 more atoms change at the next position numbers.
            if (cloned == numOfAtoms) {
              for (int i = 0; i < numOfAtoms; i++)
                changedData = changeAtom(changedData, heter, i + 1);
            }
            else {
              for (int i = 0; i < cloned - 1; i++)
                changedData = changeAtom(changedData, heter, positionNumbers.getNext());
            }
            currentNode.setData(changedData);
          }

          /* else of 'it is not a simple chain / does not end with a heter-containing word' */
          else {
            int chIndex = 0;
            int tureNodeCount = graph.nodeCount();
            boolean forbidToSet = false;
            SmiNode node = new SmiNode(currentNode.getData());

            // Clones copy the node at the end of the ch edge and reuse its connection point.
            if ( currentNode.edgeCount() > 0 && currentNode.hasChEdge() ) {
              chIndex = currentNode.chEdge(true).getConnectionPoint(1);
              node.setData(currentNode.chEdge(true).getEndNode().getData());
            }
            else {
              if ( currentNode.edgeCount() > 0 && currentNode.hasParEdge() )
                chIndex = currentNode.parEdge(true).getConnectionPoint(1);
              // With a single node, a temporary empty parent lets the clones attach beside it. It
              // is removed again at the end.
              if ( tureNodeCount == 1 ) {
                forbidToSet = true;

                // a temporary empty node becomes the parent of the clones
                SmiNode tmp = currentNode;
                currentNode = new SmiNode("");

                graph.addNode(currentNode);
                if (graph.edgeCount() == 0)
                  graph.addEdge(new SmiBond(currentNode, tmp, -1, -1));
                else
                  graph.getEdge(0).setStartNode(currentNode);
              }
            }
            for (int i = 0; i < cloned - 1; i++) {
              // handle heteroatom case
              if ( isHetero(word) && currentNode != null && currentNode.getData().equals("") ) {
                addChild(word.substring(0, word.length() - 1), reducedHydrogens, false, 1, -1);
              }
              else {
                if ( isHetero(word) ) {
                  String add = currentNode.getData();
                  String heter = word.substring(0, word.length() - 1);
                  int position = positionNumbers.getNext();
                  currentNode.setData(changeAtom(add, heter, position));

                }
                else
                  addChild(node, chIndex);
              }
            }
            if ( forbidToSet ) {
              graph.removeNode(currentNode);
            }
          }
          current++;
        }

/*
   Main substituent
*/
        else {
          int mainIndex = findMain(current, last);

          // The string does not contain a main substituent and the following error handling may return an appropriate one.
          if (mainIndex < 0) {
            // Fallback: from last backwards, take the first part that canBeMain() and has a
            // dictionary prefix; with none, the build fails.
            mainIndex = (last + 1);
            do {
              mainIndex--;
              if (canBeMain(mainIndex))
                otherContents = findOtherContents(nameParts[mainIndex], state);
            } while (otherContents == null && mainIndex > 0);
            if (otherContents == null)
              return false;
            structure[mainIndex] = otherContents;
          }
          word = structure[mainIndex];

          // If there is more than one substituent to process
          // the first one is the value of 'word', the other ones
          // are connected to it in the 'if' statements.
          if (last > mainIndex) {
            int jj = 0;

            // A cloner right after the main part repeats word, e.g. "3*" gives word three times;
            // bitSize grows to skip the cloner.
            if ( isCloner( structure[ mainIndex + 1 ] ) && isLast ) {
              int cloned = getNumber(structure[mainIndex + 1].substring(0, structure[mainIndex + 1].length() - 1));
              String repeat = word;
              for (int i = 0; i < cloned - 1; i++)
                word = word + repeat;
              bitSize++;
            }

            boolean exist = false;

            // Heteroatoms after the main part replace atoms of word at the next position number.
            // While they follow it directly they count in bitSize, and after any other part in
            // addedHeteros; both are skipped at the jump below.
            for ( int i = mainIndex + bitSize; i <= last && !isEnd (structure[ i ] ); i++ ) {

              if ( isHetero(structure[ i ]) && !isHetero(word) ) {
                String heter = structure[ i ].substring(0, structure[ i ].length() - 1);
                jj = positionNumbers.getNext();

                // If a heter comes without position number the first position is used.
                if (jj == -1)
                  jj = 1;

                word = changeAtom(word, heter, jj);

                if (exist)
                  addedHeteros++;
                else
                  bitSize++;
              }

              else {
                // If a cloner comes after some heter and the heter is not possessed for the actual element.
                if ( isCloner( structure[ i ] ) && isHetero(structure[i-1]) && !isHetero(word)) {
                  int clon = getNumber(structure[i].substring(0, structure[i].length() - 1));
                  for (int j = 0; j < clon - 1; j++) {
                    String heter = structure[i - 1].substring(0, structure[i - 1].length() - 1);
                    // If no position number is given, the next atom is used
                    if (positionNumbers.top() == -1)
                      jj++;
                    // else the actual position number is used
                    else
                      jj = positionNumbers.getNext();
                    word = changeAtom(word, heter, jj);
                  }
                  if (exist)
                    addedHeteros++;
                  else
                    bitSize++;
                }
                else
                  exist = true;
              }
            }

            mainIndex += bitSize - 1;
          }
          /* Now the main substituent 'word' is in place and the other ones are processed */

          // The handling of cyclization starts if it is needed.
          if ( mainIndex < last - 2 && ( structure[ mainIndex + 2 ].equalsIgnoreCase("@") || structure[ mainIndex + 2 ].equalsIgnoreCase("&")) && isCloner( structure[ mainIndex + 3 ] ) ) {
            try {
              word = Cyclo.makeRings( new String[] { word, structure[ mainIndex + 1 ], structure[ mainIndex + 2 ], structure[ mainIndex + 3 ] } );
              bitSize = 4;
              isMethodicLike = true;
            }
            catch( IOException e) {
              e.printStackTrace();
              return false;
            }
          }

          else
            if ( mainIndex < last - 1 && structure[ mainIndex + 2 ].equalsIgnoreCase("&")) {
              try {
                word = Cyclo.makeRings( new String[] { word, structure[ mainIndex + 1 ], structure[ mainIndex + 2 ] } );
                bitSize = 3;
                isMethodicLike = true;
              }
              catch( IOException e) {
                e.printStackTrace();
                return false;
              }
            }

            else
              if ( mainIndex < last && structure[ mainIndex + 1 ].equalsIgnoreCase("@")) {
                try {
                  word = Cyclo.makeRings( new String[] { word, structure[ mainIndex + 1 ] } );
                  bitSize = 2;
                }
                catch( IOException e) {
                  e.printStackTrace();
                  return false;
                }
              }

          // The parts before the main substituent are bonded to it.
          for ( int i = current;  i < mainIndex;++ i ) {
            // '.'-ending parts before the main part are inserted into word. A leading "|." on an
            // empty graph takes the next position number as the bond multiplicity passed to
            // addChild().
            if ( isEnd( structure[ i ] ) ) {
              if ( structure[ i ].equals("|.") ) {
                if (i == 0 && graph.nodeCount() == 0)
                  hyperJump = positionNumbers.getNext();
              }
              else
                word = makeBonds(word, i, isMethodicLike);
            }
            else
              if ( isCloner( structure[ i ] ) && isEnd( structure[ i - 1 ])) {
                int clones = getNumber(structure[i].substring(0, structure[i].length() - 1));
                for (int j = 0; j < clones - 1; j++)
                  word = makeBonds(word, i - 1, isMethodicLike);
              }
              
          }

          // Heteroatom words get their valence marks on the node data further below.
          if (!isHetero(word))
            word = checkVal(word);
          

          // 'current' has to jump with 'bitSize' reading of the whole body of the construction, either if the string contained a heteroatom.
          current = mainIndex + bitSize + addedHeteros;
          bitSize = 1;
          addedHeteros = 0;
          String toChange = currentNode == null ? "" : currentNode.getData();
          boolean hasNextWord = current <= last;
          // structure[current] may lie past last; isCloner(null) is false.
          boolean isAlone = !isCloner(structure[current]);
          boolean isAtom = !isHetero(word);
          // The new node becomes currentNode only if another single, non-heteroatom part follows.
          boolean willAdd = hasNextWord && isAlone && isAtom;
          if ( isHetero(word) ) {
            String heter = word.substring(0, word.length() - 1);

            // A heteroatom on an empty node becomes a node of its own; otherwise it replaces the
            // atom at the next position number.
            if ( toChange.equals("") )
              addChild(heter, reducedHydrogens, willAdd, 1, -1);

            else {
              int position = positionNumbers.getNext();
              currentNode.setData(changeAtom(toChange, heter, position));
            }
            currentNode.setData(checkVal(currentNode.getData()));
          }
          else {
            addChild(word, reducedHydrogens, willAdd, hyperJump, 1);
          }
          isMethodicLike = false;
          isLast = false;
        }
      }
    }

    // If currentNode ends one of its edges, move to that edge's start so later parts attach to the
    // parent.
    if ( currentNode != null && currentNode.edgeCount() > 0 ) {
      Vector currentEdges = currentNode.getAllEdges();
      for (int i = 0; i < currentEdges.size(); i++) {
        if ( ( (SmiBond)currentEdges.get(i) ).getEndNode().equals(currentNode) )
          currentNode = ( (SmiBond)currentEdges.get(i) ).getStartNode();
      }
    }

    // In main mode all edges are rebuilt. Each composite number gives groups of four values
    // (conn1, multi, conn2, end). Nodes are counted back from the last added one: with 5 nodes,
    // multi 0 selects node 4.
    if (isMain && !compNumbers.isEmpty()) {
      graph.removeAllEdges();
      FiFo cpm = new FiFo();
      int jj = graph.nodeCount();
      for (int i = 0; i < compNumbers.size(); i++)
      {
        cpm = PosNumConverter.convertToCompNumFormat((String)compNumbers.get(i),new StringBuffer());
        int v_num = cpm.size() / 4;
        for (int u = 0;u < v_num; u++) {
          int conn1 = cpm.getNext();
          int multi = cpm.getNext();
          int conn2 = cpm.getNext();
          int end = cpm.getNext();
          SmiNode start = graph.getNode(jj - multi - 1);
          SmiNode trash = graph.getNode(jj - end - 1);
          graph.addEdge(new SmiBond(start, trash, conn1, conn2));
        }
        cpm.clear();
      }
    }
    else
      if (!compNumbers.isEmpty()) {
        FiFo cpm = new FiFo();
        // Otherwise pairs (conn1, multi) rewrite the newest edges, going backwards from the last.
        int jj = graph.edgeCount() -1;
        for (int i = 0; i < compNumbers.size(); i++) {
          cpm = PosNumConverter.convertToCompNumFormat((String)compNumbers.get(i),new StringBuffer());
          int v_num = cpm.size() / 2;
          for (int u = 0;u < v_num; u++) {
            int conn1 = cpm.getNext();
            int multi = cpm.getNext();
            int mul = graph.getEdge(jj).getMul();
            graph.getEdge(jj).setMul(mul * multi - 1);
            graph.getEdge(jj).setConnectionPoint(0,conn1);
            jj--;
          }

        }
        while (!positionNumbers.isEmpty()) {
          int conn1 = positionNumbers.getNext();
          graph.getEdge(jj).setMul(-1);
          graph.getEdge(jj).setConnectionPoint(0, conn1);
          jj++;
        }

      }
    // Per-build buffers are reset so the next build starts at level 0, keeping any grown CAPACITY.
    positionNumbers.clear();
    structure = new String[CAPACITY];
    nameParts = new String[CAPACITY];
    indexes = new int[CAPACITY];
    return true;
  }

  /**
   * Marks the atoms with non-standard valence in the given string,
   * consuming the pairs queued in <code>nonStdVal</code>.
   */
  private static String checkVal(String entry) {
    // nonStdVal holds (atom, value) pairs. All complete pairs are consumed, so each mark is
    // applied once; an odd leftover value stays queued.
    int size = nonStdVal.size();
    for (int i = 0; i < size/2; i++) {
      int atomIndex = nonStdVal.getNext();
      int value = nonStdVal.getNext();
      int start = MoleculeConverter.getFirstIndexOfElement(entry, atomIndex);
      int end = MoleculeConverter.endOfAtom(entry, atomIndex) + 1;
      // The atom is wrapped as "!" + atom + ":" + value + "+". Later pairs locate atoms in the
      // already marked string.
      entry = entry.substring(0,start) + "!" + entry.substring(start, end) + ":" + value + "+" + entry.substring(end);
    }
    return entry;
  }

  private static String findOtherContents(String str, int[] state) {
    // str shrinks as ii grows: for 6 characters, the prefixes of length 5, 4 and 3 are tried. An
    // empty string gives null.
    for (int ii = 0; ii < str.length(); ii++) {
      str = str.substring(0, str.length() - 1);
      if (table.containsKey( str ) ) {
        refactor(str, (String) table.get(str), state);
        return (String) table.get(str);
      }
    }
    return null;
  }

  private static void refactor(String str, String rep, int[] state) {
    if ( isCloner(str) )
      state[0] -= Integer.parseInt(str.substring(0, str.length()));
    if ( isCloner(rep) )
      state[0] += Integer.parseInt(rep.substring(0, rep.length() - 1));
  }

  /**
   * Sets the <code>atom</code> symbol of the <code>num</code>'th atom
   * in the <code>smi</code> string to the parameter <code>atom</code>.
   * If the atom field contains a ':' sign, then only the part between
   * its first character and the ':' is replaced.
   * 
   * @param smi The smiles string where the atom has to be replaced
   * @param atom The atom symbol (key) of the new atom
   * @param num The number of the selected atom
   *
   * @return The new smiles string
   */
  public static String changeAtom(String smi, String atom, int num) {
    int start = MoleculeConverter.getFirstIndexOfElement(smi, num);
    int end = MoleculeConverter.endOfAtom(smi, num);
    // For a marked atom only the symbol is replaced, e.g. "!C:5+" with "N" gives "!N:5+".
    if (smi.substring(start, end).indexOf(':') >= 0) {
      start = start + 1;
      end = start + smi.substring(start).indexOf(':') - 1;
    }
    // end is the index of the last character of the atom, inclusive.
    return smi.substring(0, start) + atom + smi.substring(end + 1);
  }

  /**
   * Tells if the selected element can be the main substituent. A main
   * substituent can, other elements can not, except cloners, unless the
   * cloner follows a '@' or '&amp;' ring marking that follows an element
   * containing a '[' sign.
   *
   * @param i The selected element for testing
   * @return true if it can be the main substituent
   */
  private static boolean canBeMain(int i) {
    String element = structure[ i ];
    if ( isMain(element) )
      return true;
    else if ( !isCloner(element) )
      return false;
    else
      if ( i > 2 && (structure[ (i - 1) ].equalsIgnoreCase("@") || structure[ (i - 1) ].equalsIgnoreCase("&")) && structure[ (i - 2) ].indexOf('[') > - 1)
        return false;
    return true;
  }

  /**
   * Adds a copy of the given node (its data and hydrogenized atoms)
   * to the currently built molecule.
   *
   * @param node
   * @param bondMul Bondmultiplicity between <CODE>currentNode</CODE> and
   * the new atom.
   *
   * @see #addChild(String, FiFo, boolean, int, int)
   */
  private static void addChild(SmiNode node, int bondMul) {
    addChild(node.getData(), node.getHydrogenizedAtoms(), false, bondMul, 1);
  }

  /**
   * Creates a new node from <CODE>nodeData</CODE> and adds it to the graph.
   * If <CODE>currentNode</CODE> is not <CODE>null</CODE>, the new node is
   * bonded to it; else, if <CODE>bondMul</CODE> is greater than 1, it is
   * bonded to a new empty node. The new node becomes <CODE>currentNode</CODE>
   * if <CODE>isMethodic</CODE> is <CODE>true</CODE> or it is the only node.
   *
   * @param nodeData
   * @param reducedHydrogen queue containing the hydrogenized atoms.
   * @param isMethodic
   * @param bondMul Bondmultiplicity between <CODE>currentNode</CODE> and
   * the new atom.
   * @param conn2
   *
   * @see #addChild(beldetia.marvin.modules.nameimport.SmiNode, int)
   */
  private static void addChild(String nodeData, FiFo reducedHydrogen, boolean isMethodic, int bondMul, int conn2) {

    SmiNode child = new SmiNode(nodeData);
    child.setHydrogenizedAtoms(reducedHydrogen);
    
    // Without a current node the empty start node is held only by the bond; it is not added to the
    // graph's nodes.
    if (currentNode == null && bondMul > 1) {
        int num = positionNumbers.getNext();
        SmiBond b = new SmiBond(new SmiNode(""), child, num, bondMul, conn2 );
        graph.addEdge( b );
    }
    
    else if ( currentNode != null ) {
      // Every bond consumes one position number.
      int num = positionNumbers.getNext();
      SmiBond b = new SmiBond( currentNode, child, num, bondMul, conn2 );
      graph.addEdge( b );
    }
    
    graph.addNode(child);

    if ( isMethodic || graph.nodeCount() == 1 )
      currentNode = child;
  }

  /**
   * Converts the given position-number series by the
   * <code>PosNumConverter.convertToSimpNumFormat</code> method and
   * returns its first number.
   *
   * @param propNumbers position-number series
   * @see PosNumConverter#convertToSimpNumFormat(java.lang.String, java.lang.StringBuffer)
   *
   * @return the first number of the converted series
   */
  private static int getNumber(String propNumbers) throws NumberFormatException {
    return PosNumConverter.convertToSimpNumFormat(propNumbers, new StringBuffer()).getNext();
  }

  /**
   * Finds the next main substituent from the given index.
   *
   * @param fromIndex The start index for the searching range
   * @param toIndex The end index of the range
   *
   * @return The index of the next main substituent if it exists, else <CODE>-1</CODE>
   */
  private static int findMain(int fromIndex, int toIndex)
      {
    for (int i = fromIndex; i <= toIndex; i++)
      if (isMain(structure[ i ] ) )
        return i;
    return -1;
  }

  /**
   * Indicates if the name part ends with the
   * \'.\' sign, or not.
   * 
   * @param name
   * @return <CODE>true</CODE> if the name part ends with \'.\'
   */
  private static boolean isEnd(String name) {
    if (name == null)
      return false;
    // A non-null name must be non-empty, or substring() throws.
    return name.substring(name.length() - 1).equals(".");
  }

  /**
   * Gives information about the actual part of the parameter name:
   * if it is a main substituent, or not.
   * 
   * @param name The part of the chemical name to be checked
   *
   * @return <CODE>true</CODE> if the part is a main substituent
   */
  private static boolean isMain(String name)
      {
    return !isEnd(name)
        && !isCloner(name) && name != null && !PosNumConverter.isSimpleLocantFormat(name) && !PosNumConverter.isRingNumFormat(name) && !name.equalsIgnoreCase("@") && !name.equalsIgnoreCase("&");
  }

  private static boolean isCloner(String name) {
    if (name == null)
      return false;
    return name.substring(name.length() - 1).equals("*");
  }

  /**
   * Indicates if the name element is a heteroatom or not.
   * 
   * @param name
   * @return true if it is a heteroatom
   */
  private static boolean isHetero(String name) {
    if (name == null)
      return false;
    return name.substring(name.length() - 1).equals("|");
  }

  /**
   * Inserts <code>structure[indexFrom]</code> without its closing '.'
   * into <code>thisChemName</code> after the atom at the next position
   * number, and consumes that position number. Elements of length
   * one or less leave the name unchanged.
   *
   * @param thisChemName The smiles string to be extended
   * @param indexFrom Position index of the element ending with '.'
   * @param isMethodic
   *
   * @return The extended smiles string
   */
  private static String makeBonds(String thisChemName, int indexFrom, boolean isMethodic) throws ArrayIndexOutOfBoundsException {
    // A lone "." inserts nothing and consumes no position number.
    if (structure[ indexFrom ].length() == 1) {
      return thisChemName;
    }
    else if ( structure[ indexFrom ].length() < 1 ) {
      return thisChemName;
    }
    else {
      int positionNumber = 0;
      // Insert after the atom at the top position number, which is consumed only after the
      // insertion.
      int lastNumber = MoleculeConverter.getlLastIndexOfElement(thisChemName, positionNumbers.top());

      String insertString=structure[ indexFrom ].substring(0, structure[ indexFrom ].length()-1);

      thisChemName = thisChemName.substring(0, lastNumber + 1) + insertString + thisChemName.substring(lastNumber + 1);
      positionNumber = positionNumbers.getNext();
    }
    return thisChemName;
  }

  /**
   * Increases the capacity of <CODE>structure, indexes</CODE> and
   * <CODE>nameParts</CODE>.
   */
  private static void resizeArray() {
    final String[] copyStructure = new String[CAPACITY];
    final String[] copyPartNames = new String[CAPACITY];
    final int[] copyEnds = new int[CAPACITY];
    String[] tempStruct = structure;
    int[] tempPos = indexes;
    String[] tempNames = nameParts;
    // capacity should be increased by half.
    CAPACITY = 3 * (CAPACITY / 2);

    structure = new String[CAPACITY];
    indexes = new int[CAPACITY];
    nameParts = new String[CAPACITY];
    // Copies the old length, e.g. 2 * 24 / 3 = 16.
    for (int i = 0; i < 2 * CAPACITY / 3; i++) {
      structure[ i ] = tempStruct[ i ];
      indexes[ i ] = tempPos[ i ];
      nameParts[ i ] = tempNames[ i ];
    }
  }

  /**
   * Writes the given name followed by ": " to the
   * standard output.
   * 
   * @param name
   */
  private static void Error(String name) {
    System.out.print(name + ": ");
  }

  /**
   * Constructs a <CODE>SmiGraph</CODE> from the parameter <CODE>name</CODE>.
   *
   * @param name The (part of) chemical name to be processed
   * @param isMain define the 'main atom/substituent' attribute
   * @param isLast define the 'definitive residue' attribute
   *
   * @return The constructed graph, or <CODE>null</CODE> if the name is invalid
   *
   * @see #isCorrect(java.lang.String, int[])
   */
  public static SmiGraph buildMolecule(String name, boolean isMain, boolean isLast) {
    // state[0] balances substituents against position numbers, state[1] is 1 while the parts read
    // so far cannot be built yet, state[2] is the next level in structure, state[3] is the end of
    // the text still to be read, and state[4] is 1 when molEngineer() has new parts to build.
    int[] state = new int[]{0, 1, 0, 0, 0};
    String[] wordsForProcess = split(name.toLowerCase(), '-');
    // All parsing state is in static fields, so calls must not overlap.
    StoreKeeper.isLast = isLast;
    StoreKeeper.isMain = isMain;
    graph = new SmiGraph();
    positionNumbers.clear();
    nonStdVal.clear();
    currentNode = null;
    structure = new String[CAPACITY];
    if (isMain)
      currentNode = null;
    else {
      // A substituent is built onto an empty start node, so its first bond has somewhere to
      // attach.
      currentNode = new SmiNode("");
      graph.addNode(currentNode);
    }
    // Words are read right to left, just as search() reads each word from its end.
    for (int i = (wordsForProcess.length - 1); i > -1; i--) {
      if (!wordsForProcess[ i ].equals("")) {
        state[ 3 ] = wordsForProcess[ i ].trim().length();
        /* The part is read from its beginning up to state[3], which
           isCorrect() sets to the end of the part still to be read. */
        do {
          // Each pass reads only the prefix up to state[3], which isCorrect() shortens.
          String process = wordsForProcess[ i ].trim().substring(0, state[ 3 ]);

          try {
            if (!isCorrect(process, state)) {
              Error(name);
              return null;
            }
          }
          catch (StringIndexOutOfBoundsException sioobe) {
            System.out.print("Invalid name (StringIndexOutOfBoundsException)\n");
            sioobe.printStackTrace();
            return null;
          }
          catch (ArrayIndexOutOfBoundsException aioobe) {
            System.out.print("Invalid name ArrayIndexOutOfBoundsException\n ");
            aioobe.printStackTrace();
            return null;
          }
        } while (state[ 1 ] == 1 && state[ 3 ] > 0);

        
        // Build once the counter is balanced and the run is complete.
        if (state[ 0 ] == 0 && state[ 1 ] == 0) {
          // attempt to construct the molecule is being made.
          try {
            if (!molEngineer(state[ 2 ], state)) {
              Error(name);
              return null;
            }
          }
          catch (NumberFormatException num) {
            System.out.print("Invalid name: NumberFormatException\n");
            num.printStackTrace();
            return null;
          }
          catch (ArrayIndexOutOfBoundsException ind) {
            System.out.print("Invalid name: ArrayIndexOutOfBoundsException\n");
            ind.printStackTrace();
            return null;
          }
          state[ 2 ] = 0;
        }
        else if ( state[ 1 ] == 0 && state[ 0 ] > 0 && ( !(i != 0 && !wordsForProcess[ i - 1 ].equals("") && PosNumConverter.isNumFormat(wordsForProcess[ i - 1 ]))) ) {
          try {
            if (!molEngineer(state[ 2 ], state)) {
              Error(name);
              return null;
            }
          }
          catch (NumberFormatException num) {
            System.out.print("Invalid name: NumberFormatException\n");
            num.printStackTrace();
            return null;
          }
          catch (ArrayIndexOutOfBoundsException ind) {
            System.out.print("Invalid name: ArrayIndexOutOfBoundsException\n");
            ind.printStackTrace();
            return null;
          }
          state[ 2 ] = 0;
        }
      }
    }
    
    // The final build must succeed as well.
    if (!wordsForProcess[ 0 ].equals("") && !molEngineer(state[ 2 ] - 1, state)) {
      Error(name);
      return null;
    }
    return graph;

  }

  /**
   * Unlike String.split, there is no regex and empty parts are kept. "a--b" gives {"a", "", "b"},
   * and "" gives {""}, so the result always has at least one element.
   */
  public static String[] split(String string, char splitchar) {
    Vector strVec = new Vector();
    int i = 0, j = 0;
    for (i = 0; i < string.length(); i++) {
      if (string.charAt(i) == splitchar) {
        strVec.add(string.substring(j, i));
        j = i + 1;
      }
    }
    // The last segment is added even when empty, so a trailing separator yields a trailing "".
    strVec.add(string.substring(j, i));
    String[] retvl = new String[strVec.size()];
    for (j = 0; j < retvl.length; j++)
      retvl[ j ] = (String) strVec.get(j);
    return retvl;
  }


  // End of 'StoreKeeper'
}
