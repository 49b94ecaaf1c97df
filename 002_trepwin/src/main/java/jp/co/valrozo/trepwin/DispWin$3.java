package jp.co.valrozo.trepwin;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DispWin$3 implements ActionListener {
  
  private final DispWin.SelectDialog selectDialog;

  DispWin$3(DispWin.SelectDialog selectdialog){
    selectDialog = selectdialog;
  }

  public void actionPerformed(ActionEvent ae){
    // Closes the dialog without calling checkBox, unlike DispWin$2.
    selectDialog.dispose();
  }

}
