// Stand-in for the tax service's (SII) folio authorization: issues a CAF file for a RUT, document
// type and folio range, with a new RSA key pair and DA signed with the stand-in's own key.
package stubs.sii;

import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.time.LocalDate;
import java.util.Base64;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;

public class Caf
{
	static KeyPair propia;

	/**
	 * java stubs.sii.Caf <rut> <razon social> <tipo> <desde> <hasta> <archivo>
	 */
	public static void main(String[] args) throws Exception
	{
		Files.write(Paths.get(args[5]), issue(args[0], args[1], args[2], Integer.parseInt(args[3]), Integer.parseInt(args[4])).getBytes("ISO-8859-1"));
	}

	static KeyPair rsa() throws Exception
	{
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(new RSAKeyGenParameterSpec(1024, BigInteger.valueOf(3)));
		return kpg.generateKeyPair();
	}

	static String pem(Object o) throws Exception
	{
		StringWriter sw = new StringWriter();
		try (JcaPEMWriter w = new JcaPEMWriter(sw))
		{
			w.writeObject(o);
		}
		return sw.toString();
	}

	static String b64(BigInteger n)
	{
		byte[] b = n.toByteArray();
		if(b[0] == 0)
			b = java.util.Arrays.copyOfRange(b, 1, b.length);
		return Base64.getEncoder().encodeToString(b);
	}

	public static synchronized String issue(String rut, String razon, String td, int d, int h) throws Exception
	{
		// In this stub the DA is signed with a key pair made once per JVM, not with the SII's own
		// key, so FRMA never verifies against a published SII key.
		if(propia == null)
			propia = rsa();
		KeyPair kp = rsa();
		RSAPublicKey pk = (RSAPublicKey)kp.getPublic();
		String da = "<DA><RE>" + rut + "</RE><RS>" + razon + "</RS><TD>" + td + "</TD><RNG><D>" + d + "</D><H>" + h + "</H></RNG><FA>" + LocalDate.now()
			+ "</FA><RSAPK><M>" + b64(pk.getModulus()) + "</M><E>" + b64(pk.getPublicExponent()) + "</E></RSAPK><IDK>100</IDK></DA>";
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(propia.getPrivate());
		s.update(da.getBytes("ISO-8859-1"));
		return "<?xml version=\"1.0\"?>\n<AUTORIZACION>\n<CAF version=\"1.0\">\n" + da + "\n<FRMA algoritmo=\"SHA1withRSA\">" + Base64.getEncoder().encodeToString(s.sign())
			+ "</FRMA>\n</CAF>\n<RSASK>" + pem(kp) + "</RSASK>\n<RSAPUBK>" + pem(kp.getPublic()) + "</RSAPUBK>\n</AUTORIZACION>\n";
	}
}
