import javax.microedition.lcdui.Graphics;

/**
 * A screen that GameDevice makes current: update runs once per tick and paint draws it.
 */
public interface Screen {
	void update();
	
	void paint(Graphics g);
	
	void setState(int state);
	
	void showNotify();
	
	void hideNotify();
}
