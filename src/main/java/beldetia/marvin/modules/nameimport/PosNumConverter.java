package beldetia.marvin.modules.nameimport;

import java.util.StringTokenizer;

public class PosNumConverter {
    
    /**
     * '~' counts as both an opening and a closing separator.
     */
    private static final char[] CS = {')',']','}', '~'}; 
    private static CharCollection closeSep = new CharCollection(CS);
    private static final char[] OS = {'(','[','{','~'}; 
    private static CharCollection openSep = new CharCollection(OS);
    
    /**
     * Checks if the locants contains non-standard format of simple position number
     * For example: <code>2,2,3?^+1,(5,6)-2?^</code>
     */
    public static boolean isSimpleLocantFormat(String locants){
        if(locants.equals("")){
            return false;
        }
        char[] okSyms = {'0','1','2','3','4','5','6','7','8','9','h'};//for simple locants
        char[] ad_sym = {',','.','?','^','(',')','{','}','[',']'};
        return isLocantFormat(locants, new CharCollection(okSyms), new CharCollection(ad_sym));
    }
    
    /**
     * Checks if the locants contains non-standard format of position number
     * For example: <code>2,2,3?^+1,(5,6)-2?^</code>
     */
    public static boolean isComplexLocantFormat(String locants){
        // Accepts every simple-locant symbol plus ; : ' and ", so any simple locant also passes
        // here.
        if(locants.equals("")){
            return false;
        }
        char[] okSyms = {'0','1','2','3','4','5','6','7','8','9','h'};//for complex locants
        char[] ad_sym = {',','.',';',':','\'','"','?','^','(',')','{','}','[',']'};
        return isLocantFormat(locants, new CharCollection(okSyms), new CharCollection(ad_sym));
    }
    
    /**
     * A character outside both sets is allowed only as the start of a "$l^" group: an opening
     * separator, then okSymbols up to a closing separator.
     */
    private static boolean isLocantFormat(String locants, CharCollection okSymbols, CharCollection additional_symbols){
    String rem;
        if(locants.equals("")){
            return false;
        }else{//if is not '1*' and contains only the accepted symbols e.g.: -1- from 2-
            for(int i = 0; i < locants.length(); i++){
                                //The actual character should be, '0',..,'9' or  - in the complex format
                if(!okSymbols.contains(locants.charAt(i)) && !additional_symbols.contains(locants.charAt(i))){
                                        rem = locants.substring(i);
                        // A remainder starting with "$l" that is shorter than four characters, or
                        // a group with no closing separator, is rejected.
                        if(rem.startsWith("$l") && rem.length() > 3 && openSep.contains(rem.charAt(3)) && rem.charAt(2) == '^'){
                                            rem = rem.substring(4);
                                            int j = 0;
                                            while(j >= rem.length() || !closeSep.contains(rem.charAt(j))){
                                                if(j >= rem.length() || !okSymbols.contains(rem.charAt(j))){
                                                    return false;
                                                }
                                                j++;
                                            }
                                            // Moves i onto the closing separator, which the loop
                                            // step then skips. Example: "2$l^(3)" at i=1 gives j=1
                                            // and i=6, the ')'.
                                            i = i+4+j;
                                        }else{
                        return false;
                                        }
                }
            }
                        //if the first char is a number, '?' or '$l' char.
            return (okSymbols.contains(locants.charAt(0)) || locants.startsWith("$l") || locants.startsWith("?"));
        }    
    }
    
    /**
     * Checks if the given <code>formula</code> contains syntactically good ring number. e.g. -1,3-  
     * @param formula the formula to be checked      
     * @return true if <code>formula</code> is in good syntax, otherwise false
     */
    public static boolean isRingNumFormat(String formula){
        // One enclosing [] pair spanning the whole text is removed first.
        if(formula.startsWith("[") && NameToStructure.findPairOfSeparator(formula, 0) == formula.length()-1){
            formula = formula.substring(1, formula.length()-1);
        }
        if(!formula.equals("") && formula.indexOf('.') >= 0 && formula.length() >= 3){
            //Skip the ring number, and find so start char int position pos, or array bracker
            int counter = 0;//round bracket
            char[] chs = {'0','1','2','3','4','5','6','7','8','9','.','^',',','(',')','[',']','{','}','~'};
            CharCollection charColl = new CharCollection(chs);

            for(int i = 0; i < formula.length(); i++){
                if(!charColl.contains(formula.charAt(i))){
                    return false;
                }
                
                switch(formula.charAt(i)){
                    // Falls through: a closing bracket must bring counter back to 0, or the check
                    // below fails.
                    case ')':
                    case ']':
                    case '}':
                         counter = counter == 0 ? 1 : 0;
                    case '.':
                    case '^':
                        if(counter != 0){
                            return false;
                        }
                    break;
                    case '~':
                            counter = counter == 0 ? 1 : 0;
                    break;
                    // Falls through: an opening bracket must leave counter at 1, so a bracket
                    // inside another fails.
                    case '(':                        
                    case '[':                                                
                    case '{':
                         counter = counter == 0 ? 1 : 0;
                    case ',':
                        if(counter == 0){
                           return false;
                        }
                    break;
                }            
            }

            return counter == 0;
        }
        return false;
    }
    
