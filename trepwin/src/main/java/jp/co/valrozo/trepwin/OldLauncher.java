/*
 * Looks up an executable by name through the native path lookup and offers a one-button window
 * that starts it. Loading the native library when the class initialises makes it available before
 * GetPath is used. A launch counts as a success only if the process is still running when it is
 * checked, and the window then exits.
 */
package jp.co.valrozo.trepwin;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class OldLauncher {
    static {
        System.loadLibrary("trepwin_w32");
    }
    /**
     * Returns null for a null or empty lookup result, which both searchLauncher and startLauncher
     * treat as "not installed".
     */
    private static String getCommand() {
        String command=null;
        GetPath path=new GetPath("tltwin.exe");

        if(path.path!=null && !path.path.equals("")) command=new String(path.path);
        return command;
    }

    public static boolean searchLauncher() {
        boolean ret=false;

        if(getCommand()!=null) ret=true;
        return ret;
    }

    public static boolean startLauncher() {
        boolean ret=false;
        String command=getCommand();

        if(command==null) return ret;
        try {
            Process proc=Runtime.getRuntime().exec(command);
            try {
                // exitValue throws while the process is still running, and that exception is the
                // success signal; a program that exits at once counts as a failure.
                proc.exitValue();
            }
            catch(IllegalThreadStateException itse) { ret=true; }
        }
        catch(Exception e) { System.out.println(e); }
        return ret;
    }

    public static void main(String[] args) {
        final JFrame frame=new JFrame("ランチャー起動");
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) { System.exit(0); }
        });
        final JPanel p=new JPanel(new FlowLayout());
        JButton b=new JButton("起動");
        // The button is disabled from the start when no executable is found.
        if(!OldLauncher.searchLauncher()) b.setEnabled(false);
        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                if(!OldLauncher.startLauncher())
                    JOptionPane.showMessageDialog(frame,"起動失敗",frame.getTitle(),JOptionPane.ERROR_MESSAGE);
                else System.exit(0);
            }
        });
        p.add(b);
        frame.getContentPane().add(p,BorderLayout.SOUTH);
        frame.pack();
        frame.setSize(170,70);
        frame.show();
    }
}
