import cl.random.dte.util.Config;
import cl.random.dte.util.Now;
import cl.random.dte.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.Vector;
import java.io.StringReader;
import java.security.PublicKey;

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
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import stubs.sii.Caf;
import stubs.sii.SiiServer;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;

/**
 * A company 01 of its own for each test: a settings folder copied from conf/, an in-memory
 * database on the stand-in driver with the schema, and a keystore made with keytool.
 */
public class TestSupport
{
	public static final String RUT = "76000000-0";
	public static File conf;
	static int db;

	public static String init() throws Exception
	{
		conf = Files.createTempDirectory("dte").toFile();
		Files.copy(Paths.get("conf/dte.properties"), new File(conf, "dte.properties").toPath());
		Config.init(conf.getPath(), "01");
		set("db.url", "jdbc:tsql:h2:mem:dte" + (++db) + System.nanoTime() + ";DB_CLOSE_DELAY=-1");
		for(String s : new String(Files.readAllBytes(Paths.get("src/main/resources/schema.sql"))).split(";"))
			if(s.trim().length() > 0)
				sql(s);
		File ks = new File(conf, "dtekeystore.jks");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "dte", "-keyalg", "RSA", "-keysize", "2048",
			"-dname", "CN=FIRMANTE PRUEBA, SERIALNUMBER=11111111-1, C=CL", "-validity", "365", "-storetype", "JKS",
			"-keystore", ks.getPath(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
		if(p.waitFor() != 0)
			throw new IllegalStateException("keytool");
		sql("INSERT INTO CONFIGP (EMPRESA,RUT,NRORESOL,FECHRESOL,FIRMAELEC,KEYSTORE) VALUES ('01',?,'0','2014-08-22','11111111-1',?)", RUT, Files.readAllBytes(ks.toPath()));
		return conf.getPath();
	}

	public static void set(String key, String value) throws Exception
	{
		Properties p = new Properties();
		File f = new File(conf, "dte.properties");
		try (FileInputStream in = new FileInputStream(f))
		{
			p.load(in);
		}
		if(value == null)
			p.remove(key);
		else
			p.setProperty(key, value);
		try (FileOutputStream out = new FileOutputStream(f))
		{
			p.store(out, null);
		}
	}

	/**
	 * Rows of a query as text; other statements give no rows.
	 */
	public static Vector<String[]> sql(String sql, Object... params) throws Exception
	{
		Vector<String[]> rows = new Vector<String[]>();
		try (Connection c = DriverManager.getConnection(Util.getParamConfig("db.url"), "sa", ""))
		{
			PreparedStatement ps = c.prepareStatement(sql);
			for(int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			if(!ps.execute())
				return rows;
			ResultSet rs = ps.getResultSet();
			while(rs.next())
			{
				String[] row = new String[rs.getMetaData().getColumnCount()];
				for(int i = 0; i < row.length; i++)
					row[i] = rs.getString(i + 1);
				rows.add(row);
			}
		}
		return rows;
	}

	public static String value(String sql, Object... params) throws Exception
	{
		Vector<String[]> rows = sql(sql, params);
		return rows.isEmpty() ? null : rows.get(0)[0];
	}

	/**
	 * The first column of every row, joined by spaces.
	 */
	public static String col(String sql) throws Exception
	{
		String s = "";
		for(String[] r : sql(sql))
			s += r[0] + " ";
		return s.trim();
	}

	/**
	 * Starts the SII stand-in on a free port and points the sii.server settings at it.
	 */
	public static HttpServer sii() throws Exception
	{
		HttpServer sii = SiiServer.start(0);
		String url = "http://127.0.0.1:" + sii.getAddress().getPort();
		set("sii.server", url);
		set("sii.server.boleta.token", url + "/boleta");
		set("sii.server.boleta.envio", url + "/boleta/envio");
		return sii;
	}

	/**
	 * GreenMail (SMTP, POP3, IMAP) on free ports, with its mailboxes and the settings pointed at
	 * it (IMAP to read).
	 */
	public static GreenMail mail() throws Exception
	{
		GreenMail g = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3_IMAP));
		g.start();
		g.setUser("sii@empresa.example", "sii@empresa.example", "sii");
		g.setUser("intercambio@empresa.example", "intercambio@empresa.example", "intercambio");
		for(String k : new String[] {"mail.host.ssl.port", "mail.intercambio.host.ssl.port"})
			set(k, "" + g.getImap().getPort());
		for(String k : new String[] {"mail.host.starttls.port", "emisor.mail.host.starttls.port"})
			set(k, "" + g.getSmtp().getPort());
		return g;
	}

