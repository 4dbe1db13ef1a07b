package cl.random.dte.dispatch;

public class AceptaPeru
{
	public AceptaPeru(String ip) { throw new UnsupportedOperationException("GAPS §9"); }
	public String uploadFile(String xml, String flujo) throws Exception { throw new UnsupportedOperationException("GAPS §9"); }
}
