/*
 * Shows a borderless coloured message at the bottom-right of the usable screen and closes it with
 * a one-shot Swing timer. The constructor builds, places, arms and shows the window all at once.
 */
package com.telvozo.pos.notify;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.Timer;

/**
 * A small undecorated window showing a message at a corner of the screen, which closes itself.
 */
public class NotifyWindow extends JWindow {

	public NotifyWindow(Window owner, NotifyType type, String message, int millis, NPosition position) {
		super(owner);
		JLabel jLabelMessage = new JLabel(message, JLabel.CENTER);
		jLabelMessage.setOpaque(true);
		jLabelMessage.setBackground(type.color);
		jLabelMessage.setForeground(Color.WHITE);
		jLabelMessage.setFont(new Font("Tahoma", Font.BOLD, 12));
		// Width is at least 300, else the text's width plus 40 pixels of margin: a 200-pixel text
		// gives 300, a 320-pixel text gives 360. Height is fixed at 60.
		jLabelMessage.setPreferredSize(new Dimension(Math.max(300, jLabelMessage.getPreferredSize().width + 40), 60));
		getContentPane().add(jLabelMessage);
		pack();

		// BOTTOM_RIGHT is the only position.
		Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		// Placed after pack so getWidth and getHeight are final. The maximum window bounds leave
		// out taskbars, and the window sits 10 pixels from the right and bottom.
		setLocation(screen.x + screen.width - getWidth() - 10, screen.y + screen.height - getHeight() - 10);

		// Swing timers fire on the event thread, so dispose runs there.
		Timer timer = new Timer(millis, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				dispose();
			}
		});
		// Without this the timer would fire again every millis milliseconds.
		timer.setRepeats(false);
		timer.start();
		setVisible(true);
	}
}
