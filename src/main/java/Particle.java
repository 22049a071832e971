import java.util.Vector;

/**
 * One particle: an 8.8 fixed-point position and a list of motion stages run in order. A stage is
 * {angle, speed, accel, ticks, firstFrame, lastFrame}; angles are degrees, 270 up the screen.
 */
public final class Particle {
	public ParticleStyle style;
	int x, y, frame;
	private final Vector stages = new Vector();
	private int stage, tick, speed;
	
	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}
	
	public final void configure(int angle, int speed, int accel, int ticks, int firstFrame, int lastFrame) {
		stages.addElement(new int[] { angle, speed, accel, ticks, firstFrame, lastFrame });
	}
	
	public final void spawn() {
		stage = 0;
		tick = 0;
		speed = ((int[]) stages.elementAt(0))[1];
		frame = ((int[]) stages.elementAt(0))[4];
	}
	
	/**
	 * Moves one tick along the current stage; false once that was the last stage's last tick.
	 */
	final boolean update() {
		int[] s = (int[]) stages.elementAt(stage);
		frame = s[4] + tick * (s[5] - s[4] + 1) / s[3];
		x += (speed * FixedMath.cos(s[0] << 8)) >> 8;
		y += (speed * FixedMath.sin(s[0] << 8)) >> 8;
		// a speed slowed to 0 stays 0
		speed = Math.max(0, speed + s[2]);
		if (++tick >= s[3]) {
			if (++stage >= stages.size()) {
				return false;
			}
			tick = 0;
			speed = ((int[]) stages.elementAt(stage))[1];
		}
		return true;
	}
}
