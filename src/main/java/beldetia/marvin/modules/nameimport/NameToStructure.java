package beldetia.marvin.modules.nameimport;

import java.io.IOException;
import java.util.EmptyStackException;
import java.util.Stack;
import java.util.Vector;

/**
 * Provides methods to convert IUPAC, short IUPAC and trivial (greek name for hybrides) names 
 * to an intermediate format which contains a graph (fiFo class) and a SmiGraph.
 */
public class NameToStructure{

    private static char[] opSep = {'(','[','{'};
    private static char[] clSep = {')',']','}'};
    private static CharCollection openSeparators = new CharCollection(opSep);
    private static CharCollection closeSeparators = new CharCollection(clSep);
    
    /**
     * Holds built graphs, cloner markers, "spiro" markers and the String ")" that marks a group
     * boundary. buildSections collapses everything above the nearest ")" into one graph.
     */
    private static Stack sections = new Stack();
    private static FiFo positionNumbers = new FiFo();
    private static FiFo compLoc = new FiFo(); //complex locants: e1,e2 (bonds atoms)
    private static FiFo nonStdVal = new FiFo(); // xH,yx(^+|-n)
    private static boolean isSpiro = false;
    private static int spiroMul = 0; // multiplier for spiro
    private static Vector locants = new Vector(); //fiFos with locants
    
    /**
     * Converts a name into a graph.
     * If the name is valid then a graph is returned.
     * Otherwise NULL or and exception should be returned.
     * All functions using this function have to throw an IO-exception as well.
     * The name has to have the widest branch at the end of the string (like organic name
     * but the last atoms are optional).
     * @param com  the name to be converted
     * @return SmiGraph with the structure of the name
     */
    public static SmiGraph split(String com) throws NullPointerException, IOException{
        // Wrapping the name in parentheses makes the whole name one group. The '(' at index 0 then
        // triggers the final buildSections, which leaves a single graph on top of sections.
        String command = "("+com+")";
        char[] name = command.toCharArray();
        int last = name.length;
        boolean nfrst = true;
        boolean frst = true;
        boolean pos = false;
        
        positionNumbers.clear();
        compLoc.clear();
        sections.clear();
        nonStdVal.clear();
        isSpiro = false;
        spiroMul = 0;
        
        // The scan runs right to left, so the rightmost part of each group is pushed first and
        // becomes the main graph in buildSections.
        for(int i = name.length-1; i >= 0; i--){
            if(closeSeparators.contains(name[i])){
                int opSepPlace = findPairOfSeparator(command, i);
                // pos stays true between a locant group's closing and opening bracket, so brackets
                // inside locants are not treated as name parts.
                if(PosNumConverter.isSimpleLocantFormat(command.substring(opSepPlace+1, i))){//( ) position number
                    pos = true;                    
                }else
                    if((name[i] != ']' || !PosNumConverter.isRingNumFormat(command.substring(opSepPlace, i+1)))//ring number
                            && !pos){//name part
                    if(i != last-1){
                        SmiGraph sg = build(command.substring(i+1, last), nfrst, frst);
                        frst = false;
                        if(sg != null){
                            sections.add(sg);
                        }
                    }
                    // This marker must go after the graph of the text to its right, so that graph
                    // stays outside the group.
                    sections.add(")");
                    last = i;
                    nfrst = true;
                }
            }else
            if(openSeparators.contains(name[i])){//Ex.: (ring closer)
                int clSepPlace = findPairOfSeparator(command, i);
                if(name[i] == '['&&PosNumConverter.isRingNumFormat(command.substring(i,clSepPlace+1)) //ring number
                        || PosNumConverter.isSimpleLocantFormat(command.substring(i+1,clSepPlace))){//position number
                    pos = false;
                }else if(!pos){//name part
                    if(i != last-1){
                        //The last one is needed just the first time. When '(' char appears
                        if(i+2 <= last-1 && PosNumConverter.isSimpleLocantFormat(command.substring(i+2, last-1))){
                            pushToPosNums(command.substring(i+2, last-1));//Append the numbers between the sepatrator into the positionNumbers list
                        }else{//The substring between the separator is not a position number format, so build from it
                            SmiGraph sg = build(command.substring(i+1, last), nfrst, frst);
                            frst = false;
                            if(sg != null){
                                sections.add(sg);
                            }
                        }
                    }

                    buildSections();
                    last = i;
                    nfrst = false;
                }
            }
        }
        
        // This is the outermost group's graph. An empty stack here throws EmptyStackException.
        return (SmiGraph)sections.pop();
    }
    
