/*
 * Holds images in the order they were added and draws them by index. The plain draw anchors at
 * top-left. The transformed and aligned draws pass the frame on to GameUtil. Several members only
 * forward to another member of the same meaning. An index past the end makes the Vector throw
 * ArrayIndexOutOfBoundsException.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list of frames, each an Image, drawn by index.
 */
public final class SpriteSheet {
	private final Vector frames = new Vector();
	
	public final void addFrame(Image img) {
		frames.addElement(img);
	}
	
	public final void add(Image img) {
		addFrame(img);
	}
	
	public final Image getFrame(int i) {
		return (Image) frames.elementAt(i);
	}
	
	public final int getFrameCount() {
		return frames.size();
	}
	
	public final int getFrameWidth(int i) {
		return getFrame(i).getWidth();
	}
	
	public final int frameWidth(int i) {
		return getFrameWidth(i);
	}
	
	public final int getFrameHeight(int i) {
		return getFrame(i).getHeight();
	}
	
	public final int frameHeight(int i) {
		return getFrameHeight(i);
	}
	
	public final void drawFrame(Graphics g, int i, int x, int y) {
		g.drawImage(getFrame(i), x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	public final void drawFrameTransformed(Graphics g, int i, int x, int y, int trans) {
		GameUtil.drawImageTransformed(g, getFrame(i), x, y, trans);
	}
	
	public final void drawFrameAligned(Graphics g, int i, int x, int y, int w, int h, int trans, int anchor) {
		GameUtil.drawImageAligned(g, getFrame(i), x, y, w, h, trans, anchor);
	}
	
	public final void drawRegion(Graphics g, int i, int x, int y, int w, int h, int trans, int anchor) {
		drawFrameAligned(g, i, x, y, w, h, trans, anchor);
	}
}
