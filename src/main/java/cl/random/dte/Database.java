package cl.random.dte;

import cl.random.dte.util.Config;
import cl.random.dte.util.Now;
import cl.random.dte.util.Util;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.security.KeyStore;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * The company's state in SQL Server (settings db.url, db.user, db.pass). Every statement runs on
 * its own connection; errors are logged and give an empty result.
 */
public class Database
{
	static Logger logger = Logger.getLogger(Database.class.getName());

	public static Connection getConnection()
	{
		try
		{
			return DriverManager.getConnection(getODBC(), Util.getParamConfig("db.user"), Util.getParamConfig("db.pass"));
		}
		catch(Exception e)
		{
			logger.error("Exception", e);
			return null;
		}
	}

	public static void closeConnection(Connection c)
	{
		try
		{
			if(c != null)
				c.close();
		}
		catch(Exception e)
		{
			logger.error("Exception", e);
		}
	}

	public static String getODBC()
	{
		return Util.getParamConfig("db.url");
	}

	/**
	 * Runs one statement with its parameters. A query gives its rows as text, an insert ending in
	 * SELECT @@IDENTITY gives the new id as its only row, and any other statement gives no rows.
	 */
	static Vector<String[]> sql(String sql, Object... params)
	{
		Vector<String[]> rows = new Vector<String[]>();
		Connection c = getConnection();
		try
		{
			PreparedStatement ps = c.prepareStatement(sql);
			for(int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			if(!sql.trim().toUpperCase().startsWith("SELECT") && sql.indexOf("@@IDENTITY") < 0)
			{
				ps.executeUpdate();
				return rows;
			}
			ResultSet rs = ps.executeQuery();
			int n = rs.getMetaData().getColumnCount();
			while(rs.next())
			{
				String[] row = new String[n];
				for(int i = 0; i < n; i++)
					row[i] = rs.getString(i + 1);
				rows.add(row);
			}
		}
		catch(Exception e)
		{
			logger.error("Exception: " + sql, e);
		}
		finally
		{
			closeConnection(c);
		}
		return rows;
	}

	/**
	 * First column of the first row, or null.
	 */
	static String value(String sql, Object... params)
	{
		Vector<String[]> rows = sql(sql, params);
		return rows.isEmpty() ? null : rows.get(0)[0];
	}

	static int id(String sql, Object... params)
	{
		String id = value(sql, params);
		return id == null ? -1 : (int)Double.parseDouble(id);
	}

	public static String[] getDT(String id)
	{
		Vector<String[]> rows = sql("SELECT IDDT,XML,VENTA1,VENTA2,VENTA3,VENTA4 FROM FPASODT WHERE IDDT=?", id);
		return rows.isEmpty() ? new String[6] : rows.get(0);
	}

	public static void saveDTE(String id, String xml, String timbre, String venta1, String venta2, String venta3, String venta4)
	{
		sql("INSERT INTO FMAEDTE (IDDT,TIPODTE,FOLIO,XML,TIMBRE,VENTA1,VENTA2,VENTA3,VENTA4) VALUES (?,?,?,?,?,?,?,?,?)",
			id, Util.get(xml, "TipoDTE"), Util.get(xml, "Folio"), xml, timbre, venta1, venta2, venta3, venta4);
	}

	public static void saveRespPe(String id, String resp)
	{
		sql("UPDATE FPASODT SET RESPPE=? WHERE IDDT=?", resp, id);
	}

	/**
	 * The RSASK private key (PEM) of the CAF whose range holds d, or null.
	 */
	public static String getCAFSK(String re, String td, String d)
	{
		return Util.get(value("SELECT top 1 XML FROM FFOLIOS WHERE RE=? AND TD=? AND RNG_D<=? AND RNG_H>=?", re, td, d, d), "RSASK");
	}

	public static Hashtable getConfigP()
	{
		return row("SELECT top 1 RUT,NRORESOL,FECHRESOL,FIRMAELEC FROM CONFIGP WHERE EMPRESA=?", new String[] {"RUT", "NRORESOL", "FECHRESOL", "FIRMAELEC"}, Config.empresa);
	}

	/**
	 * The first row under the given keys; null values are left out.
	 */
	static Hashtable row(String sql, String[] keys, Object... params)
	{
		Hashtable<String, Object> h = new Hashtable<String, Object>();
		Vector<String[]> rows = sql(sql, params);
		for(int i = 0; !rows.isEmpty() && i < keys.length; i++)
			if(rows.get(0)[i] != null)
				h.put(keys[i], rows.get(0)[i]);
		return h;
	}

	public static Vector getEmpresas()
	{
		Vector<String> empresas = new Vector<String>();
		for(String[] row : sql("SELECT EMPRESA FROM CONFIGP ORDER BY EMPRESA"))
			empresas.add(row[0]);
		return empresas;
	}

	/**
	 * The company keystore stored in CONFIGP.KEYSTORE, opened with setting keystore.pass; null when
	 * there is none.
	 */
	public static KeyStore getKeystore()
	{
		Connection c = getConnection();
		try
		{
			PreparedStatement ps = c.prepareStatement("SELECT KEYSTORE FROM CONFIGP WHERE EMPRESA=?");
			ps.setString(1, Config.empresa);
			ResultSet rs = ps.executeQuery();
			if(!rs.next() || rs.getBytes(1) == null)
				return null;
			KeyStore ks = KeyStore.getInstance("JKS");
			ks.load(new ByteArrayInputStream(rs.getBytes(1)), Util.getParamConfig("keystore.pass").toCharArray());
			return ks;
		}
		catch(Exception e)
		{
			logger.error("Exception", e);
			return null;
		}
		finally
		{
			closeConnection(c);
		}
	}

	/**
	 * IDPET, IDTIPO, REINTENTO of the oldest pending petition of Config.empresa, else of its
	 * oldest due retry. Each one is marked taken as it is handed out.
	 */
	public static String[] getNextPeticion()
	{
		Vector<String[]> rows = sql("SELECT top 1 IDPET,KOPET FROM FMAEPETE WHERE EMPRESA=? AND ESTADO IS NULL ORDER BY IDPET", Config.empresa);
		if(!rows.isEmpty())
		{
			tomada(rows.get(0)[0]);
			return new String[] {rows.get(0)[0], rows.get(0)[1], null};
		}
		rows = sql("SELECT top 1 P.IDPET,P.KOPET,R.IDREINTENTO FROM FREINTENTO R JOIN FMAEPETE P ON P.IDPET=R.IDPET WHERE P.EMPRESA=? AND R.ESTADO='-1' ORDER BY R.IDREINTENTO", Config.empresa);
		if(rows.isEmpty())
			return new String[3];
		sql("UPDATE FREINTENTO SET ESTADO='P' WHERE IDREINTENTO=?", rows.get(0)[2]);
		return rows.get(0);
	}

	/**
	 * Marks a pending petition taken, as the service hands it out or as it is run by hand, so that
	 * the service does not run it again.
	 */
	static void tomada(String idPet)
	{
		sql("UPDATE FMAEPETE SET ESTADO='P' WHERE IDPET=? AND ESTADO IS NULL", idPet);
	}

	public static int saveSetDTE(String idPet, String xml)
	{
		tomada(idPet);
		return id("INSERT INTO FMAESOBE (IDPET,XML,FECHA) VALUES (?,?,?) SELECT @@IDENTITY", idPet, xml, Now.getNumber());
	}

	/**
	 * The envelope linked to the petition (FMAEPETD.IDSOBRE), or -1.
	 */
	public static int getIdSobeFromPet(String idPet)
	{
		return id("SELECT MAX(IDSOBRE) FROM FMAEPETD WHERE IDPET=?", idPet);
	}

	/**
	 * The petition header with XML = the documents that docsSql selects for it.
	 */
	static Hashtable peticion(String idPet, String docsSql)
	{
		Hashtable pet = row("SELECT IDPET,RUTEMI,RUTENVI,RUTRECEP,FRESOL,NRESOL,IDENVIO FROM FMAEPETE WHERE IDPET=?",
			new String[] {"IDPET", "RUTEMI", "RUTENVI", "RUTRECEP", "FRESOL", "NRESOL", "IDENVIO"}, idPet);
		Vector<String> docs = new Vector<String>();
		if(docsSql != null)
			for(String[] row : sql(docsSql, idPet))
				docs.add(row[0]);
		pet.put("XML", docs);
		return pet;
	}

	public static Hashtable getPeticion(String idPet)
	{
		return peticion(idPet, "SELECT E.XML FROM FMAEPETD D JOIN FMAEDTE E ON E.IDDTE=D.IDDTE WHERE D.IDPET=? ORDER BY E.IDDTE");
	}

	public static Hashtable getPeticionSobre(String idPet)
	{
		return peticion(idPet, "SELECT L.XML FROM FMAEPETD D JOIN FMAELIBRO L ON L.IDLIBRO=D.IDLIBRO WHERE D.IDPET=? ORDER BY L.IDLIBRO");
	}

	public static Hashtable getPeticionReceptor(String idPet)
	{
		return peticion(idPet, "SELECT R.XML FROM FMAEPETD D JOIN FMAEDTEREC R ON R.IDDTEREC=D.IDDTE WHERE D.IDPET=?");
	}

	public static Hashtable getPeticionCorreo(String idPet)
	{
		return peticion(idPet, "SELECT C.XML FROM FMAEPETE P JOIN FMAECORREO C ON C.IDCORREO=P.IDCORREO WHERE P.IDPET=?");
	}

	public static Hashtable getPeticionReenvio(String idPet)
	{
		return peticion(idPet, null);
	}

	public static Hashtable getPeticionEmisor(String idPet)
	{
		return getPeticion(idPet);
	}

	/**
	 * Logs the outcome. On FMAESOBE it is also stored on the envelope: an upload reply gives its
	 * STATUS and TRACKID, otherwise estado and glosa.
	 */
	public static void saveResp(String tabla, String id, String estado, String glosa, String resp, String tipo)
	{
		sql("INSERT INTO FRESPUESTA (TABLA,ID,ESTADO,GLOSA,XML,TIPO,FECHA) VALUES (?,?,?,?,?,?,?)", tabla, id, estado, glosa, resp, tipo, Now.getNumber());
		if(!tabla.equals("FMAESOBE"))
			return;
		if(resp != null)
			sql("UPDATE FMAESOBE SET ESTADO=?,TRACKID=? WHERE IDSOBRE=?", Util.get(resp, "STATUS"), Util.get(resp, "TRACKID"), id);
		else
			sql("UPDATE FMAESOBE SET ESTADO=?,GLOSA=? WHERE IDSOBRE=?", estado, glosa, id);
	}

	public static void saveRespReintento(String tabla, String id, String estado, String glosa, String resp, String tipo)
	{
		sql("INSERT INTO FRESPUESTA (TABLA,ID,ESTADO,GLOSA,XML,TIPO,FECHA) VALUES (?,?,?,?,?,?,?)", tabla, id, estado, glosa, resp, "REINTENTO_" + tipo, Now.getNumber());
	}

	/**
	 * "-1" opens the retry (idReintento null) or counts it up, and answers true when the count
	 * reaches setting retry.intentos; it is then no longer due. "0" closes it.
	 */
	public static boolean saveReintento(String idReintento, String idPet, String estado)
	{
		if(estado.equals("0"))
		{
			sql("UPDATE FREINTENTO SET ESTADO='0' WHERE IDREINTENTO=?", idReintento);
			return false;
		}
		if(idReintento == null)
			idReintento = "" + id("INSERT INTO FREINTENTO (IDPET,INTENTOS,ESTADO) VALUES (?,0,'-1') SELECT @@IDENTITY", idPet);
		String intentos = Util.getParamConfig("retry.intentos");
		int maximo = intentos == null ? 3 : Integer.parseInt(intentos.trim());
		sql("UPDATE FREINTENTO SET INTENTOS=INTENTOS+1,ESTADO='-1' WHERE IDREINTENTO=?", idReintento);
		if(id("SELECT INTENTOS FROM FREINTENTO WHERE IDREINTENTO=?", idReintento) < maximo)
			return false;
		sql("UPDATE FREINTENTO SET ESTADO='9' WHERE IDREINTENTO=?", idReintento);
		return true;
	}

	static final String NOENVIADOS = " FROM FMAESOBE WHERE TRACKID IS NULL AND (ESTADO IS NULL OR ESTADO<>'R') AND FECHA BETWEEN ? AND ? AND IDPET IN (SELECT IDPET FROM FMAEPETE WHERE EMPRESA=?)";

	public static int getPATCHTLS12_noenviados(String ini, String fin)
	{
		return id("SELECT COUNT(*)" + NOENVIADOS, ini + "000000", fin + "235959", Config.empresa);
	}

	/**
	 * Makes the petitions of those envelopes pending again.
	 */
	public static void updatePATCHTLS12_noenviados(String ini, String fin)
	{
		sql("UPDATE FMAEPETE SET ESTADO=NULL WHERE IDPET IN (SELECT IDPET" + NOENVIADOS + ")", ini + "000000", fin + "235959", Config.empresa);
		sql("UPDATE FMAESOBE SET ESTADO='R'" + NOENVIADOS.substring(NOENVIADOS.indexOf(" WHERE")), ini + "000000", fin + "235959", Config.empresa);
	}

	/**
	 * Track id of a boleta envelope of the company uploaded on or after fecha whose SII state is
	 * not stored yet.
	 */
	public static String getIdEnvioBoletaPendiente(String empresa, String fecha)
	{
		return value("SELECT top 1 S.TRACKID FROM FMAESOBE S JOIN FMAEPETE P ON P.IDPET=S.IDPET WHERE P.EMPRESA=? AND S.FECHA>=? AND S.TRACKID IS NOT NULL AND S.ESTADOSII IS NULL AND S.XML LIKE '%<EnvioBOLETA%' ORDER BY S.IDSOBRE", empresa, fecha);
	}

	/**
	 * Stores the SII state on the envelope with that track id and each {folio, tipo, estado,
	 * glosa} of dtes on its FMAEDTE row of the issuer: the envelope's RutEmisor, or the company's
	 * RUT for the libro check (track id "0").
	 */
	public static void saveRespSii(String idEnvio, String estadoGeneral, Vector dtes, String tipo, String xml, String origen)
	{
		String sobre = idEnvio.equals("0") ? null : value("SELECT top 1 XML FROM FMAESOBE WHERE TRACKID=?", idEnvio);
		String rut = sobre == null ? (String)getConfigP().get("RUT") : Util.xml_get(sobre, "RutEmisor");
		sql("INSERT INTO FRESPUESTA (TABLA,ID,ESTADO,XML,TIPO,FECHA) VALUES (?,?,?,?,?,?)", "FMAESOBE", idEnvio, estadoGeneral, xml, origen, Now.getNumber());
		sql("UPDATE FMAESOBE SET ESTADOSII=? WHERE TRACKID=?", estadoGeneral, idEnvio);
		for(Object o : dtes)
		{
			String[] dte = (String[])o;
			sql("UPDATE FMAEDTE SET ESTADO=?,GLOSA=? WHERE FOLIO=? AND TIPODTE=? AND XML LIKE ?", dte[2], dte[3], dte[0], dte[1], "%<RUTEmisor>" + rut + "</RUTEmisor>%");
		}
	}

	public static int getIdSobreRec(String idPet)
	{
		return id("SELECT R.IDSOBREREC FROM FMAEPETD D JOIN FMAEDTEREC R ON R.IDDTEREC=D.IDDTE WHERE D.IDPET=?", idPet);
	}

	public static void updateDTERec(String idPet, String codigo, String glosa)
	{
		tomada(idPet);
		sql("UPDATE FMAEDTEREC SET ESTADO=?,GLOSA=? WHERE IDDTEREC IN (SELECT IDDTE FROM FMAEPETD WHERE IDPET=?)", codigo, glosa, idPet);
	}

	/**
	 * True when every DTE of the received envelope has a result.
	 */
	public static boolean allDTERec(int idSobreRec)
	{
		return id("SELECT COUNT(*) FROM FMAEDTEREC WHERE IDSOBREREC=? AND ESTADO IS NULL", idSobreRec) == 0;
	}

	/**
	 * {XML, ESTADO, GLOSA} of each DTE of the received envelope.
	 */
	public static Vector<String[]> getDTERec(int idSobreRec)
	{
		return sql("SELECT XML,ESTADO,GLOSA FROM FMAEDTEREC WHERE IDSOBREREC=? ORDER BY IDDTEREC", idSobreRec);
	}

	public static int saveSobreRec(String xml)
	{
		return id("INSERT INTO FMAESOBEREC (XML,FECHA) VALUES (?,?) SELECT @@IDENTITY", xml, Now.getNumber());
	}

	public static int saveDTERec(int idSobreRec, String xml)
	{
		return id("INSERT INTO FMAEDTEREC (IDSOBREREC,TIPODTE,FOLIO,RUTEMISOR,XML) VALUES (?,?,?,?,?) SELECT @@IDENTITY",
			idSobreRec, Util.get(xml, "TipoDTE"), Util.get(xml, "Folio"), Util.get(xml, "RUTEmisor"), xml);
	}

	public static int saveRespFull(int idSobreRec, String glosa, String xml)
	{
		return id("INSERT INTO FMAECORREO (IDSOBREREC,XML,GLOSA) VALUES (?,?,?) SELECT @@IDENTITY", idSobreRec, xml, glosa);
	}

	/**
	 * Queues a pending petition of the given type for the company, linked to its document,
	 * libro, envelope and mail.
	 */
	public static int savePeticion(int tipo, int idDte, String empresa, int idLibro, int idSobre, int idCorreo, String rut)
	{
		int idPet = id("INSERT INTO FMAEPETE (KOPET,RUTEMI,EMPRESA,IDCORREO,FECHA) VALUES (?,?,?,?,?) SELECT @@IDENTITY", "" + tipo, rut, empresa, idCorreo, Now.getNumber());
		sql("INSERT INTO FMAEPETD (IDPET,IDDTE,IDLIBRO,IDSOBRE) VALUES (?,?,?,?)", idPet, idDte, idLibro, idSobre);
		return idPet;
	}

	public static int getIdCorreo(String idPet)
	{
		return id("SELECT IDCORREO FROM FMAEPETE WHERE IDPET=?", idPet);
	}

	public static String getResp(String idCorreo)
	{
		return value("SELECT XML FROM FMAECORREO WHERE IDCORREO=?", idCorreo);
	}

	public static void saveRespCorreo(String idCorreo, String xmlFirmado, String estado, String glosa)
	{
		sql("UPDATE FMAECORREO SET XMLFIRMADO=?,ESTADO=?,GLOSA=? WHERE IDCORREO=?", xmlFirmado, estado, glosa, idCorreo);
	}

	public static void saveRespReenvioCorreo(int idPet, int estado, String glosa)
	{
		sql("UPDATE FMAEPETE SET ESTADO=?,GLOSA=? WHERE IDPET=?", "" + estado, glosa, idPet);
	}

	public static String getEmailEmpresa(String rut)
	{
		return value("SELECT EMAIL FROM CONTRIBUYENTES WHERE RUT=?", rut);
	}

	public static String getNombreEmpresa(String rut)
	{
		return value("SELECT NOMBRE FROM CONTRIBUYENTES WHERE RUT=?", rut);
	}

	/**
	 * Runs while this process holds the company's lock, so an instance that still holds the
	 * mailbox no longer runs: the mailbox is freed.
	 */
	public static void checkTableMail(String empresa, String tipo)
	{
		if(value("SELECT TIPO FROM FMAILLOCK WHERE EMPRESA=? AND TIPO=?", empresa, tipo) == null)
			sql("INSERT INTO FMAILLOCK (EMPRESA,TIPO) VALUES (?,?)", empresa, tipo);
		sql("UPDATE FMAILLOCK SET INSTANCIA=NULL WHERE EMPRESA=? AND TIPO=?", empresa, tipo);
	}

	/**
	 * Takes the mailbox for this instance; false while another instance holds it.
	 */
	public static boolean readMail(String empresa, String instancia, String tipo)
	{
		sql("UPDATE FMAILLOCK SET INSTANCIA=? WHERE EMPRESA=? AND TIPO=? AND INSTANCIA IS NULL", instancia, empresa, tipo);
		return instancia.equals(value("SELECT INSTANCIA FROM FMAILLOCK WHERE EMPRESA=? AND TIPO=?", empresa, tipo));
	}

	public static void freeMail(String empresa, String instancia, String tipo)
	{
		sql("UPDATE FMAILLOCK SET INSTANCIA=NULL WHERE EMPRESA=? AND TIPO=? AND INSTANCIA=?", empresa, tipo, instancia);
	}
}
