/*
 * Turns a right-aligned text field into an integer counter with up and down arrow buttons, which
 * exist only after getComponent builds them and wraps the field and both arrows into one panel.
 * getValue reports an empty field as minValue - 1 and unparsable or negative text as minValue - 2,
 * so every value below minValue means there is no usable number. Optional linked counters are
 * pushed along when a step crosses them: moreCounter is raised to at least this value, lessCounter
 * lowered to at most it.
 */
package jp.co.valrozo.trepwin.component;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * Spinner的にカウンターとして使う小数点のないTextField
 *
 */
public class CountTextField extends JTextField {
	int minValue;
	
	CountTextField moreCounter;
	CountTextField lessCounter;
	
	BasicArrowButton btnUp;
	BasicArrowButton btnDown;
	
	public CountTextField(int columns) {
		this(columns, 0);
	}
	
	public CountTextField(int columns, int minValue) {
		super(columns);
		this.minValue = minValue;
		setHorizontalAlignment(RIGHT);
	}
	
	/**
	 * Each call creates new arrow buttons and re-parents this field into a new panel; the field
	 * spans two rows with the up arrow above the down arrow to its right.
	 */
	public Component getComponent() {
		makeButton();
		JPanel p = new JPanel();
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints gc = new GridBagConstraints();
		p.setLayout(gb);

		gc.gridx      = 0;
		gc.gridy      = 0;
		gc.gridwidth  = 1;
		gc.gridheight = 2;
		gb.setConstraints(this, gc);
		p.add(this);

		gc.gridx      = 1;
		gc.gridy      = 0;
		gc.gridwidth  = 1;
		gc.gridheight = 1;
		gb.setConstraints(btnUp, gc);
		p.add(btnUp);
		
		gc.gridx      = 1;
		gc.gridy      = 1;
		gc.gridwidth  = 1;
		gc.gridheight = 1;
		gb.setConstraints(btnDown, gc);
		p.add(btnDown);
		
		return p;
	}
	
	public int getValue() {
		String text = getText();
		if(text.length() == 0) {
			return minValue - 1;
		} else {
			try {
				int value = Integer.parseInt(text);
				if(value >= 0) {
					return value;
				}
			} catch(NumberFormatException ex) {}
			return minValue - 2;
		}
	}
	
	public void setMoreCounter(CountTextField moreCounter) {
		this.moreCounter = moreCounter;
	}
	
	public void setLessCounter(CountTextField lessCounter) {
		this.lessCounter = lessCounter;
	}	
	
	//**************************************************
	//
	//	Event handling
	//
	//**************************************************
	
	class UpListener implements ActionListener {
		public void actionPerformed(ActionEvent ae) {
			int value = getValue();
			// An empty or invalid field is left unchanged; e.g. minValue 0 and "3" become "4", and
			// a moreCounter showing "2" is raised to "4".
			if(value >= minValue) {
				value++;
				setText(String.valueOf(value));
				if(moreCounter != null) {
					int n = moreCounter.getValue();
					if(n < value) {
						moreCounter.setText(String.valueOf(value));
					}
				}
			}
			// Focus returns to the field with its text selected so the user can type over it.
			requestFocus();
			selectAll();
		}
	}
	
	class DownListener implements ActionListener {
		public void actionPerformed(ActionEvent ae) {
			int value = getValue();
			if(value > minValue) {
				value--;
				setText(String.valueOf(value));
				if(lessCounter != null) {
					int n = lessCounter.getValue();
					// The n <= minValue test also overwrites a lessCounter that is empty or
					// invalid, since those report values below minValue.
					if(n > value || (n <= minValue)) {
						lessCounter.setText(String.valueOf(value));
					}
				}
			}
			requestFocus();
			selectAll();
		}
	}
	
	private void makeButton() {
		Dimension textSize = getPreferredSize();
		
		// Square arrows of half the field's preferred height, e.g. 20 gives 10x10, so the two fit
		// stacked beside the field.
		int btnHeight = textSize.height / 2;
		
		final Dimension size = new Dimension(btnHeight, btnHeight);
		
		btnUp = new BasicArrowButton(SwingConstants.NORTH) {
			public Dimension getPreferredSize() {
				return size;
			}
		};
		btnUp.addActionListener(new UpListener());
		
		btnDown = new BasicArrowButton(SwingConstants.SOUTH) {
			public Dimension getPreferredSize() {
				return size;
			}
		};
		btnDown.addActionListener(new DownListener());
	}
}
