package cl.random.dte;

import java.util.Vector;

/**
 * EnvioDTE: the default shape of Sobre.
 */
public class SetDTE extends Sobre
{
	public SetDTE(String rutEmisor, String rutEnvia, String rutReceptor, String fchResol, String nroResol, Vector docs)
	{
		super(rutEmisor, rutEnvia, rutReceptor, fchResol, nroResol, docs);
	}
}
