import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The look of a particle, one frame per step. A frame is {4, colour, width, height, startAngle,
 * arcAngle}: shape 4 is a filled arc of width x height centred on the particle.
 */
public final class ParticleStyle {
	private final Vector frames = new Vector();
	
	public final void addFrame(int[] spec) {
		frames.addElement(spec);
	}
	
	final void draw(Graphics g, int frame, int x, int y) {
		int[] spec = (int[]) frames.elementAt(frame);
		if (spec[0] == 4) {
			g.setColor(spec[1]);
			g.fillArc(x - (spec[2] >> 1), y - (spec[3] >> 1), spec[2], spec[3], spec[4], spec[5]);
		}
	}
}