	/**
	 * Issues a CAF of the company for the range and loads it into FFOLIOS.
	 */
	public static String caf(String td, int d, int h) throws Exception
	{
		String caf = Caf.issue(RUT, "EMPRESA DE PRUEBA", td, d, h);
		sql("INSERT INTO FFOLIOS (RE,TD,RNG_D,RNG_H,XML) VALUES (?,?,?,?,?)", RUT, td, d, h, caf);
		return caf;
	}

	/**
	 * An unsigned document from a certifica/ template with its folio, today's date and CAF, as
	 * CertificaBoleta prepares it.
	 */
	public static String dte(String template, int folio, String caf) throws Exception
	{
		String dte = new String(Files.readAllBytes(Paths.get("certifica", template)), "ISO-8859-1");
		String fecha = new Now().getCurrentDate().substring(0, 10);
		dte = Util.setXml(dte, "<Folio>", "</Folio>", "<Folio>" + folio + "</Folio>");
		dte = Util.setXml(dte, "<F>", "</F>", "<F>" + folio + "</F>");
		dte = Util.setXml(dte, "<FchEmis>", "</FchEmis>", "<FchEmis>" + fecha + "</FchEmis>");
		dte = Util.setXml(dte, "<FE>", "</FE>", "<FE>" + fecha + "</FE>");
		return Util.setXml(dte, "<CAF ", "</CAF>", Util.getXml(caf, "<CAF ", "</CAF>"));
	}

	/**
	 * Stores the document in FPASODT, signs it with the test program and answers its FMAEDTE id.
	 */
	public static String firma(String xml) throws Exception
	{
		sql("INSERT INTO FPASODT (XML) VALUES (?)", xml);
		String idDt = value("SELECT MAX(IDDT) FROM FPASODT");
		test.main(new String[] {conf.getPath(), "01", idDt});
		return value("SELECT IDDTE FROM FMAEDTE WHERE IDDT=?", idDt);
	}

	/**
	 * True when the Signature that references #id (first one when id is null) validates with the
	 * key in its KeyInfo.
	 */
	public static boolean valida(String xml, String id) throws Exception
	{
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Document d = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		NodeList all = d.getElementsByTagNameNS("*", "*");
		for(int i = 0; i < all.getLength(); i++)
			if(((Element)all.item(i)).hasAttribute("ID"))
				((Element)all.item(i)).setIdAttribute("ID", true);
		NodeList sigs = d.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		for(int i = 0; i < sigs.getLength(); i++)
		{
			DOMValidateContext vc = new DOMValidateContext(new KeySelector()
			{
				public KeySelectorResult select(KeyInfo ki, KeySelector.Purpose p, AlgorithmMethod m, XMLCryptoContext c) throws KeySelectorException
				{
					try
					{
						PublicKey k = ((KeyValue)ki.getContent().get(0)).getPublicKey();
						return () -> k;
					}
					catch(Exception e)
					{
						throw new KeySelectorException(e);
					}
				}
			}, sigs.item(i));
			vc.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
			XMLSignature sig = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(vc);
			if(id == null || ((Reference)sig.getSignedInfo().getReferences().get(0)).getURI().equals("#" + id))
				return sig.validate(vc);
		}
		return false;
	}
}