    /**
     * Finds separator pair for the given one.
     * @param sg The string to search in.
     * @param sPlace The separator's place in the string.
     * @return The separators place within the input string, -1 if the given char is not a separator
     */
    public static int findPairOfSeparator(String sg, int sPlace){
        String startSep = "([{";
        String endSep = ")]}";
            
        char startSign,endSign;
        char curr = sg.charAt(sPlace);
        int counter = 1;

        if(endSep.indexOf(curr) > -1){
            endSign = curr;
            startSign = startSep.charAt(endSep.indexOf(curr));

            while(counter > 0){
                sPlace--;
                if(sg.charAt(sPlace) == startSign)
                    counter--;
                else if(sg.charAt(sPlace) == endSign)
                    counter++;
            }

            return sPlace;

        }else if(startSep.indexOf(curr) > -1){
            startSign = curr;
            endSign = endSep.charAt(startSep.indexOf(curr));

            while(counter > 0){
                sPlace++;
                if(sg.charAt(sPlace) == endSign)
                    counter--;
                else if(sg.charAt(sPlace) == startSign)
                    counter++;
            }

            return sPlace;

        }
        return -1;
    }
    
    private static void buildSections() throws IOException{
        SmiGraph subs, main = null;
        Stack stack = new Stack();
        
        // Items move onto a local stack in reverse order. The first item pushed after the ")"
        // marker, which is the rightmost part, is then popped as main.
        while(!sections.empty() && !sections.peek().equals(")")){
            SmiNode cl = ((SmiGraph)sections.peek()).getNode(0);
            // A cloner such as "3*" adds two copies of the graph beneath it, and the next line
            // moves that graph itself, giving three in all. A graph must follow the cloner in the
            // same group.
            if(cl.getData().endsWith("*")){
                String clDat = cl.getData();
                sections.pop();
                int clone = Integer.parseInt(clDat.substring(0, clDat.length()-1));
                for(int i = 0; i < (clone - 1); i++){
                    stack.add(((SmiGraph)sections.peek()).cloneGraph());
                }
            }
            stack.add(sections.pop());
        }
        
        // Removes the ")" marker. A missing marker, or a group with no graph, is reported as an
        // invalid name.
        try{
            sections.pop();
            main = (SmiGraph)stack.pop();
        } catch (EmptyStackException e){
            throw new IOException("Invalid name");
        }
        
        if(!compLoc.isEmpty() || isSpiro){//stack elemei amikre vonatkozik a locants kell. Ha nem szpiro
            // If there are further graphs, those above a "spiro" marker are linked by addGraph. A
            // lone main graph instead gets all its bonds set to multiplicity 0.
            if(!stack.empty()){
                Vector graphs = new Vector();
                graphs.add(main);
                while(!stack.empty()){
                    SmiGraph s = (SmiGraph)stack.pop();
                    // The "spiro" marker is dropped here, and the graphs under it are attached as
                    // children below.
                    if(s.getNode(0).getData().equals("spiro")){
                        break; 
                    }
                    graphs.add(s);
                    main.addGraph(s);
                }
                addGraph(graphs);
            }else{
                setEdgesToSpiro(main);
                isSpiro = false;
            }
        }
        
        while(!stack.empty()){
            SmiNode pos = ((SmiGraph)stack.peek()).getNode(0);
            if(PosNumConverter.isComplexLocantFormat(pos.getData())){//ha ' vagy " is jelen van a szerkezetben
                addHydrogen(main, pos.getData());
                stack.pop();//hogy ne jelenjen meg a fift-be
            }else if(pos.getData().equals("")){
                subs = (SmiGraph)stack.pop();
                addGraphAsChild(main, subs, new FiFo());
            }else{
                subs = (SmiGraph)stack.pop();
                addGraphAsChild(main, subs, new FiFo());
            }
        }
        
        // Non-standard valences apply only to this group's graph, so the queue is emptied once
        // used.
        if(!nonStdVal.isEmpty()){
            main = addNonStdVal(main, nonStdVal);
            nonStdVal.clear();
        }
        
        sections.push(main);
    }
    
