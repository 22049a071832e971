/*
 * Steps one two-stage particle by hand and checks where it is, which frame it shows, and when it
 * is removed.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

public class ParticleSystemTest {
	private static int count(ParticleSystem system) throws ReflectiveOperationException {
		Field f = ParticleSystem.class.getDeclaredField("particles");
		f.setAccessible(true);
		return ((Vector) f.get(system)).size();
	}

	/** A firework as PuzzleScreen.emitShape launches it: a 10-tick rise, then a 20-tick burst. */
	@Test
	public void fireworkRisesBurstsAndIsGoneAfterItsLastTick() throws ReflectiveOperationException {
		ParticleSystem system = new ParticleSystem();
		Particle p = new Particle();
		p.setPosition(100 << 8, 320 << 8);
		// At 270 degrees the cosine rounds to 0, so each tick moves 10 px up and x stays put.
		p.configure(270, 10 << 8, 0, 10, 0, 9);
		p.configure(0, 192 << 2, -200, 20, 0, 49);
		p.spawn();
		system.add(p);
		for (int i = 0; i < 10; i++) {
			system.update();
		}
		assertEquals(100 << 8, p.x);
		assertEquals(220 << 8, p.y);
		for (int i = 0; i < 19; i++) {
			system.update();
		}
		// 768 + 568 + 368 + 168 pixels / 256, then the spark stops
		assertEquals((100 << 8) + 1872, p.x);
		// On the 19th update of the burst, tick 18 gives frame 18 * 50 / 20 = 45.
		assertEquals(18 * 50 / 20, p.frame);
		assertEquals(1, count(system));
		system.update();
		// The 20th tick ends the last stage, and update removes the particle.
		assertEquals(0, count(system));
	}
}
