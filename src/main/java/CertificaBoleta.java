/*
 * Drives a certification run from a properties file: for each numbered entry it reads an XML
 * template from the certifica folder, rewrites its folio, issue date, CAF block and any reference
 * folio and date, then stores it in FPASODT. It hands the new row id to test.main and afterwards
 * looks up the matching FMAEDTE id. Each entry also records a MEVENTO row, and NCV and FDV entries
 * add a second one pointing at the MAEEDO row of the entry they reference. After the loop the
 * collected ids are grouped under one FMAEPETE row with FMAEPETD children, and Monitor.main is
 * called with that id. The database and property helpers each open and close their own connection
 * or file, log failures and return -1 or null instead of throwing.
 */
import cl.random.dte.Database;
import cl.random.dte.util.Config;
import cl.random.dte.util.Now;
import cl.random.dte.util.Util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import org.apache.log4j.Logger;

class CertificaBoleta {

	/**
	 * The logger is registered under the test class name, so messages from this class appear in
	 * that category.
	 */
	static Logger logger = Logger.getLogger(test.class.getName());

	/**
	 * args[0] is the config path and args[1] the company; both are passed unchanged to
	 * Config.init, test.main and Monitor.main, and fewer than two arguments ends the run with an
	 * ArrayIndexOutOfBoundsException.
	 */
	public static void main(String[] args) throws Exception {
		String config = args[0];
		String empresa = args[1];
		Config.init(config, empresa);
		
		// dte.total must exist and be numeric: a missing key yields null, parseInt throws and
		// nothing is inserted. Entries are numbered from 1, so slot i-1 of iddtes holds the id for
		// entry i.
		int total = Integer.parseInt(getParamConfig("dte.total"));
		int[] iddtes = new int[total];
		String emisor = "";
		// Fixed value written as RUTRECEP of the FMAEPETE row built after the loop.
		String cualid_proveedor = "60803000-K";
		System.out.println("total=" + total);
		// Runs i from 1 to total inclusive, matching the dte.<i>.* keys.
		for (int i = 1; i < (total +1); i++) {
			String xfile = getParamConfig("dte." + i + ".file");
			String folio = getParamConfig("dte." + i + ".folio");
			// ref is the number of another entry; for example dte.3.ref=1 makes entry 3 take entry
			// 1's folio as its FolioRef. Without a ref, folio_ref stays null and the reference
			// rewrite below is skipped.
			String ref = getParamConfig("dte." + i + ".ref");
			String folio_ref = null;
			if (ref != null) { 
				folio_ref = getParamConfig("dte." + ref + ".folio");
			}

			System.out.println("------->folio=" + folio);
			System.out.println("------->ref=" + ref);
			System.out.println("------->folio_ref=" + folio_ref);

			System.out.println("111" + xfile);
			// The template path is relative to the working directory; readFile returns whatever
			// text it managed to read, so a missing file yields an empty string rather than an
			// exception.
			String dte = readFile("certifica/" + xfile);
			// The same folio goes into both the Folio and the F element, keeping the two copies
			// consistent.
			dte = Util.setXml(dte, "<Folio>", "</Folio>","<Folio>" + folio + "</Folio>");
			dte = Util.setXml(dte, "<F>", "</F>","<F>" + folio + "</F>");
			// The first ten characters of the current date string become the issue date, reused
			// for FE and, for referencing entries, FchRef.
			String fecha = (new Now()).getCurrentDate().substring(0,10);
			dte = Util.setXml(dte, "<FchEmis>", "</FchEmis>","<FchEmis>" + fecha + "</FchEmis>");
			dte = Util.setXml(dte, "<FE>", "</FE>","<FE>" + fecha + "</FE>");
			if (dte.indexOf("<FchRef>") > 0) {
			}
			// tipo and emisor are read from the template after the rewrites. emisor is declared
			// outside the loop, so the issuer of the last entry is the one later passed to
			// insertFMAEPETE.
			String tipo = Util.get(dte, "TipoDTE");
			emisor = Util.get(dte, "RUTEmisor");
			// getCAF picks the stored authorization XML whose folio range covers this folio; only
			// its CAF element is cut out and put in place of the template's CAF element.
			String caf = Util.getXml(getCAF(emisor,tipo,folio), "<CAF ", "</CAF>");
			dte = Util.setXml(dte, "<CAF ", "</CAF>", caf);

			// The reference folio and date are rewritten only for entries that name a ref.
			if (folio_ref != null) {
				System.out.println("111");
				dte = Util.setXml(dte, "<FolioRef>", "</FolioRef>", "<FolioRef>" + folio_ref + "</FolioRef>",1);
				System.out.println("222");
				dte = Util.setXml(dte, "<FchRef>", "</FchRef>", "<FchRef>" + fecha + "</FchRef>",1);
				System.out.println("333");
			}
			System.out.println("dte=" + dte);

			System.out.println("tipo=" + tipo);
			System.out.println("emisor=" + emisor);
			System.out.println("caf=" + caf);
			
			System.out.println("------->dte=" + dte);
			// insertPASODT returns -1 when the insert fails, and that value is still passed on to
			// test.main and getIDDTE.
			int pasodt = insertPASODT(dte);
			System.out.println("pasodt=" + pasodt);
			// getIDDTE must run only after test.main returns, because it reads the FMAEDTE row
			// keyed by this FPASODT id; if no such row exists it yields -1, which is stored in
			// iddtes as is.
			test.main(new String[] {config,empresa,"" + pasodt});
			int iddte = getIDDTE(pasodt);
			System.out.println("iddte=" + iddte);
			iddtes[i-1] = iddte;
	
			// Each entry needs a dte.<i>.tido key: if it is missing, tido is null and the equals
			// calls below throw, ending the run.
			String tido = getParamConfig("dte." + i + ".tido");

			String folio1 = "00000000000000" + folio;
			folio1 = folio1.substring(folio1.length() - 10);
			// The sucursal value is later matched against ENDO when looking up the referenced
			// document.
			String cualid_sucursal = getParamConfig("dte.endo");
			String cualid_unegocio = getParamConfig("dte.suendo");
			String cualid_ccosto = getParamConfig("dte.sudo");
			
			// The first eight characters of Now.getNumber serve as the event date for every
			// MEVENTO row of this entry.
			String cualid_feemdo = Now.getNumber().substring(0,8);
			String cualid_feerdo = Now.getNumber().substring(0,6) + "00";
			int cantidad = 0;

			int iva = 0;
			int neto = 0;
			float total2 = 0;
			int tasaimp = 0;
			int impuestos = 0;
			
			System.out.println("1111");
			System.out.println(Util.xml_getTotal(dte, "Detalle"));
			// Quantities are summed only when at least one QtyItem element exists, and each
			// Detalle index reads the QtyItem at the same index.
			for (int d = 0; d < Util.xml_getTotal(dte, "Detalle"); d++) {
				System.out.println(d);
				if (Util.xml_getTotal(dte, "QtyItem") > 0) {
					cantidad += Integer.parseInt(Util.xml_get(dte, "QtyItem", d));
				}
			}
			
			System.out.println("2222");
			// Each optional amount is parsed only when xml_getTotal finds at least one such
			// element, so an absent tag leaves the value at zero; MntTotal is parsed
			// unconditionally.
			if (Util.xml_getTotal(dte, "IVA") > 0) {
				iva = Integer.parseInt(Util.get(dte, "IVA"));
			} 
			System.out.println("3333");
			if (Util.xml_getTotal(dte, "MntNeto") > 0) {
				neto = Integer.parseInt(Util.get(dte, "MntNeto"));
			} 
			System.out.println("4444");
			total2 = Float.parseFloat(Util.get(dte, "MntTotal"));

			System.out.println("55555");
			if (Util.xml_getTotal(dte, "TasaImp") > 0) {
				tasaimp = Integer.parseInt(Util.get(dte, "TasaImp"));
			} 
			System.out.println("66666");
			if (Util.xml_getTotal(dte, "MontoImp") > 0) {
				impuestos = Integer.parseInt(Util.get(dte, "MontoImp"));
			} 
			String cualid_nuctap = "";
			if (tido.equals("FCT")) {
				cualid_nuctap = "100";
			}
			int idmaeedo = 0;

			int rve_idrve = 0;

			String rve_kofu = getParamConfig("dte.kofu");

			for (int d = 0; d < Util.xml_getTotal(dte, "Detalle"); d++) {
				// Pads the 1-based line number to five digits: d=0 gives "00001", d=11 gives
				// "00012".
				String cuddo_nulido = "0000" + (d+1);
				cuddo_nulido = cuddo_nulido.substring(cuddo_nulido.length() - 5);

				String cuddo_kopr = getParamConfig("dte." + "bo");
				cuddo_kopr = Util.xml_get(dte, "VlrCodigo", d);
				
				int cuddo_caprco = 0;
				if (Util.xml_getTotal(dte, "QtyItem") > 0) {
					cuddo_caprco = Integer.parseInt(Util.xml_get(dte, "QtyItem", d));
				}
				
				String cualid_lilg = "-";
				if (Util.xml_getTotal(dte, "UnmdItem") > 0) {
					cualid_lilg = Util.xml_get(dte, "UnmdItem", d);
				}
				String cuddo_tipr = "-";
				if (Util.xml_getTotal(dte, "UnmdItem") > 0) {
					cuddo_tipr = Util.xml_get(dte, "UnmdItem", d);
				}
				if (cualid_lilg.length() > 2) {
					cualid_lilg.substring(2);
					cualid_lilg.substring(0,2);
				}
				
				float cuddo_vabrli = 0;
				if (Util.xml_getTotal(dte, "PrcItem") > 0) {
					cuddo_vabrli = Float.parseFloat(Util.xml_get(dte, "PrcItem", d));
				}
				// The gross value is price times 1.19 and the tax part price times 0.19; a PrcItem
				// of 1000 gives 1190 and 190.
				float cuddo_vabrn = (float) (1 * cuddo_vabrli * 1.19);
				float cuddo_vabrli1 = 1 * cuddo_vabrli ;
				float cuddo_vabrn1 = (float) (1 * cuddo_vabrli1 * 1.19);
				float cuddo_vadtn = (float) (1 * cuddo_vabrli * 0.19);
				String cuddo_koprct = Util.xml_get(dte, "NmbItem", d);
				
			}

			String codEvento = "";
			String decEvento = "";
			// Every entry gets one MEVENTO row with no linked table (empty ARCHIRSE, IDRSE 0).
			// When the XML mentions RazonRef past its first character, the row carries "DTE CASO"
			// and the RazonRef text; otherwise code and description are empty.
			if (dte.indexOf("RazonRef") > 0) {
				codEvento = "DTE CASO";
				decEvento = Util.xml_get(dte, "RazonRef");
			}
			insertMEVENTO( rve_idrve, rve_kofu, cualid_feemdo, codEvento, decEvento, "", 0);

			// NCV entries add a second event linked to the MAEEDO row of the referenced entry, so
			// they need a ref whose entry defines tido and folio.
			if (tido.equals("NCV")) {
				codEvento = "DTEDEVMER";
				decEvento = "Devolucion de Mercaderias";
				String xtipo = "MAEEDO";
				String tipo_ref = getParamConfig("dte." + ref + ".tido");
				// Left-pads the reference folio to ten characters: "57" becomes
				// "00000000000000057", of which the last ten are "0000000057", the form compared
				// with NUDO.
				String folio_ref1 = "00000000000000" + folio_ref;
				folio_ref1 = folio_ref1.substring(folio_ref1.length() - 10);
				// buscaReferencia returns -1 when no MAEEDO row matches, and that -1 is written as
				// IDRSE.
				int idrse = buscaReferencia(tipo_ref, folio_ref1, cualid_sucursal);
				System.out.println("------------->" + folio_ref1);
				System.out.println("------------->" + idrse);
				insertMEVENTO( rve_idrve, rve_kofu, cualid_feemdo, codEvento, decEvento, xtipo, idrse);
			}
			// FDV entries follow the same lookup as NCV but record a different event code and
			// description.
			if (tido.equals("FDV")) {
				codEvento = "DTEANUNCV";
				decEvento = "Anular Nota de Credito";
				String xtipo = "MAEEDO";
				String tipo_ref = getParamConfig("dte." + ref + ".tido");
				String folio_ref1 = "00000000000000" + folio_ref;
				folio_ref1 = folio_ref1.substring(folio_ref1.length() - 10);
				int idrse = buscaReferencia(tipo_ref, folio_ref1, cualid_sucursal);
				insertMEVENTO( rve_idrve, rve_kofu, cualid_feemdo, codEvento, decEvento, xtipo, idrse);
			}
		}
		// Runs once after all entries: the header gets the last entry's issuer, and iddtes may
		// hold -1 for entries whose lookup failed.
		int idpete = insertFMAEPETE(emisor, cualid_proveedor, iddtes, empresa);
		System.out.println("idpete=" + idpete);
		Monitor.main(new String[] {config,empresa,"" + idpete, "13"});

	}
	
