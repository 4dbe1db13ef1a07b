/*
 * Encodes the TED text as PDF417 with ZXing and copies the bit matrix pixel by pixel into an
 * image. The image is then written as PNG and kept as Base64, which toString returns.
 */
package cl.random.dte.barcode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Hashtable;

import javax.imageio.ImageIO;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.PDF417Writer;

/**
 * PDF417 of the TED (ISO-8859-1, error correction level 5 as the tax service asks), kept as a PNG
 * image in Base64.
 */
public class Barcode
{
	String png;

	public Barcode(String ted) throws Exception
	{
		Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "ISO-8859-1");
		hints.put(EncodeHintType.ERROR_CORRECTION, 5);
		// A zero width and height keep the writer's own module size instead of scaling to a
		// target.
		BitMatrix m = new PDF417Writer().encode(ted, BarcodeFormat.PDF_417, 0, 0, hints);
		BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
		for(int y = 0; y < m.getHeight(); y++)
			for(int x = 0; x < m.getWidth(); x++)
				img.setRGB(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		png = Base64.getEncoder().encodeToString(out.toByteArray());
	}

	public String toString()
	{
		return png;
	}
}
