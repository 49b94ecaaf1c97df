/*
 * Demo that draws onto a 640 by 480 DeviceContext and shows the result in a window. It creates
 * four fonts and prints text with each, then loads a font file, draws with a font made from it,
 * removes the file and draws again. It adds a line, a rectangle and an oval, and draws a raw image
 * read from a file beside the class file. The whole surface is copied into an Image through
 * DCImage before deleteDC, and that Image is shown in a SampleFrame.
 */
package jp.co.valrozo.trepwin.dc;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;

import javax.swing.JFrame;

class DCSample {
   /**
    * テスト
    */
    public static void main(String[] args) {

        DeviceContext dc = new DeviceContext(640, 480);

        SimpleFont font1 = new SimpleFont();
        // Each createFont returns a handle that setFont later selects; the DeviceContext keeps the
        // handles until deleteDC.
        int h1 = dc.createFont(font1);
        SimpleFont font2 = new SimpleFont("ＭＳ 明朝", Font.BOLD, 20);
        int h2 = dc.createFont(font2);
        SimpleFont font3 = new SimpleFont("Century", 6, 16);
        int h3 = dc.createFont(font3);
        SimpleFont font4 = new SimpleFont("@ＭＳ ゴシック",
                                          Font.PLAIN, 20);
        int h4 = dc.createFont(font4);
        dc.setFont(h1);
        Dimension size = dc.getTextSize("デフォルトフォント");
        dc.textOut(0, 0, "デフォルトフォント " + size.toString());
        dc.setFont(h2);
        dc.textOut(30, 30, "ＭＳ 明朝 ボールド");
        dc.setFont(h3);
        dc.textOut(60, 60, "Century Italic & Underline");
        dc.setFont(h4);
        dc.textOut(30, 90, "縦書きフォント(ＭＳ ゴシック)");

        String aiueo = "ｱｲｳｴｵ";
        dc.setFont(h1);
        dc.textOut(30, 120, aiueo);

        // フォント追加
        String fontfile = "aida_fnt.ttf";
        DeviceContext.addFontResource(fontfile, true);
        SimpleFont font5 = new SimpleFont("発音記号", Font.PLAIN, 16);
        int h5 = dc.createFont(font5);
        dc.setFont(h5);
        dc.textOut(30, 140, aiueo);
        DeviceContext.removeFontResource(fontfile, true);
        // Drawn with the same selected font handle after the font file has been removed.
        dc.textOut(30, 160, aiueo);

        dc.drawLine(20, 220, 300, 260);
        dc.drawRect(50, 250, 150, 350);
        dc.drawOval(50, 250, 150, 350);

        try {
            URL url = ClassLoader.getSystemClassLoader().
                                  getResource("jp/co/valrozo/trepwin/dc/DCSample.class");
            // Finds the folder that holds this class file, so the image file is read from beside
            // it.
            File f = new File(url.getFile());
            File file = new File(f.getParent(), "idbo.img");
            FileInputStream in = new FileInputStream(file);
            byte[] data  = new byte[(int)file.length()];
            in.read(data);
            // The bytes are drawn as an image 197 wide and 148 high, placed at (300, 200).
            dc.drawImage(300, 200, data, 197, 148);
            in.close();
        } catch (Exception ex) {
            // Any failure, such as a missing file, is printed and the demo continues without the
            // image.
            System.out.println(ex);
        }

        // The pixels are copied into a new array here, so the Image does not depend on the surface
        // that deleteDC releases next.
        Image im = DCImage.getImage(dc, 0, 0, 640, 480);
        dc.deleteDC();
        SampleFrame frame = new SampleFrame("フォントテスト", im);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setBounds(100, 100, 640, 480);
        frame.setVisible(true);
    }
}
