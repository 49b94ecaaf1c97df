/*
 * Extracts named PDFs from the record data into temporary files and hands them to PDFManager for
 * display or printing. exec copies each PDF it finds to a new temp file, named after a title when
 * one is given. It then shows the files together, prints them one by one silently, or prints them
 * together through the print dialog. ProcMon and PrintFiles wait for the reader processes and
 * delete the files once they end; deleteOnExit also removes the files when the JVM exits.
 */
package jp.co.valrozo.trepwin;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class PDFProc {

    static final boolean selftest=false;

    /**
     * Waits for the reader process to end, retrying after any interruption, then deletes every
     * extracted file it was started with.
     */
    static class ProcMon extends Thread {
        Process proc;
        String[] paths;

        ProcMon(String[] paths, Process proc) {
            this.proc=proc;
            this.paths=paths;
        }

        public void run() {
            boolean done=false;
            while(!done) {
                try {
                    proc.waitFor();
                    done=true;
                }
                catch(InterruptedException ie) { ie.printStackTrace(Main.err); }
            }
            for(int i=0;i<paths.length;i++) {
                new File(paths[i]).delete();
            }
        }
    }

    static String tempPath;

    /**
     * Finds the system temp directory once, by creating and deleting a probe file, and caches it.
     */
    static String getTempPath() throws IOException {
        if(tempPath==null) {
            final File t=File.createTempFile("trep",null);
            tempPath=t.getAbsoluteFile().getParent();
            t.delete();
        }
        return tempPath;
    }

    /**
     * Characters forbidden in Windows file names; each maps to the character at the same index of
     * replacementChars, and a '\0' replacement would drop the character.
     */
    final static char[] invalidChars=new char[]{'<','>',':','\"','/','\\','|','?','*'};
    final static char[] replacementChars=new char[]{'\uff1c','\uff1e','\uff1a','\u201c','\uff0f','\uff3c','\uff5c','\uff1f','\uff0a'};

    static File createTempFile(String title) throws IOException {
        boolean replaced=false;
        char[] buf=title.toCharArray();
        int i,j,k;
        // Rewrites the title in place, replacing forbidden characters and stopping after 60 output
        // characters.
        for(i=0,j=0;i<buf.length && j<60;i++) {
            for(k=0;k<invalidChars.length;k++) {
                if(buf[i]==invalidChars[k]) {
                    if(replacementChars[k]!='\0') buf[j++]=replacementChars[k];
                    replaced=true;
                    break;
                }
            }
            if(k>=invalidChars.length) buf[j++]=buf[i];
        }
        if(replaced || j<buf.length) title=new String(buf,0,j);
        File f;
        f=new File(getTempPath(),title+".pdf");
        if(f.createNewFile()) return f;
        // When the name is taken, tries title-1.pdf, title-2.pdf and so on; createNewFile claims
        // each name atomically, so two callers cannot get the same file.
        for(int n=0;;) {
            f=new File(getTempPath(),title+"-"+(++n)+".pdf");
            if(f.createNewFile()) return f;
        }
    }

    /**
     * The "pdf.pgm" run option overrides the reader path; otherwise acrord32.exe is looked up.
     */
    static String getPgm() {
        String pgm=(String)Main.runopt.get("pdf.pgm");
        if(pgm==null) {
            GetPath path=new GetPath("acrord32.exe");
            pgm=path.path;
        }
        return pgm;
    }

    static Process showTest(String[] names) {
        try {
            final String pgm=getPgm();
            final String[] cmd1=new String[4+names.length];
            cmd1[0]=pgm;
            cmd1[1]="/n";
            cmd1[2]="/s";
            cmd1[3]="/o";
            System.arraycopy(names,0,cmd1,4,names.length);
            return Runtime.getRuntime().exec(cmd1);
        }
        catch(IOException ioe) {
            ioe.printStackTrace(Main.err);
            return null;
        }
    }

    /**
     * With the dialog, all names follow /p; without it, only the first name is printed, silently
     * with /t.
     */
    static Process printTest(String[] names, boolean fDlg) {
        try {
            final String pgm=getPgm();
            final String[] cmd1;
            if(fDlg) {
                cmd1=new String[2+names.length];
                cmd1[1]="/p";
                System.arraycopy(names,0,cmd1,2,names.length);
            }
            else {
                PrinterName pn=new PrinterName();
                cmd1=new String[6];
                cmd1[1]="/t";
                cmd1[2]="/n";
                cmd1[3]="/o";
                cmd1[4]=names[0];
                cmd1[5]=pn.pName;
            }
            cmd1[0]=pgm;
            return Runtime.getRuntime().exec(cmd1);
        }
        catch(IOException ioe) {
            ioe.printStackTrace(Main.err);
            return null;
        }
    }

    static class PrintFiles extends Thread {
        boolean fDlg;
        String[] names;
        
        PrintFiles(String[] names, boolean fDlg, String[] pass) {
            this.names=names;
            this.fDlg=fDlg;
        }

        /**
         * Prints the files strictly in turn, deleting each once its reader has ended; a file whose
         * launch fails is left for deleteOnExit.
         */
        public void run() {
            for(int i=0;i<names.length;i++) {
                Process proc=PDFManager.printPDF(names[i],null,fDlg);
                if(proc==null) continue;
                boolean done=false;
                while(!done) {
                    try {
                        proc.waitFor();
                        done=true;
                    }
                    catch(InterruptedException ie) { ie.printStackTrace(Main.err); }
                }
                new File(names[i]).delete();
            }
        }
    }

    String[] names;
    String[] titles;

    public PDFProc(String[] pdfNames,String[] titles) {
        names=pdfNames.clone();
        if(titles!=null) this.titles=titles.clone();
    }
    public PDFProc(String[] pdfNames) {
        this(pdfNames,null);
    }

    boolean exec(boolean print,boolean fDlg) {
        final DataRecord.Pdf rep=DataRecord.getPdf();
        if(rep==null) {
            return false;
        }
        final ArrayList files=new ArrayList();
        byte[] buf=new byte[16384];
        for(int i=0;i<names.length;i++) {
            final int idx=rep.getPdfIndex(names[i]);
            // Names missing from the data are skipped, but titles is still read at the original
            // position i.
            if(idx<0) continue;
            final InputStream in=rep.getPdfInputStream(idx);
            try {
                final File tf;
                if(titles==null || titles[i]==null) tf=File.createTempFile("trep",".pdf");
                else tf=createTempFile(titles[i]);
                tf.deleteOnExit();
                final OutputStream out=new BufferedOutputStream(new FileOutputStream(tf));
                try {
                    int read;
                    while((read=in.read(buf,0,buf.length))>0) out.write(buf,0,read);
                    files.add(tf);
                }
                finally { out.close(); }
            }
            catch(IOException ioe)
                { ioe.printStackTrace(Main.err); }
            finally {
                try { in.close(); } catch(IOException ioe) {}
            }
        }
        buf=null;
        String[] fileNames=new String[files.size()];
        for(int i=0;i<fileNames.length;i++) {
            fileNames[i]=((File)files.get(i)).getAbsolutePath();
        }
        // Every password is null, so no password entry is attempted.
        String[] passwords=new String[fileNames.length];
        Process proc;
        if(!print) {
            // Reverses the order before showing; for files a, b, c the command lists c, b, a.
            int n=fileNames.length-1;
            int m=fileNames.length>>1;
            for(int j=0;j<m;j++) {
                String t=fileNames[j];
                fileNames[j]=fileNames[n-j];
                fileNames[n-j]=t;
            }
            proc=PDFManager.showPDF(fileNames,passwords);
            if(proc==null) return false;
            final Thread t=new ProcMon(fileNames,proc);
            t.start();
            return true;
        }
        else {
            // Silent printing runs on its own thread, so exec returns true at once without knowing
            // whether any print worked.
            if(!fDlg) {
                Thread t=new PrintFiles(fileNames,fDlg,null);
                t.start();
                return true;
            }
            // printPDF waits for the reader, so with the dialog exec blocks until the reader
            // closes, and ProcMon then deletes the files.
            proc=PDFManager.printPDF(fileNames,passwords);
            if(proc==null) return false;
            final Thread t=new ProcMon(fileNames,proc);
            t.start();
            return true;
        }
    }

    public boolean show() {
        return exec(false,false);
    }
    public boolean print() {
        return print(true);
    }
    public boolean print(boolean fDlg) {
        return exec(true,fDlg);
    }
}
