/*
 * Test entry point that loads configuration from its first two arguments and sends one email
 * through EnvioEmailReceptor.postMail, using a fixed recipient, subject, body and a small sample
 * XML string. The class also holds static helpers that main never calls. The database helpers each
 * take a connection from Database, run one prepared statement and close the connection in finally.
 * On failure they log the exception and return null or -1. The insert helpers append SELECT
 * @@IDENTITY to the INSERT, so one executeQuery both writes the row and returns its new identity.
 */
import cl.random.dte.Database;
import cl.random.dte.mail.EnvioEmailReceptor;
import cl.random.dte.util.Config;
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

class TestEnvioMail 
{
	/**
	 * Logger that the database helpers and getParamConfig use to record any exception they catch.
	 */
	static Logger logger = Logger.getLogger( test.class.getName() );

	public static void main(String[] args) throws Exception{

		// Both arguments must be present; with fewer than two, an ArrayIndexOutOfBoundsException
		// stops main before any mail is sent.
		Config.init(args[0],args[1]);
		
	        System.out.println("Test Envio");
	        String[] to = {"usuario@correo.example"};
	        String subject = "test";
	        String msgBody = "hola";
	        // Minimal XML with Folio, TipoDTE, RutEmisor and RutReceptor elements, passed to
	        // postMail as its XML argument.
	        String stringXML = "<nada><Folio>1</Folio><TipoDTE>1</TipoDTE><RutEmisor>1-9</RutEmisor><RutReceptor>1-9</RutReceptor></nada>";
		    // The sender is read through Util.getParamConfig, not through this class's
		    // getParamConfig, which reads a different properties file.
		    String from = Util.getParamConfig("receptor.mail.from");
	        // Empty array passed as the last argument to postMail.
	        String[] vacio = {};
	        EnvioEmailReceptor.postMail(to, subject, msgBody, from,stringXML,vacio);
			
	}
	
