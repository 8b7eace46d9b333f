/*
 * Text area used as a log: writeLog appends the message with no separator added and moves the
 * caret to the end, so an enclosing scroll pane follows the newest text.
 */
package jp.ixvoro.qrankyGene.ui;

import javax.swing.JTextArea;

//--- ログを流すための領域 --------------------------------------------------→
public class LogArea extends JTextArea {
	private static final long serialVersionUID = -8375109526073779752L;

	public LogArea(int rows, int columns) {
		super(rows, columns);
	}

	public void writeLog(String msg) {
		String src = getText();
		setText(src + msg);
		setCaretPosition(getText().length());
	}
}
