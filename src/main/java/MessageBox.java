/*
 * Reveals wrapped text one character at a time. setText breaks the text into lines and counts
 * their characters. Each draw fills the background and shows draws / holdTime characters, filling
 * lines from the top. holdTime has to be set above zero before draw or isDone is called, or the
 * division throws.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A box of wrapped text that reveals one more character every holdTime draws.
 */
public final class MessageBox {
	public int holdTime;
	private final int anchor, width, height, textColor, outlineColor, background, outlineMask;
	private String[] lines;
	private int length, draws;
	
	public MessageBox(int anchor, int width, int height, int textColor, int outlineColor, int background, int outlineMask) {
		this.anchor = anchor;
		this.width = width;
		this.height = height;
		this.textColor = textColor;
		this.outlineColor = outlineColor;
		this.background = background;
		this.outlineMask = outlineMask;
	}
	
	/**
	 * Wraps text at spaces into lines that fit the width in the current font.
	 */
	public final void setText(String text) {
		Vector v = new Vector();
		String[] words = GameUtil.splitString(text, ' ');
		String line = "";
		for (int i = 0; i < words.length; i++) {
			String next = line.length() == 0 ? words[i] : line + " " + words[i];
			// A word wider than the box still gets a line of its own, because a break only happens
			// after a non-empty line.
			if (line.length() > 0 && GameUtil.textWidth(next) > width) {
				v.addElement(line);
				next = words[i];
			}
			line = next;
		}
		v.addElement(line);
		lines = new String[v.size()];
		v.copyInto(lines);
		// The spaces dropped at line breaks are not counted, so three lines give text length minus
		// 2.
		length = 0;
		for (int i = 0; i < lines.length; i++) {
			length += lines[i].length();
		}
		draws = 0;
	}
	
	public final boolean isDone() {
		return draws / holdTime >= length;
	}
	
	public final void draw(Graphics g, int x, int y) {
		GameUtil.fillColorRect(g, x, y, width, height, background);
		// With holdTime 3, draws 0 to 2 show nothing and draws 3 to 5 show one character.
		int shown = draws++ / holdTime;
		// Centres the block of lines vertically in the box.
		int top = y + ((height - lines.length * GameUtil.fontHeight) >> 1);
		for (int i = 0; i < lines.length && shown > 0; i++) {
			String part = lines[i].substring(0, Math.min(shown, lines[i].length()));
			GameUtil.drawAlignedText(g, part, textColor, outlineColor, x, top + i * GameUtil.fontHeight, width, GameUtil.fontHeight, outlineMask, anchor);
			// Whatever a line could not show carries over to the next line.
			shown -= part.length();
		}
	}
}
