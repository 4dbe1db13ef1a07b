package cl.random.dte;

import java.util.Vector;

public class Cesion extends Sobre
{
	public Cesion(String rutEmisor, String rutEnvia, String rutReceptor, String fchResol, String nroResol, Vector docs)
	{
		super(rutEmisor, rutEnvia, rutReceptor, fchResol, nroResol, docs);
	}
}
