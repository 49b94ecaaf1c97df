/*
 * Starts an installed PDF reader as an external process to display or print one or several files,
 * then types in passwords through PDFControl after launch. Each public method returns the started
 * Process, or null when an argument check fails, no reader is found or the launch throws.
 * Exceptions are printed, not thrown. The print methods wait for the reader to end before
 * returning; the show methods return at once. main builds a test window of twenty file and
 * password rows whose buttons call these methods one file at a time or all at once.
 */
package jp.co.valrozo.trepwin;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class PDFManager {
    static {
        System.loadLibrary("trepwin_w32");
    }
    /**
     * Twenty parallel fields created by main; row i supplies file i and its password.
     */
    private static JTextField[] filename;
    private static JPasswordField[] password;
    /**
     * When selected, the buttons handle each non-empty row separately instead of passing all rows
     * in one command.
     */
    private static JCheckBox single;
    private static JCheckBox dialog;

    /**
     * Prefers acrobat.exe and falls back to acrord32.exe when the first lookup gives null or
     * empty; returns null if neither is found.
     */
    private static String getCommand() {
        String command=null;
        GetPath path=new GetPath("acrobat.exe");

        if(path.path==null || path.path.equals("")) path=new GetPath("acrord32.exe");
        if(path.path!=null && !path.path.equals("")) command=new String(path.path);
        return command;
    }

    /**
     * Runs the reader with /n, /s and /o followed by the file, which is passed exactly as given
     * rather than made absolute.
     */
    public static Process showPDF(String file, String password) {
        String path;
        Process process=null;

        if(file==null || file.equals("")) return process;
        if((path=getCommand())==null) return process;
        final String[] command=new String[5];
        try {
            command[0]=path;
            command[1]="/n";
            command[2]="/s";
            command[3]="/o";
            command[4]=file;
            process=Runtime.getRuntime().exec(command);
            // The password step runs after exec returns, so it can block for about 30 seconds
            // while it waits for the reader's dialog.
            if(password!=null && !password.equals("")) {
                PDFControl pdfCtrl=new PDFControl();
                pdfCtrl.inputPassword(password);
            }
        }
        catch(Exception e) { System.out.println(e); }
        return process;
    }

    public static Process showPDF(String[] file, String[] password) {
        String path;
        Process process=null;
        int i,cnt;

        if(file==null || file.length<=0) return process;
        // count the leading empty entries; all empty means nothing to show
        for(i=0,cnt=0;i<file.length;i++) {
            if(file[cnt].equals("")) cnt++;
        }
        if(cnt>=file.length) return process;
        if((path=getCommand())==null) return process;
        // The program and three switches are followed by every entry of file, in order.
        final String[] command=new String[4+file.length];
        try {
            command[0]=path;
            command[1]="/n";
            command[2]="/s";
            command[3]="/o";
            System.arraycopy(file,0,command,4,file.length);
            process=Runtime.getRuntime().exec(command);
            // Without a password array the method returns right after launch; otherwise passwords
            // are entered in file order, skipping rows whose file or password is empty.
            if(password==null) return process; 
            final PDFControl pdfCtrl=new PDFControl();
            for(i=0;i<password.length;i++) {
                if(file[i]==null || file[i].equals("")) continue;
                if(password[i]==null || password[i].equals("")) continue;
                pdfCtrl.inputPassword(password[i]);
                // A 500 ms pause between entries gives the reader time before the next dialog
                // check.
                try { Thread.sleep(500); } catch(Exception e) { }
            }
        }
        catch(Exception e) { System.out.println(e); }
        return process;
    }

    /**
     * Prints one existing .pdf file. With printdlg it opens the reader's print dialog (/p);
     * otherwise it prints silently with /t to the printer name from PrinterName. Returns null when
     * no printer name is found, the name does not end in ".pdf" (case-sensitive), or the path is
     * not an existing regular file.
     */
    public static Process printPDF(String file, String password, boolean printdlg) {
        String path;
        Process process=null;
        PrinterName pn=new PrinterName();

        if(pn.pName==null || pn.pName.equals("")) return process;
        if(file==null || file.equals("")) return process;
        if(!file.endsWith(".pdf")) return process;
        File f=new File(file);
        if(!(f=new File(f.getAbsolutePath())).exists() || !f.isFile()) return process;
        if((path=getCommand())==null) return process;
        String[] command;
        // The silent form needs a sixth slot because /t takes the printer name after the file
        // path.
        if(printdlg) command=new String[5];
        else command=new String[6];
        try {
            command[0]=path;
            if(printdlg) command[1]="/p";
            else {
                command[1]="/t";
                command[5]=pn.pName;
            }
            command[2]="/n";
            command[3]="/o";
            command[4]=f.getAbsolutePath();
            process=Runtime.getRuntime().exec(command);
            if(password!=null && !password.equals("")) {
                PDFControl pdfCtrl=new PDFControl();
                pdfCtrl.inputPassword(password);
            }
            // Blocks the caller until the reader process exits.
            process.waitFor();
        }
        catch(Exception e) { System.out.println(e); }
        return process;
    }

    /**
     * This multi-file form always uses the print dialog (/p) and never /t, so it needs no printer
     * name.
     */
    public static Process printPDF(String[] file, String[] password) {
        String path;
        Process process=null;
        int i,cnt;

        if(file==null || file.length<=0) return process;
        // count the leading empty entries; all empty means nothing to print
        for(i=0,cnt=0;i<file.length;i++) {
            if(file[cnt].equals("")) cnt++;
        }
        if(cnt>=file.length) return process;
        if((path=getCommand())==null) return process;
        // Three leading entries (program, /p, /n), followed by every file entry in order, empty
        // ones included.
        String[] command=new String[3+file.length];
        try {
            command[0]=path;
            command[1]="/p";
            command[2]="/n";
            System.arraycopy(file,0,command,3,file.length);
            process=Runtime.getRuntime().exec(command);
            for(i=0;i<password.length;i++) {
                if(file[i]==null || file[i].equals("")) continue;
                if(password[i]==null || password[i].equals("")) continue;
                PDFControl pdfCtrl=new PDFControl();
                pdfCtrl.inputPassword(password[i]);
                try { Thread.sleep(500); } catch(Exception e) { }
            }
            // If the wait is interrupted, the exception is printed like any other failure and the
            // process is still returned.
            process.waitFor();
        }
        catch(Exception e) { System.out.println(e); }
        return process;
    }

    /**
     * Test window for manual use; closing it exits the JVM.
     */
    public static void main(String[] args) {
        final JFrame frame=new JFrame("PDFファイル表示・印刷");
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) { System.exit(0); }
        });
        int i;

        filename=new JTextField[20];
        password=new JPasswordField[20];
        Box box=Box.createVerticalBox();
        for(i=0;i<filename.length;i++) {
            Box hbox=Box.createHorizontalBox();
            filename[i]=new JTextField();
            password[i]=new JPasswordField();
            hbox.add(filename[i]);
            hbox.add(password[i]);
            box.add(hbox);
        }
        frame.getContentPane().add(box,BorderLayout.CENTER);
        final JPanel p=new JPanel(new FlowLayout());
        single=new JCheckBox("SINGLE");
        p.add(single);
        JButton b=new JButton("表示");
        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                String[] names,passwords;
                int i;
                StringBuffer msg;
                Process process;

                names=new String[filename.length];
                passwords=new String[password.length];
                for(i=0;i<names.length;i++) {
                    names[i]=filename[i].getText();
                    // An empty password field becomes "", which the manager methods skip.
                    passwords[i]= new String(password[i].getPassword());
                }
                process=null;
                // In SINGLE mode each non-empty row is shown on its own, and the names of all
                // files that fail are gathered into one error dialog.
                if(single.isSelected()) {
                    msg=null;
                    for(i=0;i<names.length;i++) {
                        if(names[i].equals("")) continue;
                        process=PDFManager.showPDF(names[i],passwords[i]);
                        if(process==null) {
                            if(msg==null) {
                                msg=new StringBuffer();
                                msg.append("表示失敗"+System.getProperty("line.separator"));
                            }
                            msg.append(names[i]+System.getProperty("line.separator"));
                        }
                    }
                    if(msg!=null)
                        JOptionPane.showMessageDialog(frame,msg.toString(),frame.getTitle(),JOptionPane.ERROR_MESSAGE);
                }
                else {
                    // Otherwise all twenty rows, empty ones included, go into one command.
                    process=PDFManager.showPDF(names,passwords);
                    if(process==null)
                        JOptionPane.showMessageDialog(frame,"表示失敗",frame.getTitle(),JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        p.add(b);
        dialog=new JCheckBox("SHOW-PRINTDIALOG");
        p.add(dialog);
        b=new JButton("印刷");
        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                String[] names,passwords;
                int i;
                StringBuffer msg;
                Process process;

                names=new String[filename.length];
                passwords=new String[password.length];
                for(i=0;i<names.length;i++) {
                    names[i]=filename[i].getText();
                    passwords[i]= new String(password[i].getPassword());
                }
                process=null;
                if(single.isSelected()) {
                    msg=null;
                    for(i=0;i<names.length;i++) {
                        if(names[i].equals("")) continue;
                        // SHOW-PRINTDIALOG affects only this per-file path; the all-at-once branch
                        // always uses the dialog form.
                        process=PDFManager.printPDF(names[i],passwords[i],dialog.isSelected());
                        if(process==null) {
                            if(msg==null) {
                                msg=new StringBuffer();
                                msg.append("印刷失敗"+System.getProperty("line.separator"));
                            }
                            msg.append(names[i]+System.getProperty("line.separator"));
                        }
                    }
                    if(msg!=null)
                        JOptionPane.showMessageDialog(frame,msg.toString(),frame.getTitle(),JOptionPane.ERROR_MESSAGE);
                }
                else {
                    process=PDFManager.printPDF(names,passwords);
                    if(process==null)
                        JOptionPane.showMessageDialog(frame,"印刷失敗",frame.getTitle(),JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        p.add(b);
        frame.getContentPane().add(p,BorderLayout.SOUTH);
        frame.pack();
        frame.setSize(400,500);
        final Dimension screen=Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the window on the screen after its size is set.
        frame.setLocation((screen.width-frame.getSize().width)/2,(screen.height-frame.getSize().height)/2);
        frame.show();
    }
}
