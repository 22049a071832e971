import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/**
 * Writes the placeholder resources: src/main/resources/main.pak in the format GameUtil.loadChunks
 * reads (176 chunks, blank images but for the texts 172 to 175) and the blank GameDevice.sharedSprites
 * images shared0.png to shared8.png. Run from the project folder: java tools/MakeResources.java
 */
public class MakeResources {
	public static void main(String[] args) throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(26, 26, BufferedImage.TYPE_INT_ARGB), "png", png);
		byte[] blank = png.toByteArray();
		String[] texts = { "", "\nOK\nDEL", "Timed level one", "Coin level one" };
		int count = 176;
		DataOutputStream out = new DataOutputStream(new FileOutputStream("src/main/resources/main.pak"));
		out.writeShort(count);
		for (int i = 0; i < count; i++) {
			byte[] data = i < 172 ? blank : texts[i - 172].getBytes(StandardCharsets.UTF_8);
			out.writeShort(data.length);
			for (byte b : data) {
				// every byte is stored plus the key that loadChunks subtracts
				out.writeByte(b + count * 2 + 1);
			}
		}
		out.close();
		for (int i = 0; i <= 8; i++) {
			FileOutputStream file = new FileOutputStream("src/main/resources/shared" + i + ".png");
			file.write(blank);
			file.close();
		}
	}
}