	/**
	 * Reads the file one line at a time and appends "\n" after each line, so "\r\n" endings become
	 * "\n" and a final line without a newline gains one. If opening or reading fails, the stack
	 * trace is printed and the text read so far is returned, which is "" when the file cannot be
	 * opened.
	 */
	public static String readFile(String inputFile) {
        BufferedReader br = null;
        String archivo="";
        try {
            String linea;
            br = new BufferedReader(new FileReader(inputFile));
            while ((linea=br.readLine())!= null) {
            	archivo+=linea+"\n";
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the reader even when reading failed; a failure to close
            // is only printed.
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return archivo;
    }
	
	/**
	 * Looks up the XML in FFOLIOS for issuer RE and type TD whose range RNG_D..RNG_H contains the
	 * folio. For example, folio "150" matches a row with RNG_D 100 and RNG_H 200. Returns null
	 * when no row matches or on any error, including a NumberFormatException from a non-numeric
	 * folio, because the parse happens inside the try.
	 */
	public static String getCAF(String rutEmisor,String tipoDte,String folio){
		String caf=null;
		Connection c = null;
		try
		{
			c = Database.getConnection();
			PreparedStatement ps = c.prepareStatement("SELECT top 1 XML FROM FFOLIOS WHERE RE=? AND TD=? AND RNG_D<=? AND RNG_H>=?");
			ps.setString(1, rutEmisor);
			ps.setString(2, tipoDte);
			// The same parsed folio is bound to both bounds of the range test.
			ps.setInt(3,Integer.parseInt(folio));
			ps.setInt(4,Integer.parseInt(folio));

			ResultSet rs = ps.executeQuery();
			// Because of top 1 there is at most one row, so caf is assigned at most once.
			while(rs.next())
			{
				caf = rs.getString(1);
			}
		}catch(Exception e){
			logger.error( "Exception" , e);
		}finally{
			Database.closeConnection(c);
		}
		return caf;
	}

	/**
	 * Stores the XML text as a new FPASODT row and returns its identity. Returns -1 if no identity
	 * row comes back or the insert throws.
	 */
	public static int insertPASODT(String xml)
	{
		int id = -1;
		ResultSet rs = null;
		Connection c = null;
		try
		{
			c = Database.getConnection();
			// The trailing SELECT @@IDENTITY runs in the same batch, which is why executeQuery is
			// used for an INSERT and why the first column of the result is the new id.
			PreparedStatement ps = c.prepareStatement("INSERT INTO FPASODT (XML) VALUES (?) SELECT @@IDENTITY");
			ps.setString(1,xml);
			rs = ps.executeQuery();

			if(rs.next())
				id = rs.getInt(1);
		}catch(Exception e){
			logger.error( "Exception" , e);
		}finally{
			Database.closeConnection(c);
		}
		return id;
	}

	/**
	 * Maps an IDDT to its IDDTE in FMAEDTE. Returns -1 when there is no match or on error.
	 */
	public static int getIDDTE(int idDt)
	{
		int idDTE=-1;
		Connection c = null;
		try
		{
			c = Database.getConnection();
			PreparedStatement ps = c.prepareStatement("SELECT top 1 IDDTE FROM FMAEDTE WHERE IDDT=?");
			ps.setInt(1, idDt);

			ResultSet rs = ps.executeQuery();
			while(rs.next())
			{
				idDTE = rs.getInt(1);
			}
		}catch(Exception e){
			logger.error( "Exception" , e);
		}finally{
			Database.closeConnection(c);
		}
		return idDTE;
	}

	/**
	 * Inserts one FMAEPETE header with KOPET "10". Then it inserts one FMAEPETD detail per entry
	 * of iddtes, each pointing at the new header id with IDLIBRO 0. An empty iddtes inserts only
	 * the header.
	 */
	public static int insertFMAEPETE(String rutEmisor,String rutReceptor,int[] iddtes,String empresa){
		int id=-1;
		ResultSet rs = null;
		Connection c = null;
		try
		{
			c = Database.getConnection();
			// These empty defaults are kept when CONFIGP has no row for empresa, so the header is
			// still inserted with empty FRESOL, NRESOL and RUTENVI.
			String fchResol="";
			String nroResol="";
			String firmaElec="";

			if(true)
			{
				// Reads the resolution number, the resolution date and FIRMAELEC for empresa from
				// CONFIGP.
				PreparedStatement ps = c.prepareStatement("SELECT top 1 NRORESOL,FECHRESOL,FIRMAELEC FROM CONFIGP WHERE EMPRESA=?");
				ps.setString(1, empresa);
				rs = ps.executeQuery();
				while(rs.next())
				{
					nroResol = rs.getString(1);
					// Keeps the first 10 characters and drops the hyphens, so "YYYY-MM-DD
					// hh:mm:ss" becomes "YYYYMMDD". A null FECHRESOL throws here, which skips the
					// header insert and returns -1.
					fchResol = rs.getString(2).substring(0,10).replaceAll("-","");
					firmaElec = rs.getString(3);
				}
			}
			System.out.println("fchResol="+fchResol);
			PreparedStatement ps = c.prepareStatement("INSERT INTO FMAEPETE (KOPET,RUTEMI,RUTENVI,RUTRECEP,FRESOL,NRESOL,EMPRESA) VALUES (?,?,?,?,?,?,?) SELECT @@IDENTITY");
			ps.setString(1,"10");
			ps.setString(2,rutEmisor);
			// FIRMAELEC from CONFIGP is stored in the RUTENVI column.
			ps.setString(3,firmaElec);
			ps.setString(4,rutReceptor);
			ps.setString(5,fchResol);
			ps.setString(6,nroResol);
			ps.setString(7,empresa);
			rs = ps.executeQuery();

			if(rs.next())
				id = rs.getInt(1);

			// Details are inserted one at a time on the same connection with no rollback here. If
			// one fails, the header and the earlier details stay, and the catch still returns the
			// header id.
			for(int i=0;i<iddtes.length;i++)
				{
					int iddte = iddtes[i];
					PreparedStatement pst = c.prepareStatement("INSERT INTO FMAEPETD (IDPET,IDDTE,IDLIBRO) VALUES (?,?,?)");
					pst.setInt(1,id);
					pst.setInt(2,iddte);
					pst.setInt(3,0);
					pst.executeUpdate();
				}
		}catch(Exception e){
			logger.error( "Exception" , e);
		}finally{
			Database.closeConnection(c);
		}
		return id;
	}

	/**
	 * Inserts one MAEEDO row whose VALUES list mixes fixed literals with 24 placeholders. Returns
	 * the new identity, or -1 on failure.
	 */
	public static int insertMAEEDO(String empresa,String tido,String nudo,String endo,String suendo,String endofi,String feemdo,int ne,int brno,int exno,int iva,float pvpcli,String fecha,int mone,int vnet,String prct)
	{
		int id=-1;
		ResultSet rs = null;
		Connection c = null;
		try
		{
			c = Database.getConnection();
			PreparedStatement ps = c.prepareStatement(""
					+"insert into MAEEDO "
					+"( [EMPRESA],[TIDO],[NUDO]  "
					+"	    ,[ENDO]    ,[SUENDO],[ENDOFI]  "
					+"	    ,[TIGEDO]  ,[SUDO]  ,[LUVTDO]  ,[FEEMDO]    "
					+"	    ,[KOFUDO]  ,[ESDO]  ,[ESPGDO]  ,[CAPRCO]  ,[CAPRAD]  "
					+"	    ,[CAPREX]  ,[CAPRNC],[MEARDO]  ,[MODO]    ,[TIMODO]  ,[TAMODO]  ,[NUCTAP]     "
					+"	    ,[VACTDTNEDO],[VACTDTBRDO],[NUIVDO],[POIVDO],[VAIVDO]  "
					+"	    ,[NUIMDO],[VAIMDO],[VANEDO],[VABRDO],[POPIDO]  "
					+"	    ,[VAPIDO],[FE01VEDO]   ,[FEULVEDO]  "
					+"	    ,[NUVEDO],[VAABDO],[MARCA]  ,[FEER]      "
					+"	    ,[NUTRANSMI],[NUCOCO],[KOTU],[LIBRO]  "
					+"	    ,[LCLV]    ,[ESFADO],[KOTRPCVH],[NULICO]  "
					+"	    ,[PERIODO],[NUDONODEFI],[TRANSMASI]  "
					+"	    ,[POIVARET],[VAIVARET],[RESUMEN],[LAHORA]  "
					+"	    ,[KOFUAUDO],[KOOPDO],[ESPRODDO],[DESPACHO],[HORAGRAB]  "
					+"	    ,[RUTCONTACT],[SUBTIDO],[TIDOELEC],[ESDOIMP],[CUOGASDIF]  "
					+"	    ,[BODESTI],[PROYECTO],[FECHATRIB]  "
					+"	    ,[NUMOPERVEN],[BLOQUEAPAG],[VALORRET],[FLIQUIFCV],[VADEIVDO]  "
					+"	    ,[KOCANAL],[KOCRYPT],[LEYZONA],[KOSIFIC],[LISACTIVA],[KOFUAUTO],[SUENDOFI],[VAIVDOZF]  "
					+"	    ,[ENDOMANDA]) "
					+"values  "
					+"(?        ,?     ,?           ,?         ,?       ,'',      'I'     ,?     ,''      ,?           ,?       ,'C'    ,'P'    ,?       ,?       ,0       ,?       ,'N'     ,'$'   ,'N'     ,1       ,0       ,0           ,0           ,0       ,0       ,?       ,0       ,0       ,?       ,?       ,0       ,0       ,?            ,?           ,1       ,0       ,''     ,?           ,''         ,''      ,1     ,?               ,NULL  ,''      ,''        ,''      ,''       ,0           ,''         ,?         ,?         ,''       ,?            ,''        ,''      ,''        ,2         ,43568     ,''          ,?        ,1         ,''       ,0          ,''       ,''        ,?            ,0           ,''          ,0         ,?            ,0         ,''       ,''       ,''       ,''       ,'TABPP01C' ,''        ,''        ,0         ,'') "
					+" SELECT @@IDENTITY");
			// Placeholders are bound by position in the VALUES list, not by column name, so any
			// change to the column list, the literals or these calls must keep all three in step.
			ps.setString(1,empresa);
			ps.setString(2,tido);
			ps.setString(3,nudo);
			ps.setString(4,endo);
			ps.setString(5,suendo);
			ps.setString(6,endofi);
			ps.setString(7,feemdo);
			ps.setString(8,"CVR");
			// ne fills two consecutive placeholders.
			ps.setInt(9,ne);
			ps.setInt(10,ne);
			ps.setInt(11,brno);
			ps.setInt(12,exno);
			ps.setInt(13,iva);
			ps.setFloat(14,pvpcli);
			// feemdo is reused for several placeholders, here and at positions 21, 23 and 24.
			ps.setString(15,feemdo);
			ps.setString(16,feemdo);
			ps.setString(17,feemdo);
			// Appends eight '0' characters to fecha, so a value of n characters becomes n+8
			// characters.
			ps.setString(18,fecha+"00000000");
			ps.setInt(19,mone);
			ps.setInt(20,vnet);
			ps.setString(21,feemdo);
			ps.setString(22,prct);
			ps.setString(23,feemdo);
			ps.setString(24,feemdo);
			rs = ps.executeQuery();

			if(rs.next())
				id = rs.getInt(1);
		}catch(Exception e){
			logger.error( "Exception" , e);
		}finally{
			Database.closeConnection(c);
		}


		return id;
	}

	/**
	 * Inserts one MAEDDO line row and returns its identity, or -1 on failure. The VALUES list
	 * holds 31 placeholders among many fixed literals.
	 */
	public static int insertMAEDDO(int idMaeedo,String empresa,String tido,String nudo,String endo,String suendo,String endofi,String feemdo,String lilg,String sucur,String lugar,int nulilg,String udtrpr,String udtrpr2,float capr,float udof,float capr2,float udof2,float vanelt,String fecha,String fecha2)
	{
		int id=-1;
		ResultSet rs = null;
		Connection c = null;
		try
		{
			c = Database.getConnection();
			PreparedStatement ps = c.prepareStatement(""
					+"insert into MAEDDO "
					+"( IDMAEEDO,ARCHIRST,IDRST,EMPRESA,TIDO,NUDO,ENDO,SUENDO,ENDOFI,LILG,NULIDO,SULIDO,LUVTLIDO,BOSULIDO,KOFULIDO,NULILG  "
					+"	    ,PRCT,TICT,TIPR ,NUSEPR, KOPRCT,UDTRPR ,RLUDPR   "
					+"	    ,CAPRCO1,CAPRAD1,CAPREX1,CAPRNC1,UD01PR,CAPRCO2,CAPRAD2,CAPREX2,CAPRNC2,UD02PR,KOLTPR  "
					+"	    ,MOPPPR,TIMOPPPR,TAMOPPPR,PPPRNELT,PPPRNE   "
					+"	    ,PPPRBRLT,PPPRBR,NUDTLI    ,PODTGLLI,VADTNELI   "
					+"	   ,VADTBRLI,POIVLI,VAIVLI    ,NUIMLI ,POIMGLLI  "
					+"	   ,VAIMLI ,VANELI ,VABRLI    ,TIGELI ,EMPREPA,TIDOPA   "
					+"	    ,NUDOPA ,ENDOPA,NULIDOPA,LLEVADESP,FEEMLI,FEERLI "
					+"	    ,PPPRPM,OPERACION,CODMAQ,ESLIDO,PPPRNERE1   "
					+"	    ,PPPRNERE2,ESFALI,CAFACO ,CAFAAD,CAFAEX  "
					+"	    ,CMLIDO,NULOTE,FVENLOTE,ARPROD,NULIPROD  "
					+"	    ,NUCOCO,NULICO,PERIODO,FCRELOTE,SUBLOTE  "
					+"	    ,NOKOPR,ALTERNAT,PRENDIDO,OBSERVA,KOFUAULIDO  "
					+"	    ,KOOPLIDO,MGLTPR,PPOPPR,TIPOMG,ESPRODLI  "
					+"	    ,CAPRODCO,CAPRODAD,CAPRODEX,CAPRODRE,TASADORIG  "
					+"	    ,CUOGASDIF,PROYECTO,POTENCIA,HUMEDAD,IDTABITPRE,IDODDGDV,LINCONDESP  "
					+"	    ,PODEIVLI,VADEIVLI,PRIIDETIQ,KOLORESCA,KOENVASE  "
					+"	    ,PPPRPMSUC,PPPRPMIFRS,COSTOTRIB  "
					+"	    ,COSTOIFRS,SUENDOFI,COMISION) "
					+"values  "
					+"( ?       ,?       ,?    ,?      ,?    ,?  ,?   ,?     ,''    ,'SI',?     ,?      ,?      ,?       ,?       ,'     ',0   ,' ' ,'FPN',''    ,?     ,1.00000,1.00000,?      ,?      ,0.00000 ,0.00000 ,?     ,?      ,?      ,0.00000 ,0.00000 ,?     ,'TABPP01P','$  ' ,'N'     ,1.00000 ,?       ,?     ,?       ,?     ,0.00000,0.00000 ,0.00000 ,0.00000 ,?     ,?         ,0.00000,0.00000 ,0.00000,?     ,?     ,'I'   ,'  '   ,'   ' ,'          ',''    ,''      ,0.00000  ,?     ,?     ,0     ,''       ,''    ,'C'   ,0        ,0        ,''    ,0     ,0     ,0     ,0     ,''     ,NULL   ,''    ,''      ,''    ,''    ,''     ,NULL    ,''     ,?     ,''      ,0       ,''      ,''       ,''      ,0     ,0     ,0     ,''      ,0       ,0       ,0       ,0       ,1        ,0        ,''      ,0       ,0      ,0         ,0       ,1         ,0       ,0       ,0        ,''       ,''      ,0        ,0         ,0        ,0        ,''      ,0) "
					+" SELECT @@IDENTITY");
			// As in insertMAEEDO, binding is purely positional; ARCHIRST "" and IDRST 0 are sent
			// as parameters rather than written as literals.
			ps.setInt(1,idMaeedo);
			ps.setString(2,"");
			ps.setInt(3,0);
			ps.setString(4,empresa);
			ps.setString(5,tido);
			ps.setString(6,nudo);
			ps.setString(7,endo);
			ps.setString(8,suendo);
			ps.setString(9,endofi);
			ps.setString(10,feemdo);
			ps.setString(11,"");
			ps.setString(12,lilg);
			ps.setString(13,sucur);
			ps.setString(14,lugar);
			// nulilg fills four placeholders, at positions 15, 16, 18 and 19.
			ps.setInt(15,nulilg);
			ps.setInt(16,nulilg);
			ps.setString(17,udtrpr);
			ps.setInt(18,nulilg);
			ps.setInt(19,nulilg);
			ps.setString(20,udtrpr2);
			// capr and udof are each bound twice in a row.
			ps.setFloat(21,capr);
			ps.setFloat(22,capr);
			ps.setFloat(23,udof);
			ps.setFloat(24,udof);
			ps.setString(25,"19");
			ps.setFloat(26,capr2);
			ps.setFloat(27,udof2);
			ps.setFloat(28,vanelt);
			ps.setString(29,fecha);
			ps.setString(30,fecha);
			ps.setString(31,fecha2);
			rs = ps.executeQuery();

			if(rs.next())
				id = rs.getInt(1);
		}catch(Exception e){
			logger.error( "Exception" , e);
		}finally{
			Database.closeConnection(c);
		}

		return id;
	}

	/**
	 * Inserts one MEVENTO row in which every one of the 12 columns has a placeholder, bound in
	 * column order. Returns the new identity, or -1.
	 */
	public static int insertMEVENTO(int idRve,String kofu,String feevento,String kocarac,String dekoca,String nutbla,int idRse)
	{
		int id=-1;
		ResultSet rs = null;
		Connection c = null;
		try
		{
			c = Database.getConnection();
			PreparedStatement ps = c.prepareStatement(""
					+"insert into MEVENTO "
					+"( ARCHIRVE,IDRVE,KOFU,FEVENTO,KOTABLA,KOCARAC,NOKOCARAC,IDRSE,ARCHIRSE,HORAGRAB,FECHAREF,LINK) "
					+"values  "
					+"( ?  ,?,?,?,?,?,?,?,?,?,?,?) "
					+" SELECT @@IDENTITY");
			// ARCHIRVE is fixed to "MAEEDO" and KOTABLA to "SET-FE", and HORAGRAB is a fixed
			// number; only the other columns come from the arguments.
			ps.setString(1,"MAEEDO");
			ps.setInt(2,idRve);
			ps.setString(3,kofu);
			ps.setString(4,feevento);
			ps.setString(5,"SET-FE");
			ps.setString(6,kocarac);
			ps.setString(7,dekoca);
			ps.setInt(8,idRse);
			ps.setString(9,nutbla);
			ps.setInt(10,23313);
			ps.setString(11,null);
			ps.setString(12,null);
			rs = ps.executeQuery();

			if(rs.next())
				id = rs.getInt(1);
		}catch(Exception e){
			logger.error( "Exception" , e);
		}finally{
			Database.closeConnection(c);
		}

		return id;
	}
	
	/**
	 * Finds the IDMAEEDO of the MAEEDO row matching document type, number and ENDO. Returns -1
	 * when none matches or on error.
	 */
	public static int buscaReferencia(String tipo,String folio,String rutEmisor)
	{
		int idmaeedo=-1;
		Connection c = null;
		try
		{
			c = Database.getConnection();
			PreparedStatement ps = c.prepareStatement("SELECT top 1 IDMAEEDO FROM MAEEDO WHERE TIDO=? AND NUDO=? AND ENDO=?");
			ps.setString(1,tipo);
			ps.setString(2,folio);
			ps.setString(3,rutEmisor);

			ResultSet rs = ps.executeQuery();
			while(rs.next())
			{
				idmaeedo = rs.getInt(1);
			}
		}catch(Exception e){
			logger.error( "Exception" , e);
		}finally{
			Database.closeConnection(c);
		}
		return idmaeedo;
	}


	/**
	 * Reopens certifica/certifica.properties, relative to the working directory, on every call.
	 * Returns the key's value, null for a missing key, or null after logging when the file cannot
	 * be read. try-with-resources closes the stream in every case.
	 */
	public static String getParamConfig(String key){
		try (FileInputStream in = new FileInputStream("certifica/certifica.properties")) {
			Properties properties = new Properties();
			properties.load(in);
			return (properties.getProperty(key));
		}catch (Exception e){
			logger.error( "Exception" , e);
			return null;
		}
	}

}
