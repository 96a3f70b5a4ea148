/*
 * Append-oriented list stored as a chain of fixed-size blocks, where each block holds basesize
 * items plus one slot linking to the next block. An index maps to block index / basesize and slot
 * index % basesize. That block is reached by walking the links from the first one, and get,
 * replace and swap all use this walk. Only add creates new blocks.
 */
package beldetia.marvin.modelling.util;

// list stored as a chain of fixed-size blocks; the last slot of each block links to the next one
public class myList{

    private Object[] array = null;
    private int items = 0;
    private int basesize = 0;
    public myList(int size){
        // Block sizes below 10 are raised to 10.
        if (size < 10) { size = 10; }

        basesize = size;
        array = new Object[basesize+1];

        for(int i =0 ; i < array.length; i++){
            array[i] = null;
        }
    }

    /**
     * Only resets the count; the blocks and their references stay, and later adds overwrite them
     * from slot 0.
     */
    public void empty(){ items = 0;}
    public int add(Object o){

        Object[] pos = array;
        // With basesize 10 and 23 items stored, the new item goes to block 2, slot 3, after
        // following two links and creating any block that is missing.
        int level = (items / basesize);

        while(level > 0){
            if (pos[basesize] == null) {
                pos[basesize] = new Object[basesize+1];
            }
            pos = (Object[])pos[basesize];
            level--;
        }
        pos[items%basesize] = o;
        return items++;
    }

    public Object get(int index){
        // Negative indexes, and indexes past the last allocated block, give null.
        if (index < 0) { return null; }

        Object[] pos = array;
        int level = index / basesize;
        while(level > 0 ){
            if (pos != null) {
                pos = (Object[])pos[basesize];
            }
            level--;
        }

        if (pos != null) {
            return pos[index%basesize];
        } else {
            return null;
        }
    }

    public void swap(int n1, int n2){
        Object o1 = get(n1), o2 = get(n2);
        replace(n2, o1);
        replace(n1, o2);
    }
    public void replace(int index, Object o){
        if (index < 0) {
            System.err.println("Replace non existing");
            return;
        }

        Object[] pos = array;
        int level = index / basesize;
        while(level > 0 ){
            if (pos != null) {
                pos = (Object[])pos[basesize];
            }
            level--;
        }

        if (pos != null){
            pos[index%basesize] = o;
        } else {
            System.err.println("Replace non existing");
        }
    }

    public int size(){
        return items;
    }

}