	/**
	 * Reads line by line and appends "\n" after each line, so line endings come out as LF and a
	 * final newline is always present. On an IOException the stack trace is printed and the text
	 * read so far is returned, which is "" if the file could not be opened.
	 */
	public static String readFile(String file) {
		BufferedReader br = null;
 
		String sCurrentLine;
		String contents = "";

		try {
 			br = new BufferedReader(new FileReader(file));
 			while ((sCurrentLine = br.readLine()) != null) {
				contents += sCurrentLine + "\n";
 			}
 		} catch (IOException e) {
 			e.printStackTrace();
 		} finally {
 			try {
				if (br != null)br.close();
 			} catch (IOException ex) {
 				ex.printStackTrace();
 			}
 		}
		return contents;
	}

	/**
	 * Returns the XML of the FFOLIOS row for this issuer and document type whose RNG_D..RNG_H
	 * range contains the folio; with folio 57, a row with range 1..100 matches. A non-numeric
	 * folio or a database error is logged and gives null, as does finding no row.
	 */
	public static String getCAF(String emisor, String tipo, String folio) {
		String caf = null;
		Connection con = null;
		try {
			con = Database.getConnection();
			PreparedStatement ps = con.prepareStatement("SELECT top 1 XML FROM FFOLIOS WHERE RE=? AND TD=? AND RNG_D<=? AND RNG_H>=?");
			ps.setString(1, emisor);
			ps.setString(2, tipo);
			ps.setInt(3, Integer.parseInt(folio));
			ps.setInt(4, Integer.parseInt(folio));
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				caf = rs.getString(1);
			}
		} catch (Exception e) {
			logger.error("Exception", e);
		} finally {
			Database.closeConnection(con);
		}
		return caf;
	}
	
	public static int insertPASODT(String xml) {
		Connection con = null;
		int id = -1;
		try {
			con = Database.getConnection();
			PreparedStatement ps = con.prepareStatement("INSERT INTO FPASODT (XML) VALUES (?) SELECT @@IDENTITY");

			ps.setString(1, xml);

			ResultSet rs = ps.executeQuery();

			if (rs.next()) {
				id = rs.getInt(1);
			}
		} catch (Exception e) {
			logger.error("Exception", e);
		} finally {
			Database.closeConnection(con);
		}
		return id;
	}

	/**
	 * Returns the IDDTE of one FMAEDTE row whose IDDT equals the given id, or -1 when there is
	 * none or the query fails.
	 */
	public static int getIDDTE(int iddt) {
		int iddte = -1;
		Connection con = null;
		try {
			con = Database.getConnection();
			PreparedStatement ps = con.prepareStatement("SELECT top 1 IDDTE FROM FMAEDTE WHERE IDDT=?");
			ps.setInt(1, iddt);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				iddte = rs.getInt(1);
			}
		} catch (Exception e) {
			logger.error("Exception", e);
		} finally {
			Database.closeConnection(con);
		}
		return iddte;
	}
	
	/**
	 * Reads the company's resolution number, resolution date and FIRMAELEC from CONFIGP; if no row
	 * is found these stay empty strings and are inserted that way. The date keeps its first ten
	 * characters with dashes removed, so a yyyy-MM-dd prefix becomes yyyyMMdd, and a null date
	 * throws, is logged and returns -1 before any insert.
	 */
	public static int insertFMAEPETE(String cualid_emisor, String cualid_proveedor, int[] iddtes, String empresa) {

		Connection con = null;
		int idpete = -1;
		try {
			con = Database.getConnection();

			String nroresol = "";
			String fecharesol = "";
			String firmaelec = "";
			PreparedStatement ps = con.prepareStatement("SELECT top 1 NRORESOL,FECHRESOL,FIRMAELEC FROM CONFIGP WHERE EMPRESA=?");
			ps.setString(1,empresa);
			ResultSet rs = ps.executeQuery();	
			while (rs.next()) {
				nroresol = rs.getString(1);
				fecharesol = rs.getString(2).substring(0,10).replaceAll("-","");
				firmaelec = rs.getString(3);
			}
			System.out.println("fchResol="  + fecharesol);
			// FIRMAELEC is stored as RUTENVI. The new header id is read from the batched SELECT
			// @@IDENTITY and then used as IDPET for the detail rows.
			ps = con.prepareStatement("INSERT INTO FMAEPETE (KOPET,RUTEMI,RUTENVI,RUTRECEP,FRESOL,NRESOL,EMPRESA) VALUES (?,?,?,?,?,?,?) SELECT @@IDENTITY");
			ps.setString(1, "10");
			ps.setString(2, cualid_emisor);
			ps.setString(3, firmaelec);
			ps.setString(4, cualid_proveedor);
			ps.setString(5, fecharesol);
			ps.setString(6, nroresol);
			ps.setString(7,empresa);

			rs = ps.executeQuery();
			
			if (rs.next()) {
				idpete = rs.getInt(1);
			}
			
			// Adds one FMAEPETD row per collected id, in array order, with IDLIBRO 0. The inserts
			// run on one connection without an explicit transaction, so a failure partway leaves
			// the header and the earlier rows in place and still returns the header id.
			for (int i = 0; i < iddtes.length; i++) {
				int iddte = iddtes[i];
				ps = con.prepareStatement("INSERT INTO FMAEPETD (IDPET,IDDTE,IDLIBRO) VALUES (?,?,?)");
				ps.setInt(1, idpete);
				ps.setInt(2, iddte);
				ps.setInt(3, 0);

				ps.executeUpdate();

			}

		} catch (Exception e) {
			logger.error("Exception", e);
		} finally {
			Database.closeConnection(con);
		}
		return idpete;
	}

	/**
	 * Binds 24 placeholders whose order must match the question marks in the values list; the
	 * other columns are fixed literals. cuedo_feemdo fills several date placeholders, cuedo_mnto
	 * is bound twice and cuedo_fe01ve gets eight zeros appended. The new MAEEDO identity is
	 * returned, or -1 on failure.
	 */
	public static int insertMAEEDO(String empresa, String cuedo_tido, String cuedo_nudo, String cuedo_endo, String cuedo_suendo, String cuedo_endofi,
		String cuedo_feemdo, int cuedo_mnto, int cuedo_esdo, int cuedo_espgdo, int cuedo_caproc, float cuedo_pvpcli, String cuedo_fe01ve, int nuctap, int kocanal, String lahora) {

		Connection con = null;
		int id = -1;

		try {
			con = Database.getConnection();
			
			String sql = "insert into MAEEDO " +
					"([EMPRESA],[TIDO],[NUDO]" +
					"      ,[ENDO]" +
					"    ,[SUENDO]" +
					"    ,[ENDOFI]" +
					"    ,[TIGEDO]" +
					"    ,[SUDO]" +
					"    ,[LUVTDO]" +
					"    ,[FEEMDO]" +
					"    ,[KOFUDO]" +
					"    ,[ESDO]" +
					"    ,[ESPGDO]" +
					"    ,[CAPRCO]" +
					"    ,[CAPRAD]" +
					"    ,[CAPREX]" +
					"    ,[CAPRNC]" +
					"    ,[MEARDO]" +
					"    ,[MODO]" +
					"    ,[TIMODO]" +
					"    ,[TAMODO]" +
					"    ,[NUCTAP]" +
					"    ,[VACTDTNEDO]" +
					"    ,[VACTDTBRDO]" +
					"    ,[NUIVDO]" +
					"    ,[POIVDO]" +
					"    ,[VAIVDO]" +
					"    ,[NUIMDO]" +
					"    ,[VAIMDO]" +
					"    ,[VANEDO]" +
					"    ,[VABRDO]" +
					"    ,[POPIDO]" +
					"    ,[VAPIDO]" +
					"    ,[FE01VEDO]" +
					"    ,[FEULVEDO]" +
					"    ,[NUVEDO]" +
					"    ,[VAABDO]" +
					"    ,[MARCA]" +
					"    ,[FEER]" +
					"    ,[NUTRANSMI]" +
					"    ,[NUCOCO]" +
					"    ,[KOTU]" +
					"    ,[LIBRO]" +
					"         ,[LCLV]" +
					"    ,[ESFADO]" +					
					"    ,[KOTRPCVH]" +
					"    ,[NULICO]" +
					"    ,[PERIODO]" +
					"    ,[NUDONODEFI]" +
					"    ,[TRANSMASI]" +
					"    ,[POIVARET]" +
					"    ,[VAIVARET]" +
					"    ,[RESUMEN]" +
					"    ,[LAHORA]" +
					"     ,[KOFUAUDO]" +
					"     ,[KOOPDO]" +
					"    ,[ESPRODDO]" +
					"    ,[DESPACHO]" +
					"    ,[HORAGRAB]" +
					"    ,[RUTCONTACT]" +
					"    ,[SUBTIDO]" +
					"    ,[TIDOELEC]" +
					"    ,[ESDOIMP]" +
					"    ,[CUOGASDIF]" +
					"    ,[BODESTI]" +
					"    ,[PROYECTO]" +
					"    ,[FECHATRIB]" +
					"    ,[NUMOPERVEN]" +
					"    ,[BLOQUEAPAG]" +
					"    ,[VALORRET]" +
					"    ,[FLIQUIFCV]" +
					"    ,[VADEIVDO]" +
					"    ,[KOCANAL]" +
					"    ,[KOCRYPT]" +
					"    ,[LEYZONA]" +
					"    ,[KOSIFIC]" +
					"    ,[LISACTIVA]" +
					"    ,[KOFUAUTO]" +
					"    ,[SUENDOFI]" +
					"    ,[VAIVDOZF]" +
					"    ,[ENDOMANDA]) " +
					"values  " +
					"(?        ,?     ,?" +
					"           ,?         ,?       ,''" +
					"      ,'I'     ,?     ,''      ,?           ,?" +
					"       ,'C'    ,'P'    ,?       ,?       ,0       ,?       ,'N'     ,'$'   ,'N'" +
					"     ,1       ,0       ,0           ,0           ,0       ,0       ,?       ,0       ,0" +
					"       ,?       ,?       ,0       ,0       ,?            ,?           ,1       ,0       ,''" +
					"     ,?           ,''         ,''      ,1     ,?               ,NULL  ,''      ,''        ,''" +
					"      ,''       ,0           ,''         ,?         ,?         ,''       ,?            ,''        ,''      ,''        ,2         ,43568     ,''          ,?        ,1         ,''       ,0          ,''       ,''        ,?            ,0           ,''          ,0         ,?            ,0         ,''       ,''       ,''       ,''       ,'TABPP01C' ,''        ,''        ,0         ,'') ";
		
			// Appending SELECT @@IDENTITY makes executeQuery return the identity produced by the
			// insert.
			PreparedStatement ps = con.prepareStatement(sql + " SELECT @@IDENTITY");
            ps.setString(1,empresa);
            ps.setString(2,cuedo_tido);
            ps.setString(3,cuedo_nudo);
            ps.setString(4,cuedo_endo);
            ps.setString(5,cuedo_suendo);
            ps.setString(6,cuedo_endofi);
			ps.setString(7,cuedo_feemdo);
            ps.setString(8,"CVR");
            ps.setInt(9,cuedo_mnto);
            ps.setInt(10,cuedo_mnto);
            ps.setInt(11,cuedo_esdo);
            ps.setInt(12,cuedo_espgdo);
            ps.setInt(13,cuedo_caproc);
            ps.setFloat(14, cuedo_pvpcli);
            ps.setString(15,cuedo_feemdo);
            ps.setString(16,cuedo_feemdo);
            ps.setString(17,cuedo_feemdo);
            ps.setString(18,cuedo_fe01ve + "00000000");
            ps.setInt(19,nuctap);
            ps.setInt(20,kocanal);
            ps.setString(21,cuedo_feemdo);
			ps.setString(22,lahora);
            ps.setString(23,cuedo_feemdo);
            ps.setString(24,cuedo_feemdo);
			ResultSet rs = ps.executeQuery();
						
			if (rs.next()) {
				id = rs.getInt(1);
			}
		} catch (Exception e) {
			logger.error("Exception", e);
		} finally {
			Database.closeConnection(con);
		}
		return id;
	}

	/**
	 * Binds 31 placeholders in the order of the question marks in the values list; cualid_caprco
	 * fills four of them, and cualid_vabrli and cualid_vabrn two each. A fixed "19" is bound as
	 * the 25th value. The new MAEDDO identity is returned, or -1 on failure.
	 */
	public static int insertMAEDDO(int cualid_maeddo, String cualid_empresa, String cualid_tido, String cualid_nudo,
			String cualid_endo, String cualid_suendo, String cualid_endofi, String cualid_feemdo, 
			String cualid_lilg, String cualid_nulido, String cualid_sulido, int cualid_caprco, String cualid_cuddo_kopr, String cualid_cuddo_tipr, 
			float cualid_vabrli, float cualid_vabrn, float cualid_vaiv, float cualid_vaim, float cualid_vanelt, String cualid_feerdo, String cualid_sudo) {

		Connection con = null;
		int id = -1;

		try {
			con = Database.getConnection();
			
			String sql = "insert into MAEDDO " +
					"( IDMAEEDO,ARCHIRST,IDRST,EMPRESA,TIDO,NUDO,ENDO,SUENDO,ENDOFI,LILG,NULIDO,SULIDO,LUVTLIDO,BOSULIDO,KOFULIDO,NULILG ,PRCT,TICT,TIPR ,NUSEPR,KOPRCT,UDTRPR ,RLUDPR ,CAPRCO1,CAPRAD1,CAPREX1 ,CAPRNC1 ,UD01PR,CAPRCO2,CAPRAD2,CAPREX2 ,CAPRNC2 ,UD02PR,KOLTPR    ,MOPPPR,TIMOPPPR,TAMOPPPR,PPPRNELT,PPPRNE,PPPRBRLT,PPPRBR,NUDTLI ,PODTGLLI,VADTNELI,VADTBRLI,POIVLI,VAIVLI    ,NUIMLI ,POIMGLLI,VAIMLI ,VANELI,VABRLI,TIGELI,EMPREPA,TIDOPA,NUDOPA      ,ENDOPA,NULIDOPA,LLEVADESP,FEEMLI,FEERLI,PPPRPM,OPERACION,CODMAQ,ESLIDO,PPPRNERE1,PPPRNERE2,ESFALI,CAFACO,CAFAAD,CAFAEX,CMLIDO,NULOTE,FVENLOTE,ARPROD,NULIPROD,NUCOCO,NULICO,PERIODO,FCRELOTE,SUBLOTE,NOKOPR,ALTERNAT,PRENDIDO,OBSERVA,KOFUAULIDO,KOOPLIDO,MGLTPR,PPOPPR,TIPOMG,ESPRODLI,CAPRODCO,CAPRODAD,CAPRODEX,CAPRODRE,TASADORIG,CUOGASDIF,PROYECTO,POTENCIA,HUMEDAD,IDTABITPRE,IDODDGDV,LINCONDESP,PODEIVLI,VADEIVLI,PRIIDETIQ,KOLORESCA,KOENVASE,PPPRPMSUC,PPPRPMIFRS,COSTOTRIB,COSTOIFRS,SUENDOFI,COMISION) " +
				"values  " +
				"( ?       ,?       ,?    ,?      ,?    ,?  ,?   ,?     ,''    ,'SI',?     ,?      ,?      ,?       ,?       ,'     ',0   ,' ' ,'FPN',''    ,?     ,1.00000,1.00000,?      ,?      ,0.00000 ,0.00000 ,?     ,?      ,?      ,0.00000 ,0.00000 ,?     ,'TABPP01P','$  ' ,'N'     ,1.00000 ,?       ,?     ,?       ,?     ,0.00000,0.00000 ,0.00000 ,0.00000 ,?     ,?         ,0.00000,0.00000 ,0.00000,?     ,?     ,'I'   ,'  '   ,'   ' ,'          ',''    ,''      ,0.00000  ,?     ,?     ,0     ,''       ,''    ,'C'   ,0        ,0        ,''    ,0     ,0     ,0     ,0     ,''     ,NULL   ,''    ,''      ,''    ,''    ,''     ,NULL    ,''     ,?     ,''      ,0       ,''      ,''       ,''      ,0     ,0     ,0     ,''      ,0       ,0       ,0       ,0       ,1        ,0        ,''      ,0       ,0      ,0         ,0       ,1         ,0       ,0       ,0        ,''       ,''      ,0        ,0         ,0        ,0        ,''      ,0) ";
		
			PreparedStatement ps = con.prepareStatement(sql + " SELECT @@IDENTITY");
            ps.setInt(1,cualid_maeddo);
            ps.setString(2,"");
            ps.setInt(3,0);
            ps.setString(4,cualid_empresa);
            ps.setString(5,cualid_tido);
            ps.setString(6,cualid_nudo);
            ps.setString(7,cualid_endo);
            ps.setString(8,cualid_suendo);
            ps.setString(9,cualid_endofi);
			ps.setString(10,cualid_feemdo);
            ps.setString(11,"");
            ps.setString(12,cualid_lilg);
            ps.setString(13,cualid_nulido);
            ps.setString(14,cualid_sulido);
            ps.setInt(15,cualid_caprco);
            ps.setInt(16,cualid_caprco);
            ps.setString(17,cualid_cuddo_kopr);
			ps.setInt(18,cualid_caprco);
            ps.setInt(19,cualid_caprco);
            ps.setString(20,cualid_cuddo_tipr);
            ps.setFloat(21,cualid_vabrli);
            ps.setFloat(22,cualid_vabrli);
            ps.setFloat(23,cualid_vabrn);
            ps.setFloat(24,cualid_vabrn);
			ps.setString(25,"19");
			ps.setFloat(26,cualid_vaiv);
			ps.setFloat(27,cualid_vaim);
            ps.setFloat(28,cualid_vanelt);
			ps.setString(29,cualid_feerdo);
			ps.setString(30,cualid_feerdo);
			ps.setString(31,cualid_sudo);

			ResultSet rs = ps.executeQuery();
						
			if (rs.next()) {
				id = rs.getInt(1);
			}
		} catch (Exception e) {
			logger.error("Exception", e);
		} finally {
			Database.closeConnection(con);
		}
		return id;
	}
	
	/**
	 * Inserts one MEVENTO row with ARCHIRVE "MAEEDO", KOTABLA "SET-FE", a fixed HORAGRAB and null
	 * FECHAREF and LINK. cualid_nutbla becomes ARCHIRSE, so generic events have an empty link
	 * table and NCV or FDV events have "MAEEDO". Returns the new identity, or -1 on failure.
	 */
	public static int insertMEVENTO(int cualid_idrve, String cualid_kofu, String cualid_feevento, String cualid_kocarac, String cualid_dekoca, String cualid_nutbla, int cualid_idrse) {

		Connection con = null;
		int id = -1;

		try {
			con = Database.getConnection();
			
			String sql = "insert into MEVENTO " +
					"( ARCHIRVE,IDRVE,KOFU,FEVENTO,KOTABLA,KOCARAC,NOKOCARAC,IDRSE,ARCHIRSE,HORAGRAB,FECHAREF,LINK) " +
				"values  " +
				"( ?  ,?,?,?,?,?,?,?,?,?,?,?) ";
		
			PreparedStatement ps = con.prepareStatement(sql + " SELECT @@IDENTITY");
            ps.setString(1,"MAEEDO");
            ps.setInt(2,cualid_idrve);
            ps.setString(3,cualid_kofu);
            ps.setString(4,cualid_feevento);
            ps.setString(5,"SET-FE");
			ps.setString(6,cualid_kocarac);
			ps.setString(7,cualid_dekoca);
            ps.setInt(8,cualid_idrse);
            ps.setString(9,cualid_nutbla);
            ps.setInt(10,23313);
			ps.setString(11,null);
			ps.setString(12,null);

			ResultSet rs = ps.executeQuery();
			
			if (rs.next()) {
				id = rs.getInt(1);
			}
		} catch (Exception e) {
			logger.error("Exception", e);
		} finally {
			Database.closeConnection(con);
		}
		return id;
	}
	
	/**
	 * Matches TIDO, the ten-character NUDO and ENDO exactly, so an unpadded folio finds nothing.
	 * Returns the IDMAEEDO, or -1 when no row matches or the query fails.
	 */
	public static int buscaReferencia(String xtipo, String xfolio_ref, String cualid_sucursal) {
		int id = -1;
		Connection con = null;
		try {
			con = Database.getConnection();
			PreparedStatement ps = con.prepareStatement("SELECT top 1 IDMAEEDO FROM MAEEDO WHERE TIDO=? AND NUDO=? AND ENDO=?");
			ps.setString(1, xtipo);
			ps.setString(2, xfolio_ref);
			ps.setString(3, cualid_sucursal);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				id = rs.getInt(1);
			}
		} catch (Exception e) {
			logger.error("Exception", e);
		} finally {
			Database.closeConnection(con);
		}
		return id;
	}
	/**
	 * Opens and parses certifica/certifica.properties again on every call, so edits made to the
	 * file during the run are picked up. A missing key returns null; an unreadable file is logged
	 * and also returns null.
	 */
	public static String getParamConfig(String key) {
		try (FileInputStream in = new FileInputStream("certifica/certifica.properties")) {
			Properties properties = new Properties();
			properties.load(in);
			return properties.getProperty(key);
		} catch (Exception e) {
			logger.error("Exception", e);
		}
		return null;
	}



}
