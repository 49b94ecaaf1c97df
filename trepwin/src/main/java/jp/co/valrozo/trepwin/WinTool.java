/*
 * Places windows around a remembered screen centre. init stores the screen size and starts the
 * centre at the middle of the screen. setWindowMonitor moves the single shared listener to the
 * given window and positions it. After the window has been shown, its move and resize callbacks
 * record its new centre, so the next monitored window opens where the previous one was last
 * centred. All state is static, so init must run before setWindowMonitor or adjWindow.
 */
package jp.co.valrozo.trepwin;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JFrame;

public class WinTool implements ComponentListener{
	static Dimension screenD;
	static int centerX;
	static int centerY;
	static WinTool listener;
	static Frame topF;
	static Window curWin;
	static boolean shown;

	public static void init(){
System.setProperty("swing.defaultlaf", "com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		screenD=Toolkit.getDefaultToolkit().getScreenSize();
		centerX=screenD.width>>1;
		centerY=screenD.height>>1;
		listener=new WinTool();
		topF=new JFrame("TREPWIN.Main");
	}
	public static Frame getTopFrame(){
		return topF;
	}
	public static void setWindowMonitor(Window win){
		if(curWin!=null) curWin.removeComponentListener(listener);
		win.addComponentListener(listener);
		curWin=win;
		shown=false;
		adjWindow(win);
	}

	public static void saveWindowCenter(Component win){
		if(!(win instanceof Window)) return;
		if(!shown) return;
		Rectangle r=win.getBounds();
		centerX=r.x+(r.width>>1);
		centerY=r.y+(r.height>>1);
	}
	
	public static void adjWindow(Window win){
		Dimension d=win.getSize();
		int x=centerX-(d.width>>1);
		int y=centerY-(d.height>>1);
		// Keeps the window on screen. For example, with a 1920-wide screen, an 800-wide window and
		// centreX 1700, x=1300 would reach 2100, so x becomes 1120.
		if(x+d.width>screenD.width) x=screenD.width-d.width;
		if(x<0) x=0;
		if(y+d.height>screenD.height) y=screenD.height-d.height;
		if(y<0) y=0;
		win.setLocation(new Point(x,y));
	}

	public void componentShown(ComponentEvent e){
		Component c=e.getComponent();
		if(c instanceof Window) shown=true;
	}
	public void componentHidden(ComponentEvent e){
	}
	public void componentMoved(ComponentEvent e){
		saveWindowCenter(e.getComponent());
	}
	public void componentResized(ComponentEvent e){
		saveWindowCenter(e.getComponent());
	}
}
