/*
 * Asks the user during installation whether an optional component should be installed, and stores
 * the answer in the installer variable $AR_INSTALL$ as "YES" or "NO". install keeps the installer
 * proxy in a field, then builds a modal dialog. The dialog's constructor presets the variable,
 * lays out a prompt with two buttons, and blocks until a choice disposes the dialog.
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
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class Chk_AR_Ins
extends com.zerog.ia.api.pub.CustomCodeAction
{
    /**
     * Set by install. The dialog writes $AR_INSTALL$ through this field, so it must be set before
     * the dialog is built.
     */
    InstallerProxy svip;

    static class Chk_AR_InsDialog extends Dialog {
        private final Chk_AR_Ins owner;
        /**
         * Only OK (ok true) writes "YES"; cancel and window close leave the "NO" set in the
         * constructor.
         */
        final void handleButton(Dialog srcDlg, boolean ok) {
            if (ok == true) {
                owner.svip.setVariable("$AR_INSTALL$", "YES");
            }
            // Disposing the modal dialog releases its blocked constructor. The cast to Frame holds
            // because the constructor always passes a new Frame as the parent.
            srcDlg.dispose();
            ((Frame)srcDlg.getParent()).dispose();
        }

        Chk_AR_InsDialog(Chk_AR_Ins owner) {
            super(new Frame(), "Acrobat Reader インストール", true);
            this.owner = owner;
            
            owner.svip.setVariable("$AR_INSTALL$", "NO");
            // Closing the window counts as a cancel.
            addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent evt) {
                    handleButton((Dialog)evt.getWindow(), false);
                }
            });
            // When the dialog loses focus it is raised again, so it stays in front.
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
            mainPanel.add(new Label("Acrobat Reader をインストールしますか？"), BorderLayout.NORTH);
            add(mainPanel, BorderLayout.CENTER);
            add(new Label(" "), BorderLayout.WEST);
            add(new Label(" "), BorderLayout.EAST);
            Container btnPanel = new Panel(new FlowLayout());
            Button okButton = new Button("OK");
            okButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    // The chain runs from the button to btnPanel to the dialog, so the cast relies
                    // on the buttons sitting directly in btnPanel.
                    Dialog dlg = (Dialog)((Component)evt.getSource()).getParent().getParent();
                    handleButton(dlg, true);
                }
            });
            // Pressing Enter on the focused button acts as its click, so Enter on the cancel
            // button cancels.
            okButton.addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent evt) {
                    // Enterキー
                    if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
                        Dialog dlg = (Dialog)evt.getComponent().getParent().getParent();
                        handleButton(dlg, true);
                    }
                }
            });
            btnPanel.add(okButton); 
            Button cancelButton = new Button("ｷｬﾝｾﾙ");
            cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    Dialog dlg = (Dialog)((Component)evt.getSource()).getParent().getParent();
                    handleButton(dlg, false);
                }
            });
            cancelButton.addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent evt) {
                    // Enterキー
                    if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
                        Dialog dlg = (Dialog)evt.getComponent().getParent().getParent();
                        handleButton(dlg, false);
                    }
                }
            });
            btnPanel.add(cancelButton);
            add(btnPanel, BorderLayout.SOUTH);
            pack();
            Dimension sc = Toolkit.getDefaultToolkit().getScreenSize();
            // Centers the dialog once pack has fixed its size. For example, a 1920 by 1080 screen
            // and a 300 by 120 dialog give a location of 810, 480.
            setLocation((sc.width - getSize().width) / 2, (sc.height - getSize().height) / 2);
            // The dialog is modal, so this call blocks until handleButton disposes it.
            setVisible(true);
        }
    }
    
    public Chk_AR_Ins() {
    }

    public void install(InstallerProxy svip) {
        // This assignment must come before the dialog is built, and install returns only after the
        // user answers.
        this.svip = svip;
        new Chk_AR_InsDialog(this);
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