    /**
     * Values are read in pairs: hydrogen count, then atom index. An odd last value is left unread.
     */
    private static void addHydrogen(SmiGraph sg, String numbers){
        FiFo nums = PosNumConverter.convertToCompNumFormat(numbers, new StringBuffer());
        int count = nums.size()/2;
        int hElsz;
        for(int i = 0; i < count; i++){
            hElsz = nums.getNext();//first the number of H atoms
            sg.getNode(nums.getNext()).addHydrogen(hElsz);//then the atom attached to
        }        
    }
    
    private static void setEdgesToSpiro(SmiGraph mainGraph){
        int i = 0;
        while(i < mainGraph.edgeCount()){
            SmiBond b = mainGraph.getEdge(i);
            b.setMul(0);
            i++;
        }
    }
    
    /**
     * Adds the graphs with complex locants
     */
    private static void addGraph(Vector graphs){
        if(graphs.size() > 1){
            int linkNum = max(compLoc.size()/4, 1); 
            // Bond type is 0 for spiro links and 1 otherwise. This call consumes the spiro flag.
            int type = isSpiro?0:1;
        
            isSpiro = false;
            int mul, obPlace, place, mPlace;
            for(int i = 0; i < linkNum; i++){
                mul = max(compLoc.getNext(), 1);
                obPlace = max(compLoc.getNext(), 0);
                place = max(compLoc.getNext(), 1);            
                mPlace = max(compLoc.getNext(), 1);

                SmiNode from = ((SmiGraph)graphs.get(graphs.size()-obPlace-1)).getNode(0);
                SmiNode to = ((SmiGraph)graphs.get(graphs.size()-mPlace-1)).getNode(0);
                SmiBond newB = new SmiBond(from, to, mul, place, type);
                ((SmiGraph)graphs.get(0)).addEdge(newB);
            }
        }else if(isSpiro){
            SmiGraph sg = (SmiGraph)graphs.get(0);
            for(int i = 0; i < sg.edgeCount(); i++){
                SmiBond b = sg.getEdge(i);
                b.setMul(0);
            }
            isSpiro = false;
        }
    }
    
    /**
     * Adds the graph as child of the main graph.
     * @param  mainGraph - the first graph
     * @param  subGraph  - the sub-graph
     * @param  fOutList - the list of the first graph
     */
    private static void addGraphAsChild(SmiGraph mainGraph, SmiGraph subGraph, FiFo fOutList){
        SmiBond sb;
        boolean haPos = false, scr = false;
        int rNodC = mainGraph.nodeCount();
        int typePos = 1;        
        // add subgraph's nodes to main graph
        for(int i = 0; i < subGraph.nodeCount(); i++){
            if(subGraph.getNode(i).getData().equals("")){
                haPos = true;
            }else{
                mainGraph.addNode(subGraph.getNode(i));
            }
        }
        
        for(int i = 0; i < subGraph.edgeCount(); i++){
            sb = subGraph.getEdge(i);
            if(sb.getStartNode().getData().equals("")){
                addEgdeAsChild(mainGraph, sb, haPos, rNodC);
                scr = true;
            }else{
                mainGraph.addEdge(sb);
            }
        }
        
        // With no placeholder edge, sub-graph node 0 is bonded to main node 0, which consumes one
        // queued position number.
        if(!scr){//if there is no connection between the subGraph and the mainGraph (incomplete name is in the string)
            typePos = positionNumbers.getNext();
            mainGraph.addEdge(new SmiBond(mainGraph.getNode(0), subGraph.getNode(0), typePos, 1));   
        }        
    }
    
    private static void addEgdeAsChild(SmiGraph mainGraph, SmiBond sb, boolean haPos, int rNodC){
        // A negative multiplicity merges instead of bonding. It counts back from main's original
        // node count: rNodC 5 and -1 pick node 4, whose atom text is rewritten, and the end node
        // is removed.
        if(sb.getMul() < 0){
            int aIndex = rNodC + sb.getMul();
            String atom = StoreKeeper.changeAtom(mainGraph.getNode(aIndex).getData(), sb.getEndNode().getData(), sb.getConnectionPoint(0));
            mainGraph.getNode(aIndex).setData(atom);
            mainGraph.removeNode(sb.getEndNode());
        }else{
            mainGraph.addEdge(sb);
            // This is read before the start node is replaced. A negative index is clamped to 0.
            int substPos = max(0, mainGraph.getNodeIndex(sb.getStartNode()));
            sb.setStartNode(mainGraph.getNode(0));
            // Without a placeholder node, the attachment point comes from the next queued position
            // number.
            if(!haPos){
                sb.setConnectionPoint(substPos, positionNumbers.getNext());//if there is no an intermByGar left on begin of the name            
            }
        }
    }
    
