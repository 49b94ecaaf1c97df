/*
 * Lays out JButtons on a fixed grid inside a panel with no layout manager, filling numAtRow
 * buttons per row from left to right, and tracks three per-button flags for selection, amikake
 * shading and bold text. Each button's position and the panel's preferred size are computed once,
 * inside add, from the size, gaps and alignment current at that moment. A mouse press on a button
 * toggles it or, with Shift held, selects a range, repaints the backgrounds and reports the
 * button's index to the single registered ButtonListener. The background colour has a fixed
 * priority: selected first, then amikake, then the default colour.
 */
package jp.co.valrozo.trepwin.component;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class ButtonArray extends JPanel implements MouseListener {
	public interface ButtonListener {
		void buttonClicked(int id, boolean selected);
	}
	
	Dimension btnSize;
	Font font;
	Vector list = new Vector();
	int listsize;
	int numAtRow;
	/**
	 * Indexed by button position in list, parallel to it; only indices below listsize are
	 * meaningful.
	 */
	boolean[] selected;
	boolean[] amikake;
	boolean[] bold;
	Color selectedColor = Color.CYAN;
	Color amikakeColor = new Color(128, 128, 128);
	Color defaultColor = UIManager.getColor("Button.background");
	int hgap;
	int vgap;
	
	/**
	 * -1 means the alignment is left at JButton's default; otherwise the value is passed to
	 * setHorizontalAlignment or setVerticalAlignment on each later add.
	 */
	int halign = -1;
	int valign = -1;
	
	ButtonListener listener;

	public ButtonArray(int btnWidth, int btnHeight, Font font) {
		this(btnWidth, btnHeight, font, 1);
	}
	public ButtonArray(int btnWidth, int btnHeight, Font font, int numAtRow) {
		setLayout(null);
		btnSize = new Dimension(btnWidth, btnHeight);
		this.font = font;
		this.numAtRow = numAtRow;
	}
	
	public void setHorizontalAlignment(int align) {
		halign = align;
	}
	public void setVerticalAlignment(int align) {
		valign = align;
	}
	
	public void add(String text) {
		add(text, (Icon) null);
	}
	
	public void add(Icon icon) {
		add((String) null, icon);
	}

	public void add(String text, Icon icon) {
		JButton btn = new JButton(text, icon);
		btn.setFont(font);
		if(halign >= 0) {
			btn.setHorizontalAlignment(halign);
		}
		if(valign >= 0) {
			btn.setVerticalAlignment(valign);
		}
		btn.addMouseListener(this);
		
		add(btn);
		
		// Grid slot from insertion order, e.g. numAtRow 3 and listsize 4 give row 1, col 1; with
		// width 50 and hgap 2 that is x = 52.
		int row = listsize / numAtRow;
		int col = listsize % numAtRow;
		int x = col * btnSize.width + hgap * col;
		int y = row * btnSize.height + vgap * row;
		btn.setBounds(x, y, btnSize.width, btnSize.height);
		
		list.add(btn);
		listsize++;
		if(selected == null ||  selected.length >= listsize) {
			boolean[] array = new boolean[listsize * 2];
			if(selected != null) {
				System.arraycopy(selected, 0, array, 0, selected.length);
			}
			selected = array;
		}
		if(amikake == null ||  amikake.length >= listsize) {
			boolean[] array = new boolean[listsize * 2];
			if(amikake != null) {
				System.arraycopy(amikake, 0, array, 0, amikake.length);
			}
			amikake = array;
		}
		if(bold == null ||  bold.length >= listsize) {
			boolean[] array = new boolean[listsize * 2];
			if(bold != null) {
				System.arraycopy(bold, 0, array, 0, bold.length);
			}
			bold = array;
		}
		//サイズ更新
		if(col == 0) {
			Dimension d = new Dimension(btnSize.width * numAtRow + (numAtRow - 1) * hgap, 
					btnSize.height * (row + 1) + row * vgap);
			setPreferredSize(d);
		}
	}
	
	public JButton[] getButton() {
		JButton[] btn =  new JButton[list.size()];
		list.toArray(btn);
		return btn;
	}
	
	public JButton getButton(int index) {
		if(index >= 0 && index < listsize) {
			return (JButton) list.get(index);
		}
		return null;
	}
	
	public void setSelected(int index, boolean b) {
		if(index >= 0 && index < listsize) {
			selected[index] = b;
			setButtonColor(index);
		}
	}
	
	public boolean isSelected(int index) {
		if(index >= 0 && index < listsize) {
			return selected[index];
		} else {
			return false;
		}
	}
	
	/**
	 * Returns true as soon as any of the first listsize buttons is selected.
	 */
	public boolean isSelectedExist() {
		for(int i = 0; i < listsize; i++) {
			if(selected[i]) {
				return true;
			}
		}
		return false;
	}
	/**
	 * 選択されているデータの範囲を取得する
	 * @return int[][]{開始index, 終了index}
	 */
	public int[][] getSelectedRange() {
		// First pass counts runs of consecutive selected buttons so the result array can be sized
		// exactly; null is returned when nothing is selected.
		int count = 0;
		boolean serial = false;
		for(int i = 0; i < listsize; i++) {
			if(selected[i]) {
				if(!serial) {
					count++;
					serial = true;
				}
			} else {
				serial = false;
			}
		}
		if(count == 0) {
			return null;
		}
		int[][] range = new int[count][2];
		count = 0;
		int r = count;
		serial = false;
		// Second pass opens a new row at the start of each run and keeps moving its end index
		// forward, e.g. selections at 1, 2 and 5 give {{1,2},{5,5}}.
		for(int i = 0; i < listsize; i++) {
			if(selected[i]) {
				if(!serial) {
					r = count;
					range[r][0] = i;
					serial = true;
					count++;
				}
				range[r][1] = i;
			} else {
				serial = false;
			}
		}
		return range;
	}
	
	public void setDefaultColor(Color col) {
		defaultColor = col;
	}
	
	public void setSelectedColor(Color col) {
		selectedColor = col;
	}
	
	public void setHGap(int hgap) {
		this.hgap = hgap;
	}
	public void setVGap(int vgap) {
		this.vgap = vgap;
	}
	
	/**
	 * p is in this panel's coordinates; getComponentAt returns the panel itself over gaps or empty
	 * space, which matches no button, so -1 results.
	 */
	public int getButtonIndexAt(Point p) {
		Component cmp = getComponentAt(p.x, p.y);
		JButton[] btn = getButton();
		for(int i = 0; i < btn.length; i++) {
			if(btn[i] == cmp) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * 選択のクリア
	 */
	public void clearAll() {
		// Only the colour and flag of selected buttons change here, and the listener is not
		// notified.
		for(int i = 0; i < listsize; i++) {
			if(selected[i]) {
				JButton btn = (JButton) list.get(i);
				if(amikake[i]) {
					btn.setBackground(amikakeColor);
				} else {
					btn.setBackground(defaultColor);
				}
				selected[i] = false;
			}
		}
	}
	
	/**
	 * すべてのボタンの色更新
	 */
	public void updateButtonColor() {
		for(int i = 0; i < listsize; i++) {
			setButtonColor(i);
		}
	}
	/**
	 * ボタンを網掛けにする
	 * @param index
	 */
	public void setButtonAmikake(int index) {
		amikake[index] = true;
		setButtonColor(index);
	}
	/**
	 * ボタンの網掛けを解除する
	 * @param index
	 */
	public void clearButtonAmikake(int index) {
		if(amikake[index]) {
			amikake[index] = false;
			setButtonColor(index);
		}
	}
	
	/**
	 * ボタンの文字列を太字にする
	 * @param index
	 */
	public void setButtonBold(int index) {
		// The new font keeps the button's current name and size but takes the plain BOLD style, so
		// any other style bits are replaced.
		bold[index] = true;
		JButton btn = (JButton) list.get(index);
		Font old = btn.getFont();
		Font f = new Font(old.getName(), Font.BOLD, old.getSize());
		btn.setFont(f);
	}
	/**
	 * ボタンの文字列を細字（デフォルトの状態）にする
	 * @param index
	 */
	public void clearButtonBold(int index) {
		if(bold[index]) {
			bold[index] = false;
			JButton btn = (JButton) list.get(index);
			Font old = btn.getFont();
			Font f = new Font(old.getName(), Font.PLAIN, old.getSize());
			btn.setFont(f);
		}
	}
	
	public void setButtonFont(int index, Font font) {
		JButton btn = (JButton) list.get(index);
		btn.setFont(font);
	}
	
	//**************************************************
	//
	//	Event handling
	//
	//**************************************************
	
	public void mousePressed (MouseEvent event) {
		// Selection reacts on press, not click, so it changes before the mouse is released.
		JButton btn = (JButton)event.getSource();
		
		for(int i = 0; i < listsize; i++) {
			if(btn == list.get(i)) {
				if(event.isShiftDown()) {
					//shiftキーが押されていたら範囲選択
					int max = i;
					int min = i;
					for(int j = i - 1; j >= 0; j--) {
						if(selected[j]) {
							min = j;
							break;
						}
					}
					if(min == i) {
						for(int j = i + 1; j < listsize; j++) {
							if(selected[j]) {
								max = j;
								break;
							}
						}
					}
					for(int j = min; j <= max; j++) {
						selected[j] = true;
						setButtonColor(j);
					}
				} else {
					selected[i] = !selected[i];
					setButtonColor(i);
				}
				if(listener != null) {
					// The listener gets the pressed index and its new state, which is always true
					// after a Shift range.
					listener.buttonClicked(i, selected[i]);
				}
				break;
			}
		}
	}
	public void mouseClicked  (MouseEvent e) {}
	public void mouseReleased (MouseEvent e) {}
	public void mouseEntered  (MouseEvent e) {}
	public void mouseExited   (MouseEvent e) {}
	
	public void addButtonListener(ButtonListener listener) {
		// Replaces any earlier listener; only one is held.
		this.listener = listener;
	}
	
	private void setButtonColor(int i) {
		JButton btn = (JButton) list.get(i);
		if(selected[i]) {
			btn.setBackground(selectedColor);
		} else if(amikake[i]) {
			btn.setBackground(amikakeColor);
		} else {
			btn.setBackground(defaultColor);
		}
	}
	
	/**
	 * Uses the insets of a fresh default JButton under the current look and feel, so the width
	 * subtracts those insets rather than the insets of the buttons actually added.
	 */
	public int getTextAvailableWidth() {
		JButton btn = new JButton();
		Insets insets = btn.getInsets();
		return btnSize.width - insets.left - insets.right;
	}
}