    /**
     * @param formula
     * @return true if the specified number in the <code>formula</code> is valid, otherwise false
     */
    public static boolean isNumFormat(String formula){
        // Gives the same result as isComplexLocantFormat alone, since every simple locant passes
        // the complex check.
        return isSimpleLocantFormat(formula) || isComplexLocantFormat(formula);
    }
    
    /**
     * Checks if the given string is a comma separated list of hydrogen additions, e.g. <code>1h,2'h</code>
     */
    public static boolean isHAddition(String locants){
        if(locants.equals("")){
            return false;
        }
        char[] okSyms = {'0','1','2','3','4','5','6','7','8','9','\'','"'};
        CharCollection charColl = new CharCollection(okSyms);
        // StringTokenizer skips empty tokens, so "1h,,2h" and ",," still pass.
        StringTokenizer st = new StringTokenizer(locants, ",");
        while(st.hasMoreTokens()){
            String tok = st.nextToken();
            if(tok.length() < 2 || !tok.endsWith("h")){
                return false;
            }
            for(int i = 0; i < tok.length()-1; i++){
                if(!charColl.contains(tok.charAt(i))){
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Returns the hydrogen additions without the trailing 'h', separated by ','.
     */
    public static String getHAdditions(String locants){
        StringBuffer sb = new StringBuffer();
        StringTokenizer st = new StringTokenizer(locants, ",");
        while(st.hasMoreTokens()){
            String tok = st.nextToken();
            sb.append(tok.substring(0, tok.length()-1));
            if(st.hasMoreTokens()){
                sb.append(',');
            }
        }
        return sb.toString();
    }
    
    /**
     * Simple position numbers are converted into a fiFo. Non-oz would be dropped.
     * '?' position number is substituted into 0 (default format of marvin).<br>
     * For example: eth-2,3dien-1-ol with radical at 1 gives this fiFo file (of the number 1) : [...., 1]<br> 
     * 
     * @param locants String contains the locant(s)
     * @return fiFo contains the locants in Marvin Default Format
     */
    public static FiFo convertToSimpNumFormat(String locants, StringBuffer H_numbers) throws NumberFormatException{
        return convertToSimpNumFormat(locants, ',', H_numbers);
    }
    
    /**
     * Simple position numbers are converted into a fiFo. Non-oz would be dropped.
     * '?' position number is substituted into 0 (default format of marvin).<br>
     * For example: eth-2,3dien-1-ol with radical at 1 gives this fiFo file (of the number 1) : [...., 1]<br>  
     * @param locants comma separated string contains the locants
     * @param separator char by which the given locants are separated
     * @return fiFo contains the locants in Marvin Default Format
     */
    public static FiFo convertToSimpNumFormat(String locants, char separator, StringBuffer H_numbers) throws NumberFormatException{
        String[] nums = StoreKeeper.split(locants, separator);
        FiFo fiFo = new FiFo();

        for(int i = 0; i < nums.length; i++){
            int indexBr;
            if(!nums[i].equals("")){
                if((indexBr = max(nums[i].indexOf('?'), nums[i].indexOf("$l"))) >= 0 || nums[i].indexOf('h') >= 0){
                    if(nums[i].indexOf('h') < 0){
                        fiFo.add(indexBr == 0 ? 0 : Integer.parseInt(nums[i].substring(0, indexBr)));
                    }else{
                        if(H_numbers != null){
                            H_numbers.append(nums[i].substring(0, nums[i].length()-1)).append(',');
                            H_numbers.append(0).append(',');
                        }
                    }
                }else{
                    fiFo.add(Integer.parseInt(nums[i]));
                }
            }
        }
        return fiFo;
    }
        
    /**
     * Groups are split by ':' and entries by ','. Entries ending in 'h' are appended to hAdditions
     * as text, so hAdditions must be non-null when any are present.
     */
    public static FiFo convertToCompNumFormat(String positions, StringBuffer hAdditions) throws NullPointerException{
        String[] atomAit = StoreKeeper.split(positions, ':');
        FiFo fiFo = new FiFo();

        for(int i = 0; i < atomAit.length; i++){
            String[] pos = StoreKeeper.split(atomAit[i], ',');            
            for(int j = 0; j < pos.length; j++){                
                if(pos[j].endsWith("h")){
                    int[] hAdd = (compNumFormat(pos[j].substring(0, pos[j].length()-1)));
                    FiFo ff = new FiFo();
                    ff.add(hAdd);
                    hAdditions.append(ff.toString());
                }else{
                    fiFo.add(compNumFormat(pos[j]));
                }
            }
        }

        return fiFo;
    }
    
    /**
     * e.g. 2' gives {2, 1}
     */
    private static int[] compNumFormat(String pos){
        int lastNum;
        int nAddLen = 0;
        int endBr;
        if((endBr = (pos.indexOf('\'') < 0 || (pos.indexOf('"') >= 0 && pos.indexOf('"') < pos.indexOf('\''))) ? pos.indexOf('"') : pos.indexOf('\'')) < 1){
            lastNum = Integer.parseInt(pos);    
        }else{
            lastNum = Integer.parseInt(pos.substring(0, endBr));
            for(int i = endBr; i < pos.length(); i++){
                switch(pos.charAt(i)){
                     case '\'':
                         nAddLen++;
                     break;
                     case '"':
                         nAddLen += 2;
                     break;
                     default:
                         throw new NumberFormatException("invalid numbering");
                 } 
            }            
        }        
        return new int[] {lastNum, nAddLen};
    }
    
    /**
     * @param locants name of the Pos-s separated by ","
     * @return fiFo with a position and a charge for each non-standard valence
     */    
    public static FiFo getNonStandardValence(String locants) throws NumberFormatException{
        FiFo nSV = new FiFo();
        String[] tmp = StoreKeeper.split(locants, ',');
        int delimiter, valence, charge;
        
        for(int i = 0; i < tmp.length; i++){
            if((delimiter = max(tmp[i].indexOf("?^"), tmp[i].indexOf("$l^"))) > -1){
                String s = tmp[i].substring(0, delimiter);
                valence = delimiter==0?1:Integer.parseInt(s);
                charge = Integer.parseInt(tmp[i].substring(tmp[i].indexOf('^')+2, tmp[i].length()-1));
                nSV.add(valence);
                nSV.add(charge);
            }
        }
        
        return nSV;
    }

    
    
    /**
     * For ring numbers e1,e2
     * nei0 1 6
     * ne2i0 1 7
     * ne3i0 1 8
     * e1,e2i0 6,1 6 7
     * e1i0.e2i0 6,1 6 7
     * e1i1,e2i1 5,6 6 7
     * e1i2,e2i2 4,5 6 7
     * e1i2.e2i3 4,5 6 8
     */
    public static int[][] convertToRingNums(String nums) throws NumberFormatException, StringIndexOutOfBoundsException{
        int index = 0, num = 0, min = 1, max = Integer.MAX_VALUE;
        String[] s = StoreKeeper.split(nums, '.');
        int[] w = new int[s.length];
        int[] kis = new int[s.length];
        int[] nagy = new int[s.length];

        for(int i = 0; i < s.length; i++){
            index = 0;
            num = 0; 
            min = 1; 
            max = Integer.MAX_VALUE;
            
            while(index < s[i].length() && s[i].charAt(index) != '^'){
                num = num*10+iv(s[i].charAt(index));
                index++;
            }

            w[i] = num;
            if(index == s[i].length()){
                kis[i] = min;
                nagy[i] = max; 
            }else{
                num = 0;
                // Skips '^' and the opening separator.
                index += 2;

                // A group with no closing separator throws StringIndexOutOfBoundsException.
                while(s[i].charAt(index) != ',' && !closeSep.contains(s[i].charAt(index))){
                    num = num*10 + iv(s[i].charAt(index));
                    index++;
                }
                kis[i] = num;
                num = 0;
                index++;
                // With a single bound such as "5^(3)", only kis is set and nagy keeps 0.
                if(index < s[i].length()){
                    while(!closeSep.contains(s[i].charAt(index))){
                        num = num*10 + iv(s[i].charAt(index));
                        index++;
                    }

                    // Bounds are stored in order, so "^(5,1)" gives kis 1 and nagy 5.
                    if(kis[i] > num){
                        nagy[i] = kis[i];
                        kis[i] = num;
                    }else{
                        nagy[i] = num;
                    }
                }
            }
        }
        return new int[][] {w, kis, nagy};
    }
    
    private static int max(int k1, int k2){
        return k1>k2?k1:k2;
    }
    
    
    /**
     * A non-digit yields -100, which makes the number negative instead of throwing: "1a" gives
     * -90.
     */
    private static int iv(char c){
        if(c >= '0' && c <= '9'){
            return c-'0';
        }
        return -100;
    }
}