    private static SmiGraph build(String command, boolean nfrst, boolean frst) throws NullPointerException{
        // Order matters: the cloner is cut first, then a trailing "spiro", then the locants.
        String pCom = cutSpecial(cutCloner(command));
        // equals reads the old pCom before the assignment, so the loop repeats until cutPosNums
        // removes nothing more.
        while(!pCom.equals(pCom = cutPosNums(pCom))){}        // cuts the positionNumbers
        
        SmiGraph sg = null;        
        // A part that is empty or only a dash yields no graph, and null is returned.
        if(!pCom.equalsIgnoreCase("") && !pCom.equalsIgnoreCase("-")){
            sg = StoreKeeper.buildMolecule(pCom, nfrst, frst);
            if(sg == null){
                throw new NullPointerException("Invalid name");
            }
        }
        
        return sg;
    }
    
    /**
     * Reads triples of valence, position and charge. Positions count from the last node: with 6
     * nodes, position 2 is node 3.
     */
    private static SmiGraph addNonStdVal(SmiGraph graph, FiFo nonStdVal){
        int count = nonStdVal.size()/3;
        int valence, lAMCounter, charge, start, last;
        String atom;
        int starter = graph.nodeCount();
        
        for(int i = 0; i < count; i++){
            valence = nonStdVal.getNext();
            lAMCounter = starter - nonStdVal.getNext() - 1;
            charge = nonStdVal.getNext();

            atom = graph.getNode(lAMCounter).getData();
            start = MoleculeConverter.getFirstIndexOfElement(atom, valence);
            last = MoleculeConverter.endOfAtom(atom, valence);
            
            // The element text is wrapped as "!" + element + ":" + charge + "+". For example,
            // charge 2 puts ":2+" after the element.
            atom = atom.substring(0, start)+"!"+atom.substring(start, last+1) +":"+(charge) +"+"+atom.substring(last+1);

            graph.getNode(lAMCounter).setData(atom);
        }
        
        return graph;
    }
    
    private static String cutCloner(String command){
        // A trailing '-' means there is no multiplier segment. Any cloner is pushed before the
        // graph built from the remaining text.
        if(!command.endsWith("-")){
            String[] comm = StoreKeeper.split(command, '-');
            String next = comm[comm.length-1];//Returns the last element of the command, separated by '-'
            if(next.indexOf("spiro") > -1){
               // 5 is the length of "spiro"; only the text after it is looked up.
               next = next.substring(next.indexOf("spiro")+5);
            }
            String s;
            if(((s = StoreKeeper.getVal(next)) != null) && s.endsWith("*")){
                SmiNode sn = new SmiNode(s);
                SmiGraph sg = new SmiGraph();
                sg.addNode(sn);
                sections.add(sg);

                // The trailing '-' is kept here and stripped later by cutPosNums.
                return command.substring(0, command.length()-next.length());
            }
        }
        return command;
    }
    
    private static String cutSpecial(String com){
        if(com.endsWith("spiro")){
            isSpiro = true;
            com = com.substring(0, com.length()-5);
                // The snapshot shows whether cutCloner pushed a cloner, since a push changes the
                // stack size. A cloner's count adds to spiroMul ("2*" adds 2); without one,
                // spiroMul grows by 1.
                Stack stackClone = (Stack)sections.clone();
                com = cutCloner(com);
                if(!stackClone.equals(sections)){
                    String sgN = ((SmiGraph)sections.pop()).getNode(0).getData();
                    String sSgN = sgN.substring(0, sgN.length()-1);
                    spiroMul += Integer.parseInt(sSgN);
                }else{//there is no cloner            
                    spiroMul++;
                }
            // This marker stops addGraph from linking graphs pushed before this spiro part.
            SmiNode n = new SmiNode("spiro");
            SmiGraph g = new SmiGraph();
            g.addNode(n);
            sections.add(g);
                // Everything after the last '-' is dropped. With no '-', nothing remains to build.
                int idx = com.lastIndexOf('-');
                if(idx > -1){
                    return com.substring(0, idx);
                }else{
                    return "";
                }           
        }
        return com;
    }
    
