package cl.random.dte;

import java.util.Vector;

/**
 * EnvioBOLETA: the EnvioDTE shape under its own root.
 */
public class SetBoleta extends Sobre
{
	public SetBoleta(String rutEmisor, String rutEnvia, String rutReceptor, String fchResol, String nroResol, Vector docs)
	{
		super(rutEmisor, rutEnvia, rutReceptor, fchResol, nroResol, docs);
		raiz = "EnvioBOLETA";
		esquema = "EnvioBOLETA_v11.xsd";
	}
}
