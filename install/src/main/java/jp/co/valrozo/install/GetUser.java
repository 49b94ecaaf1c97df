/*
 * Collects a user name during installation and saves it in a file under the install directory.
 * install runs a loop on one hidden frame. In each pass a modal input dialog shows the shared text
 * field, then a modal message dialog either reports an empty entry or asks for confirmation. The
 * message dialog's buttons set the shared confirmed flag, which decides whether the loop ends.
 * Once the name is confirmed, save serializes it into the file, and a failure is shown in a
 * further message dialog.
 */
package jp.co.valrozo.install;

import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public class GetUser
extends com.zerog.ia.api.pub.CustomCodeAction
{
    /**
     * The file name that save appends to the install directory.
     */
    static final String USERNAME_FILE = "trepwin.cnf";
    /**
     * Created in install and shown by each input dialog; its text is the name the loop checks and
     * saves.
     */
    TextField username;
    /**
     * Written by ShowMsgDialog.handleButton and by install; the loop in install repeats while it
     * is false.
     */
    boolean confirmed;

    /**
     * A modal message box whose buttons report the user's answer back through owner.confirmed.
     */
    static class ShowMsgDialog extends Dialog {
        private final GetUser owner;
        /**
         * Disposing the modal dialog returns control to the code that built it, and that code then
         * reads confirmed.
         */
        final void handleButton(Dialog srcDlg, boolean ok) {
            if (ok == true) {
                owner.confirmed = true;
            } else {
                owner.confirmed = false;
            }
            srcDlg.dispose();
        }

        /**
         * With withCancel true a cancel button is added; with withCancel false only OK is shown,
         * and OK always sets owner.confirmed to true.
         */
        ShowMsgDialog(GetUser owner, Frame parent, String msg, String title, boolean withCancel) {
            super(parent, title, true);
            this.owner = owner;
            addFocusListener(new FocusListener() {
            	public void focusGained(FocusEvent evt) {
            	}
            	public void focusLost(FocusEvent evt) {
            		((Dialog)evt.getComponent()).toFront();
            	}
            });
            setResizable(false);       
            setLayout(new BorderLayout());
            Container mainPanel = new Panel(new BorderLayout());
            mainPanel.add(new Label(msg), BorderLayout.NORTH);
            add(new Label(" "), BorderLayout.WEST);
            add(new Label(" "), BorderLayout.EAST);
            add(mainPanel, BorderLayout.CENTER);
            Container btnPanel = new Panel(new FlowLayout());
            Button okbtn = new Button("OK");
            okbtn.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    // The chain runs from the button to btnPanel to the dialog, so the buttons
                    // must stay directly in btnPanel.
                    Dialog dlg = (Dialog)((Component)evt.getSource()).getParent().getParent();
                    handleButton(dlg, true);
                }
            });
            // Pressing Enter on the focused button acts like clicking it.
            okbtn.addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent evt) {
                    // Enterキー
                    if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
                        Dialog dlg = (Dialog)evt.getComponent().getParent().getParent();
                        handleButton(dlg, true);
                    }
                }
            });
            btnPanel.add(okbtn); 
            if (withCancel == true) {
                Button ngbtn = new Button("ｷｬﾝｾﾙ");
                ngbtn.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                        Dialog dlg = (Dialog)((Component)evt.getSource()).getParent().getParent();
                        handleButton(dlg, false);
                    }
                });
                ngbtn.addKeyListener(new KeyAdapter() {
                    public void keyPressed(KeyEvent evt) {
                        // Enterキー
                        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
                            Dialog dlg = (Dialog)evt.getComponent().getParent().getParent();
                            handleButton(dlg, false);
                        }
                    }
                });
                btnPanel.add(ngbtn);
            }
            add(btnPanel, BorderLayout.SOUTH);
            // pack runs before centering so that getSize is the real size. For example, a 1920 by
            // 1080 screen and a 400 by 100 dialog give a location of 760, 490.
            pack();
            Dimension sc = Toolkit.getDefaultToolkit().getScreenSize();
            setLocation((sc.width - getSize().width) / 2, (sc.height - getSize().height) / 2);
            // The dialog is modal, so this blocks until a button disposes it.
            setVisible(true);
        }
    }

    /**
     * A modal input dialog that shows the owner's text field. OK only closes it, and install does
     * all checking afterwards.
     */
    static class GetUserDialog extends Dialog {
        private final GetUser owner;

        final void handleButton(Dialog srcDlg) {
            srcDlg.dispose();
        }

        GetUserDialog(GetUser owner, Frame parent) {
            super(parent, "ユーザー名入力", true);
            this.owner = owner;
            addFocusListener(new FocusListener() {
            	public void focusGained(FocusEvent evt) {
            	}
            	public void focusLost(FocusEvent evt) {
            		((Dialog)evt.getComponent()).toFront();
            	}
            });
            setResizable(false);       
            setLayout(new BorderLayout());
            Container mainPanel = new Panel(new BorderLayout());
            // AWT gives a component one parent, so adding the shared field here moves it out of
            // the previous, already disposed dialog and keeps its text.
            mainPanel.add(owner.username, BorderLayout.NORTH);
            add(mainPanel, BorderLayout.CENTER);
            add(new Label(" "), BorderLayout.WEST);
            add(new Label(" "), BorderLayout.EAST);
            Container btnPanel = new Panel(new FlowLayout());
            Button okbtn = new Button("OK");
            okbtn.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    Dialog dlg = (Dialog)((Component)evt.getSource()).getParent().getParent();
                    handleButton(dlg);
                }
            });
            okbtn.addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent evt) {
                    // Enterキー
                    if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
                        Dialog dlg = (Dialog)evt.getComponent().getParent().getParent();
                        handleButton(dlg);
                    }
                }
            });
            btnPanel.add(okbtn); 
            add(btnPanel, BorderLayout.SOUTH);
            pack();
            Dimension sc = Toolkit.getDefaultToolkit().getScreenSize();
            setLocation((sc.width - getSize().width) / 2, (sc.height - getSize().height) / 2);
            // This blocks until OK disposes the dialog, so install reads the field only after the
            // user is done.
            setVisible(true);
        }
    }

    /**
     * Writes user to USERNAME_FILE and returns null on success or the exception text on failure,
     * so callers test for null.
     */
    String save(String user, String path)
    {
        String msg = null;
     	FileOutputStream out = null;
        StringBuffer sb = new StringBuffer();
        // A null or empty path leaves just the bare file name, which resolves against the working
        // directory. Otherwise a backslash is added when missing, so "C:\App" and "C:\App\" both
        // give "C:\App\trepwin.cnf".
        if (path != null && path.length() > 0) {
	        sb.append(path);
	        if(!sb.toString().endsWith("\\")) {
            	sb.append("\\");
            }
        }
        sb.append(USERNAME_FILE);
        try {
            out = new FileOutputStream(sb.toString());
            // The name is stored as a serialized Java String, not plain text, so it must be read
            // back with ObjectInputStream.readObject.
            ObjectOutputStream oout = new ObjectOutputStream(out);
            oout.writeObject(user);
            // Pushes the serialized bytes to the file before the finally block closes it.
            oout.flush();
        }catch(Exception e){
		    msg = e.toString();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
	                // A failure while closing replaces any message from the write.
	                msg = ex.toString();
                }
            }
        }
        return msg;
    }
    
    public GetUser() {
    }

    public void install(InstallerProxy svip) {
        // Resolves the installer variable to the chosen install directory, which save uses as its
        // folder.
        String path = new String(svip.substitute("$USER_INSTALL_DIR$"));
        // A hidden frame that owns every dialog in the loop and is disposed once the loop ends.
        Frame parent = new Frame();
        username = new TextField(25);
        confirmed = false;
        while (confirmed == false) {
            GetUserDialog dlg = new GetUserDialog(this, parent);
            // Only an exactly empty entry is rejected; a name made of spaces passes and is saved
            // untrimmed.
            if (username.getText().equals("")) {
                String msg = "ユーザー名が入力されていません。";
                // The message dialogs reuse the input dialog's title.
                new ShowMsgDialog(this, parent, msg, dlg.getTitle(), false);
                // Must come after the message dialog, because its OK button sets confirmed to true,
                // and the loop has to ask again.
                confirmed = false;
            } else {
                String msg = "[ " + username.getText() + " ]" + "　" + "でよろしいですか？";
                // OK sets confirmed to true and ends the loop. Cancel sets it to false and asks again
                // with the previous text.
                new ShowMsgDialog(this, parent, msg, dlg.getTitle(), true);
            }
            // Reached only after OK in the confirmation dialog.
            if (confirmed == true) {
                String msg = save(username.getText(), path);
                // The error dialog's OK also leaves confirmed true, so the loop ends after a failed
                // save.
                if (msg != null) {
                    msg = "ユーザー名を登録できませんでした。\n" + msg;
                    new ShowMsgDialog(this, parent, msg, dlg.getTitle(), false);
                }
            }
        }
        parent.dispose();
    }

    public void uninstall(UninstallerProxy up) {
    }

    public String getInstallStatusMessage() {
        return "";
    }

    public String getUninstallStatusMessage() {
        return "";
    }
}
