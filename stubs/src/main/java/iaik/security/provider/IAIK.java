// Stand-in for the commercial IAIK security provider, which is not served here: it registers BouncyCastle.
package iaik.security.provider;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class IAIK
{
	public static void addAsProvider(boolean first)
	{
		if(Security.getProvider("BC") == null)
			Security.addProvider(new BouncyCastleProvider());
	}
}
