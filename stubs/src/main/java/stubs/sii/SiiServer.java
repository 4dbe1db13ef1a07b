// Stand-in for the tax service (SII): seed and token (SOAP and boleta REST), envelope uploads, and the state queries and mail resend, answered from what was uploaded to it.
package stubs.sii;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.StringReader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SiiServer
{
	static final String RESP = "<SII:RESPUESTA xmlns:SII=\"http://www.sii.cl/XMLSchema\">";

	SecureRandom random = new SecureRandom();
	Set<String> semillas = new HashSet<String>();
	Set<String> tokens = new HashSet<String>();
	Map<String, Envio> envios = new HashMap<String, Envio>();
	long trackId = 1000;

	/**
	 * An uploaded envelope: company, date, whether its signature holds, and its documents
	 * {tipo, folio, emisor, receptor, fecha, total, firma}.
	 */
	static class Envio
	{
		String rut;
		String fecha;
		boolean ok;
		List<String[]> docs = new ArrayList<String[]>();
	}

	/**
	 * java stubs.sii.SiiServer <port>
	 */
	public static void main(String[] args) throws Exception
	{
		start(Integer.parseInt(args[0]));
	}

	public static HttpServer start(int port) throws Exception
	{
		SiiServer sii = new SiiServer();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ex -> {
			int code = 200;
			String resp;
			try
			{
				synchronized(sii)
				{
					resp = sii.atiende(ex.getRequestURI().getPath(), ex.getRequestHeaders(), new String(ex.getRequestBody().readAllBytes(), "ISO-8859-1"));
				}
			}
			catch(SecurityException e)
			{
				code = 401;
				resp = "{\"error\":\"TOKEN NO VALIDO\"}";
			}
			catch(NoSuchElementException e)
			{
				code = 404;
				resp = "";
			}
			catch(Exception e)
			{
				code = 500;
				resp = e.toString();
			}
			byte[] b = resp.getBytes("UTF-8");
			ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		return server;
	}

	String atiende(String path, Headers headers, String body) throws Exception
	{
		String op = path.substring(path.lastIndexOf('/') + 1);
		String cookie = headers.getFirst("Cookie");
		String token = cookie == null ? null : cookie.replaceAll(".*TOKEN=([^;]*).*", "$1");
		String ct = headers.getFirst("Content-Type");
		if(path.contains("boleta.electronica.envio/"))
			return estadoBoleta(token, op);
		if(op.equals("boleta.electronica.semilla"))
			return semilla();
		if(op.equals("boleta.electronica.token"))
			return token(body);
		if(ct != null && ct.startsWith("multipart/form-data"))
			return upload(op, token, ct, body);
		Element m = hijo(parse(body).getElementsByTagNameNS("*", "Body").item(0), null);
		Map<String, String> p = new HashMap<String, String>();
		for(Node n = m.getFirstChild(); n != null; n = n.getNextSibling())
			if(n instanceof Element)
				p.put(n.getLocalName(), n.getTextContent());
		String r;
		if(m.getLocalName().equals("getSeed"))
			r = semilla();
		else if(m.getLocalName().equals("getToken"))
			r = token(p.get("pszXml"));
		else if(!tokens.contains(p.get("Token")))
			r = m.getLocalName().equals("getEstDte") ? RESP + "<SII:RESP_HDR><ESTADO>003</ESTADO><GLOSA_ESTADO>Token no existe</GLOSA_ESTADO></SII:RESP_HDR></SII:RESPUESTA>"
				: hdr("2", "Token no existe") + "</SII:RESPUESTA>";
		else if(m.getLocalName().equals("getEstDte"))
		{
			String[] e = estado(p, null);
			r = RESP + "<SII:RESP_HDR><ESTADO>" + e[0] + "</ESTADO><GLOSA_ESTADO>" + e[1] + "</GLOSA_ESTADO><ERR_CODE>" + e[2] + "</ERR_CODE><GLOSA_ERR>" + (e[2].equals("0") ? "" : e[1])
				+ "</GLOSA_ERR></SII:RESP_HDR></SII:RESPUESTA>";
		}
		else if(m.getLocalName().equals("getEstDteAv"))
		{
			String[] e = estado(p, p.get("FirmaDte"));
			r = hdr("0", "Consulta realizada") + "<SII:RESP_BODY><ESTADO>" + e[0] + "</ESTADO><GLOSA>" + e[1] + "</GLOSA></SII:RESP_BODY></SII:RESPUESTA>";
		}
		else
		{
			Envio e = envios.get(p.get("TrackId"));
			// This stub only answers as the resend would. It sends no mail, unlike the real SII,
			// which mails the envelope's result again.
			r = (e != null && e.rut.equals(p.get("RutEmpresa") + "-" + p.get("DvEmpresa")) ? hdr("0", "Se reenvio el correo del envio " + p.get("TrackId"))
				: hdr("3", "Envio " + p.get("TrackId") + " no existe para la empresa")) + "</SII:RESPUESTA>";
		}
		return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><" + m.getLocalName() + "Response><" + m.getLocalName() + "Return>"
			+ r.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + m.getLocalName() + "Return></" + m.getLocalName() + "Response></soapenv:Body></soapenv:Envelope>";
	}

	static String hdr(String estado, String glosa)
	{
		return RESP + "<SII:RESP_HDR><SII:ESTADO>" + estado + "</SII:ESTADO><SII:GLOSA>" + glosa + "</SII:GLOSA></SII:RESP_HDR>";
	}

	String semilla()
	{
		String s = new BigInteger(40, random).toString();
		semillas.add(s);
		return RESP + "<SII:RESP_BODY><SEMILLA>" + s + "</SEMILLA></SII:RESP_BODY><SII:RESP_HDR><ESTADO>00</ESTADO></SII:RESP_HDR></SII:RESPUESTA>";
	}

	/**
	 * A token for a seed it issued, signed with a valid enveloped signature.
	 */
	String token(String xml) throws Exception
	{
		Document d = parse(xml);
		if(!semillas.remove(texto(d.getDocumentElement(), "Semilla")) || !firmado(d.getDocumentElement(), ""))
			return RESP + "<SII:RESP_HDR><ESTADO>10</ESTADO><GLOSA>Error: semilla o firma no valida</GLOSA></SII:RESP_HDR></SII:RESPUESTA>";
		// In this stub a token stays valid for the life of the server and is not tied to a
		// company. Real SII tokens expire.
		String t = new BigInteger(60, random).toString(36).toUpperCase();
		tokens.add(t);
		return RESP + "<SII:RESP_BODY><TOKEN>" + t + "</TOKEN></SII:RESP_BODY><SII:RESP_HDR><ESTADO>00</ESTADO><GLOSA>Token Creado</GLOSA></SII:RESP_HDR></SII:RESPUESTA>";
	}

	/**
	 * DTEUpload, RTCAnotEnvio.cgi (AEC: its documents are not taken as issued) or the boleta
	 * upload (JSON reply, 401 without a valid token).
	 */
	String upload(String op, String token, String ct, String body) throws Exception
	{
		Map<String, String> campos = new HashMap<String, String>();
		for(String parte : body.split(Pattern.quote("--" + ct.substring(ct.indexOf("boundary=") + 9))))
		{
			int i = parte.indexOf("\r\n\r\n");
			Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(parte);
			if(i > 0 && m.find())
				campos.put(m.group(1), parte.substring(i + 4, parte.length() - 2));
		}
		boolean boleta = op.endsWith("envio");
		if(!tokens.contains(token))
		{
			if(boleta)
				throw new SecurityException();
			return "<RECEPCIONDTE><STATUS>5</STATUS></RECEPCIONDTE>";
		}
		// This stub parses the envelope but does not validate it against the SII schemas. Any
		// well-formed file gets a track id, even one whose signature fails (ok is false); the real
		// service rejects schema errors.
		Element raiz = parse(campos.get("archivo")).getDocumentElement();
		Envio e = new Envio();
		e.rut = campos.get("rutCompany") + "-" + campos.get("dvCompany");
		e.fecha = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		e.ok = firmado(raiz, "#" + hijo(raiz, null).getAttribute("ID"));
		NodeList dtes = raiz.getElementsByTagNameNS("*", "DTE");
		for(int i = 0; !op.startsWith("RTC") && i < dtes.getLength(); i++)
		{
			Element d = (Element)dtes.item(i);
			e.docs.add(new String[] {texto(d, "TipoDTE"), texto(d, "Folio"), texto(d, "RUTEmisor"), texto(d, "RUTRecep"), texto(d, "FchEmis"), texto(d, "MntTotal"),
				texto(d, "SignatureValue").replaceAll("\\s", "")});
		}
		envios.put("" + (++trackId), e);
		String sender = campos.get("rutSender") + "-" + campos.get("dvSender");
		if(boleta)
			return new JSONObject().put("rut_emisor", e.rut).put("rut_envia", sender).put("trackid", trackId).put("fecha_recepcion", e.fecha).put("estado", "REC").toString();
		return "<RECEPCIONDTE><RUTSENDER>" + sender + "</RUTSENDER><RUTCOMPANY>" + e.rut + "</RUTCOMPANY><TIMESTAMP>" + e.fecha
			+ "</TIMESTAMP><STATUS>0</STATUS><TRACKID>" + trackId + "</TRACKID></RECEPCIONDTE>";
	}

	/**
	 * op is <rut>-<dv>-<trackid>: every document of that envio, estado 0 when its signature held.
	 */
	String estadoBoleta(String token, String op) throws Exception
	{
		if(!tokens.contains(token))
			throw new SecurityException();
		int k = op.lastIndexOf('-');
		Envio e = envios.get(op.substring(k + 1));
		if(e == null || !e.rut.equals(op.substring(0, k)))
			throw new NoSuchElementException();
		JSONArray detalle = new JSONArray();
		for(String[] d : e.docs)
			detalle.put(new JSONObject().put("tipo", Integer.parseInt(d[0])).put("folio", Integer.parseInt(d[1])).put("estado", e.ok ? "0" : "RFR")
				.put("descripcion", e.ok ? "Documento aceptado" : "Firma del envio no valida"));
		// This stub answers EPR, with the final result per document, as soon as the upload is
		// stored. The real service reports REC while it is still processing.
		return new JSONObject().put("rut_emisor", e.rut).put("trackid", Long.parseLong(op.substring(k + 1))).put("fecha_recepcion", e.fecha).put("estado", e.ok ? "EPR" : "RFR")
			.put("detalle_rep_rech", detalle).toString();
	}

	/**
	 * {estado, glosa, err_code} of the document the query names, among those of envelopes whose
	 * signature held; firma, when given, must match its signature value too.
	 */
	String[] estado(Map<String, String> p, String firma)
	{
		String emisor = p.containsKey("RutCompania") ? p.get("RutCompania") + "-" + p.get("DvCompania") : p.get("RutEmpresa") + "-" + p.get("DvEmpresa");
		String f = p.get("FechaEmisionDte");
		String[] pedido = {p.get("TipoDte"), p.get("FolioDte"), emisor, p.get("RutReceptor") + "-" + p.get("DvReceptor"), f.substring(4) + "-" + f.substring(2, 4) + "-" + f.substring(0, 2),
			p.get("MontoDte"), firma};
		for(Envio e : envios.values())
			for(String[] d : e.docs)
				if(e.ok && d[0].equals(pedido[0]) && d[1].equals(pedido[1]) && d[2].equals(pedido[2]))
				{
					for(int i = 3; i < pedido.length; i++)
						if(pedido[i] != null && !pedido[i].equals(d[i]))
							return new String[] {"DNK", "Documento Recibido por el SII pero Datos NO Coinciden con los registrados", "3"};
					return new String[] {"DOK", "Documento Recibido por el SII. Datos Coinciden con los Registrados", "0"};
				}
		return new String[] {"FAU", "Documento No Recibido por el SII", "2"};
	}

	/**
	 * True when the Signature child of padre references uri and validates with the certificate
	 * in its KeyInfo.
	 */
	static boolean firmado(Element padre, String uri)
	{
		try
		{
			NodeList all = padre.getOwnerDocument().getElementsByTagNameNS("*", "*");
			for(int i = 0; i < all.getLength(); i++)
				if(((Element)all.item(i)).hasAttribute("ID"))
					((Element)all.item(i)).setIdAttribute("ID", true);
			DOMValidateContext vc = new DOMValidateContext(new KeySelector()
			{
				public KeySelectorResult select(KeyInfo ki, KeySelector.Purpose p, AlgorithmMethod m, XMLCryptoContext c) throws KeySelectorException
				{
					// This stub takes the key of the first X509 certificate found and never checks
					// its issuer, validity or the signer's authorisation. The real SII accepts
					// only certificates from recognised authorities.
					for(Object o : ki.getContent())
						if(o instanceof X509Data)
							for(Object x : ((X509Data)o).getContent())
								if(x instanceof X509Certificate)
								{
									PublicKey k = ((X509Certificate)x).getPublicKey();
									return () -> k;
								}
					throw new KeySelectorException("Sin certificado");
				}
			}, hijo(padre, "Signature"));
			vc.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
			XMLSignature sig = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(vc);
			return ((Reference)sig.getSignedInfo().getReferences().get(0)).getURI().equals(uri) && sig.validate(vc);
		}
		catch(Exception e)
		{
			return false;
		}
	}

	/**
	 * First child element of padre, with that local name when nombre is given.
	 */
	static Element hijo(Node padre, String nombre)
	{
		for(Node n = padre.getFirstChild(); n != null; n = n.getNextSibling())
			if(n instanceof Element && (nombre == null || nombre.equals(n.getLocalName())))
				return (Element)n;
		return null;
	}

	static String texto(Element e, String tag)
	{
		NodeList l = e.getElementsByTagNameNS("*", tag);
		return l.getLength() == 0 ? null : l.item(0).getTextContent();
	}

	static Document parse(String xml) throws Exception
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}
}
