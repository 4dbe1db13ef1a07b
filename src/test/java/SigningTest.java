/*
 * Signs a boleta with a CAF and checks the stamp three ways. The document must pass valida, the DD
 * element must verify against the CAF public key, and the PDF417 image stored in TIMBRE must
 * decode back to the TED. A second test checks that a folio outside the registered range is
 * refused and leaves FMAEDTE empty.
 */
import static org.junit.Assert.*;

import cl.random.dte.util.Util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.security.Signature;
import java.util.Base64;

import javax.imageio.ImageIO;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.pdf417.PDF417Reader;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.junit.Test;

import stubs.sii.Caf;

public class SigningTest
{
	@Test
	public void firmaTimbraYGeneraPdf417() throws Exception
	{
		TestSupport.init();
		String caf = TestSupport.caf("39", 1, 50);
		String id = TestSupport.firma(TestSupport.dte("boleta.xml", 5, caf));
		String xml = TestSupport.value("SELECT XML FROM FMAEDTE WHERE IDDTE=?", id);
		assertTrue(TestSupport.valida(xml, "T39"));

		String dd = Util.getXml(xml, "<DD>", "</DD>");
		assertEquals("5", Util.get(dd, "F"));
		// DD must be a single line, because FRMT signs its exact ISO-8859-1 bytes.
		assertFalse(dd.contains("\n"));
		Signature s = Signature.getInstance("SHA1withRSA");
		// The public key is parsed from the PEM held in the CAF's RSAPUBK element.
		s.initVerify(new JcaPEMKeyConverter().getPublicKey((SubjectPublicKeyInfo)new PEMParser(new StringReader(Util.get(caf, "RSAPUBK"))).readObject()));
		s.update(dd.getBytes("ISO-8859-1"));
		assertTrue(s.verify(Base64.getDecoder().decode(Util.get(xml, "FRMT"))));

		BufferedImage img = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(TestSupport.value("SELECT TIMBRE FROM FMAEDTE WHERE IDDTE=?", id))));
		int w = img.getWidth(), h = img.getHeight();
		// The image's ARGB pixels feed zxing, which binarizes them and decodes the barcode.
		RGBLuminanceSource src = new RGBLuminanceSource(w, h, img.getRGB(0, 0, w, h, null, 0, w));
		assertEquals(Util.getXml(xml, "<TED", "</TED>"), new PDF417Reader().decode(new BinaryBitmap(new HybridBinarizer(src))).getText());
	}

	@Test
	public void sinRangoEnFfoliosNoSeGuarda() throws Exception
	{
		TestSupport.init();
		TestSupport.caf("39", 1, 50);
		try
		{
			// Only the 1 to 50 range was registered through TestSupport.caf, so folio 60 under a
			// CAF for 51 to 100 must throw.
			TestSupport.firma(TestSupport.dte("boleta.xml", 60, Caf.issue(TestSupport.RUT, "EMPRESA DE PRUEBA", "39", 51, 100)));
			fail();
		}
		catch(Exception e)
		{
		}
		// The failure must leave no FMAEDTE row behind.
		assertEquals("0", TestSupport.value("SELECT COUNT(*) FROM FMAEDTE"));
	}
}
