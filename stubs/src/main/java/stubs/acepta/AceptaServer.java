// Stand-in for the Acepta document service (Peru): parses each posted XML and answers OK| with the
// document's type and folio, or ERROR| with the parse error.
package stubs.acepta;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class AceptaServer
{
	/**
	 * java stubs.acepta.AceptaServer <port>
	 */
	public static void main(String[] args) throws Exception
	{
		start(Integer.parseInt(args[0]));
	}

	public static HttpServer start(int port) throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ex -> {
			String resp;
			try
			{
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setNamespaceAware(true);
				Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()));
				NodeList id = doc.getElementsByTagNameNS("*", "ID");
				resp = "OK|" + doc.getDocumentElement().getLocalName() + "|" + (id.getLength() > 0 ? id.item(0).getTextContent() : "") + "|";
			}
			catch(Exception e)
			{
				resp = "ERROR||" + e.getMessage() + "|";
			}
			byte[] b = resp.getBytes("UTF-8");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		return server;
	}
}
