package net.galnenia.commons.gui;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import net.galnenia.commons.log.LightLog;

/**
 * Stand-in for the maker's LogFrame: a Swing window that shows each message as a line; closing it
 * ends the program.
 */
public class LogFrame extends JFrame implements LightLog {
	private static final long serialVersionUID = 1L;
	private final JTextArea text = new JTextArea();

	public LogFrame(String title) {
		super(title);
		text.setEditable(false);
		add(new JScrollPane(text));
		setSize(800, 500);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}

	private void append(String line) {
		SwingUtilities.invokeLater(() -> text.append(line + "\n"));
	}

	public void info(String message) {
		append(message);
	}

	public void error(String message) {
		append("ERROR " + message);
	}

	public void error(Throwable exception) {
		error(null, exception);
	}

	public void error(String message, Throwable exception) {
		StringWriter writer = new StringWriter();
		exception.printStackTrace(new PrintWriter(writer));
		append("ERROR " + (message == null ? "" : message + "\n") + writer);
	}

	public void error(String message, StackTraceElement[] stacks) {
		StringBuilder buffer = new StringBuilder(message);
		if (stacks != null) {
			for (StackTraceElement stack : stacks) {
				buffer.append("\n\tat ").append(stack);
			}
		}
		error(buffer.toString());
	}
}
