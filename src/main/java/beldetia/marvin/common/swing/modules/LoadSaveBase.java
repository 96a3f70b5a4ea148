package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JOptionPane;

public abstract class LoadSaveBase {

    protected MolPanel molPanel = null;

    /**
     * Writes mol line by line, ending every line with the platform separator, UTF-8 encoded.
     * "a\nb" becomes "a"+NL+"b"+NL. "a\n" becomes "a"+NL, because p reaching the length stops the
     * loop. An empty string writes one NL, and null writes nothing. Returns false after reporting
     * an IOException.
     */
    protected boolean simpleWrite(File file, String mol, boolean append) {
        String NL = System.getProperty("line.separator");
        OutputStreamWriter ofs = null;
        try {
            ofs =
                new OutputStreamWriter(new FileOutputStream(file.getPath(), append), "UTF-8");
            int p=0;
            while(mol != null){ //Only write Non null molecule strings to files
                // go to end of line
                int q=mol.indexOf('\n',p);
                if(q==-1) {
                    // got to end of "string"
                    q=mol.length();
                }
                // write what we have up to end of line
                ofs.write(mol.substring(p,q));
                ofs.write(NL);
                p=q+1;
                // have we got to end of whole lot?
                if(p<mol.length()) continue;
                break;
            }
            ofs.close();
        }
        catch(IOException e) {
            if(ofs != null) try { ofs.close(); } catch(IOException ce) {}
            molPanel.error("Cannot write file "+file.getPath(),e);
            return false;
        }
        return true;
    }

    /**
     * Replaces the bytes from pos up to the end offset len with data, shrinking or growing the
     * file. Example: pos=10, len=30 and 5 bytes of data give rem=15, so the tail moves down 15
     * bytes and the file loses 15.
     */
    protected void replaceFileContents(RandomAccessFile raf,long pos,long len,byte[] data) throws IOException{
        byte buf[]=new byte[65536];
        long flen=raf.length();
        raf.seek(pos);
        if(pos+data.length<=len){
            // if we are overwriting less or equal to len bytes
            raf.write(data);
            int rem=(int) (len-pos-data.length);
            if(rem!=0){
                int k;
                // Copies front to back in 64K chunks; each write lands below bytes not yet read.
                for(long p=len;p<flen;p+=k){
                    raf.seek(p);
                    k=raf.read(buf);
                    raf.seek(p-rem);
                    raf.write(buf,0,k);
                }
            }
            if(rem!=0){
                long to=flen-rem;
                try{
                    // setLength is looked up by reflection. Where it is missing, the freed tail is
                    // zero-filled instead of cut off.
                    RandomAccessFile.class.getMethod("setLength", new Class[] { Long.TYPE }).invoke(raf, new Object[] { new Long(to) });
                }
                catch(NoSuchMethodException nsme){
                    // fill rest with nul's
                    raf.seek(to);
                    raf.write(new byte[rem]);
                    JOptionPane.showMessageDialog(
                        molPanel,
                        "Cannot truncate file in a Java 1.1 VM.\n"+
                        "End of file filled with zero bytes instead.\n"+
                        "Please upgrade your JVM to 1.2 or later.",
                        "Cannot truncate file in Java 1.1",
                        JOptionPane.WARNING_MESSAGE
                    );
                }
                catch(IllegalAccessException ex){
                    ex.printStackTrace();
                }
                catch(InvocationTargetException ex){
                    if(ex.getTargetException() instanceof IOException) throw (IOException) ex.getTargetException();
                    ex.printStackTrace();
                }
            }
        }
        else {
            // we are overwriting more than len bytes
            // therefore we have to move data
            int rem=(int) ((pos+data.length)-len);
            // everything above from len to flen must  be moved up rem places
            // but at most buf.length
            // start at end of file
            long p=flen-buf.length;
            // have some new space
            byte nl[]=new byte[rem];
            // Grow case: the file is first extended by rem bytes. The tail is then moved from the
            // end downward, so no byte is overwritten before it has been read.
            raf.seek(flen);
            raf.write(nl);
            // Moves whole 64K blocks only. Whatever lies between len and the lowest moved block is
            // handled after the loop.
            while(p>len){
                // we move 64K at a time
                raf.seek(p);
                for(int n=0;n!=buf.length;){
                    int k=raf.read(buf,n,buf.length-n);
                    if(k<0) throw new IOException("read error in replaceFileContents");
                    n+=k;
                }
                // now write it rem up the file and adjust write pointer
                raf.seek(p+rem);
                raf.write(buf,0,buf.length);
                p-=buf.length;
            }
            // deal with the bottom part
            int bottom=(int) (p+buf.length-len);
            // read to top of buffer
            p=len;
            raf.seek(p);
            for(int n=0;n<bottom;){
                int k=raf.read(buf,n,bottom-n);
                if(k<0) throw new IOException("read error in replaceFileContents");
                n+=k;
            }
            // write it rem places up the file
            raf.seek(p+rem);
            raf.write(buf,0,bottom);
            raf.seek(pos);
            raf.write(data);
        }
    }

    static Class class$java$io$RandomAccessFile;


    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
