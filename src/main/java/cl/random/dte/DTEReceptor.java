package cl.random.dte;

import java.util.Vector;

/**
 * Received or issued DTEs as they are: they already carry their issuer's signature, so nothing is
 * signed again.
 */
public class DTEReceptor extends Sobre
{
	public DTEReceptor(String rutEmisor, String rutEnvia, String rutReceptor, String fchResol, String nroResol, Vector docs)
	{
		super(rutEmisor, rutEnvia, rutReceptor, fchResol, nroResol, docs);
	}

	public void sign()
	{
		xml = documentos();
	}
}
