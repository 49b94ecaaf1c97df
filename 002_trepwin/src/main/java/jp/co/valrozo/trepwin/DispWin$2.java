package jp.co.valrozo.trepwin;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DispWin$2 implements ActionListener {
  
  private final DispWin.SelectDialog selectDialog;

  DispWin$2(DispWin.SelectDialog selectdialog){
    selectDialog = selectdialog;
  }

  public void actionPerformed(ActionEvent ae){
    // checkBox runs first, while the dialog is not yet disposed.
    selectDialog.checkBox();
    selectDialog.dispose();
  }

}
