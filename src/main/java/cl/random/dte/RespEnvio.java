package cl.random.dte;

public class RespEnvio
{
	public void generaRespuesta(int idSobreRec) throws Exception { throw new UnsupportedOperationException("GAPS §6"); }
	public String toString() { throw new UnsupportedOperationException("GAPS §6"); }
}
