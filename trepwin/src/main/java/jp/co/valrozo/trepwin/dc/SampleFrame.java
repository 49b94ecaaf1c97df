/*
 * Window that shows one Image and can print it. SamplePanel paints the frame's im field at the
 * panel's origin. The print button's PrintListener registers the frame itself as the Printable, so
 * print draws the same im field.
 */
package jp.co.valrozo.trepwin.dc;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

class SampleFrame extends JFrame implements Printable
{
    Image im;

    // 画像表示用のパネル。
    static class SamplePanel extends JPanel {
        private final SampleFrame frame;

        SamplePanel(SampleFrame frame) {
            this.frame = frame;
        }

        public void paint(Graphics g){
            // Passing the panel as the observer lets it repaint when an image that is still
            // loading finishes.
            g.drawImage(frame.im, 0, 0, this);
        }
    }

    // 印刷ボタンのリスナー
    class PrintListener implements ActionListener {
        public void actionPerformed(ActionEvent ae) {
            PrinterJob printer = PrinterJob.getPrinterJob();
            printer.setPrintable(SampleFrame.this);
            // print only runs if the user confirms the print dialog; cancelling does nothing.
            if (printer.printDialog()) {
                try {
                    printer.print();
                } catch(Exception ex) {
                    // Printing errors are only written to standard output.
                    System.out.println(ex);
                }
            }
        }
    }

    // フレームのコンストラクタ
    SampleFrame(String title, Image im) {
        super(title);
        this.im = im;
        SamplePanel sp = new SamplePanel(this);
        getContentPane().add(sp, BorderLayout.CENTER);
        JPanel p = new JPanel();
        JButton btn = new JButton("印刷");
        p.add(btn);
        btn.addActionListener(new PrintListener());
        getContentPane().add(p, BorderLayout.SOUTH);
    }

    // 印刷指示。
    public int print(Graphics g, PageFormat pageFormat, int pageIndex)
                           throws PrinterException {
        // Only page 0 exists, so a job prints a single page, with the image unscaled at the
        // top-left corner of the imageable area.
        if (pageIndex == 0) {
            g.drawImage(im, (int)pageFormat.getImageableX(),
                            (int)pageFormat.getImageableY(), this);
            return Printable.PAGE_EXISTS;
        } else {
            return Printable.NO_SUCH_PAGE;
        }
    }

}