    private static String cutNonStdValNum(String com, FiFo nonStdValence){
        if(com.endsWith("-")){
            com = com.substring(0, com.length()-1);
        }
        
        String[] tmp = StoreKeeper.split(com, '-');
        
        // Only the last '-' segment is checked. It is parsed and removed when it contains '?' or
        // "$l".
        if(tmp[tmp.length-1].indexOf('?') < 0 && tmp[tmp.length-1].indexOf("$l") < 0){
            return com;
        }
        
        nonStdValence.add(createNonStdVal(tmp[tmp.length-1]));
        return com.substring(0, com.length()-tmp[tmp.length-1].length());
            
    }
    
    /**
     * Creates the optional specified non-standard valences. E.g. hcl(2,3?^+1)ol is a 2,3 diol with 5-valent oxygen where the charge of O is 1+.
     * 
     * @param  nonStdVal  Format: positions"?^"charge";" The positions are separated by "," 
     * @return The nonStandard values
     */
    private static FiFo createNonStdVal(String nonStdVal){
        // Example: "3?^+1;" queues position 3 in compact form and charge 1; the sign after '^' and
        // the last character are not parsed. An entry whose marker is at index 0 is skipped.
        FiFo nSV = new FiFo();
        String[] tmp = StoreKeeper.split(nonStdVal, ',');
        int delimiter;
        
        for(int i = 0; i < tmp.length; i++){
            if((delimiter = max(tmp[i].lastIndexOf("$l"), tmp[i].lastIndexOf('?'))) > 0){
                nSV.add(PosNumConverter.convertToCompNumFormat(tmp[i].substring(0, delimiter), new StringBuffer()));
                int ins = tmp[i].indexOf('^');
                nSV.add(Integer.parseInt(tmp[i].substring(ins+2, tmp[i].length()-1)));
            }
        }
        
        return nSV;
    }
    
    private static String cutPosNums(String com){
        com = cutNonStdValNum(com, nonStdVal);
        if(com.endsWith("-")){
            com = com.substring(0, com.length()-1);
        }
        
        String[] comm = StoreKeeper.split(com, '-');
        
        // H additions are tested before simple locants because 'h' is a simple-locant symbol, so
        // "1h" would otherwise be taken as a locant. Complex locants come last because every
        // simple locant also matches them.
        if(PosNumConverter.isHAddition(comm[comm.length-1])){
            SmiNode n = new SmiNode(PosNumConverter.getHAdditions(comm[comm.length-1]));
            SmiGraph gr = new SmiGraph();
            gr.addNode(n);
            sections.add(gr);
            return com.substring(0, com.length()-comm[comm.length-1].length());
        }else
        if(PosNumConverter.isSimpleLocantFormat(comm[comm.length-1])){//simple locant 
            pushToPosNums(comm[comm.length-1]);            
            return com.substring(0, com.length()-comm[comm.length-1].length());
        }else
        if(PosNumConverter.isComplexLocantFormat(comm[comm.length-1])){//complex locant format: '1,3-naphthalene-2-yl' or '2'-fanyl-2yl
            compLoc.add(PosNumConverter.convertToCompNumFormat(comm[comm.length-1], new StringBuffer()));
            return com.substring(0, com.length()-comm[comm.length-1].length());
        }else{
            // No locant at the end: -1 is recorded and com comes back unchanged, which ends
            // build's loop.
            FiFo f = new FiFo();
            f.add(-1);
            locants.add(f);
        }

        return com;        
    }
    
    /**
     * Each comma-separated entry must be a plain integer. It is queued in positionNumbers and
     * also, as one group, in locants.
     */
    private static void pushToPosNums(String locants){
        FiFo fff = new FiFo();
        String[] splitLocants = StoreKeeper.split(locants, ',');
        for(int i = 0; i < splitLocants.length; i++){
            positionNumbers.add(Integer.parseInt(splitLocants[i]));
            fff.add(Integer.parseInt(splitLocants[i]));
        }
        NameToStructure.locants.add(fff);
    }
    
    private static int max(int k1, int k2){
        return k1 > k2 ? k1 : k2;
    }
}
