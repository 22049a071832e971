/*
 * Holds the live particles. update steps each one and drops any whose last stage has ended.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The live particles: update moves each one tick and drops the finished ones.
 */
public final class ParticleSystem {
	private final Vector particles = new Vector();
	
	public final void reset() {
		particles.removeAllElements();
	}
	
	public final void add(Particle p) {
		particles.addElement(p);
	}
	
	public final void update() {
		// Walks backwards so that a removal does not skip the next element.
		for (int i = particles.size() - 1; i >= 0; i--) {
			if (!((Particle) particles.elementAt(i)).update()) {
				particles.removeElementAt(i);
			}
		}
	}
	
	public final void draw(Graphics g) {
		for (int i = 0; i < particles.size(); i++) {
			Particle p = (Particle) particles.elementAt(i);
			// Positions are 8.8 fixed point, so >> 8 gives whole pixels.
			p.style.draw(g, p.frame, p.x >> 8, p.y >> 8);
		}
	}
}
