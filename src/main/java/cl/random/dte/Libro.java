package cl.random.dte;

import java.util.Vector;

public class Libro extends Sobre
{
	public Libro(String rutEmisor, String rutEnvia, String rutReceptor, String fchResol, String nroResol, Vector docs)
	{
		super(rutEmisor, rutEnvia, rutReceptor, fchResol, nroResol, docs);
	}
}
