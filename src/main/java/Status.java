/*
 * Installation self-test for one company: after Config.init, it runs checks on the database, the
 * keystore and certificate, the SII token services, and the mail reading and sending settings.
 * Each result is stored as a section, name and value row through add into the shared static Vector
 * v, and nothing is printed until all checks finish; then the rows are printed grouped by section.
 * With four or more arguments and "-out" as the third, it instead writes the certificate expiry to
 * a property file and exits. Config.init must run before any Util.getParamConfig or Database call,
 * because every check reads configuration.
 */
import cl.random.dte.Database;
import cl.random.dte.dispatch.SII;
import cl.random.dte.mail.EnvioEmailEmisor;
import cl.random.dte.mail.EnvioEmailReceptor;
import cl.random.dte.mail.Mail;
import cl.random.dte.mail.MailIntercambio;
import cl.random.dte.util.Config;
import cl.random.dte.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

class Status {
	static Logger logger = Logger.getLogger(Status.class.getName());
	/**
	 * Holds the report rows as String[3] of section, name and value, in insertion order; the
	 * printing loop depends on rows of one section being added together.
	 */
	static Vector v = new Vector();
	public static void main(String args[]){
		// args[0] and args[1] are read before any length check, so fewer than two arguments throws
		// ArrayIndexOutOfBoundsException.
		String configPath=args[0];
		String idEmpresa=args[1];
		// Needs at least four arguments; with four arguments but a third other than "-out",
		// control falls through to the full report.
		if (args.length > 3){
			String action=args[2];
			String file=args[3];
			if(action.equals("-out")){
				Config.init(configPath,idEmpresa);
				String certExp = Config.getExpiraCert("yyyy-MM-dd HH:mm:ss");
				System.out.println("Generando archivo "+file);
				System.out.println("Expiracion: "+certExp);
				Config.savePropertyFile(file,certExp);
				return;
			}
		}		
		// Reached only when the "-out" branch did not return, so Config.init runs once per run.
		Config.init(configPath,idEmpresa);
		String version = getVersion();
		System.out.println("\n\n\n\n\n\n");
		System.out.println("PRUEBA DE INSTALACION DE SISTEMA");
		System.out.println("================================");
		System.out.println("Version: "+version);
		System.out.println("\n\n");
		// The first column of each add call is the section heading that is printed once per group.
		add("PRUEBA DE CONEXION DE BASE DE DATOS","ODBC",Database.getODBC());
		add("PRUEBA DE CONEXION DE BASE DE DATOS","CONEXION",testBD());
		add("KEYSTORE","KEYSTORE EN BD?",testKeystore());
		add("KEYSTORE","UBICACION KEYSTORE",Config.getRandomConfEmpresa()+"/dtekeystore.jks");
		try{
			// Reading the certificate needs the keystore; if either call throws, main returns
			// before the loop, so none of the rows collected so far are printed.
			add("KEYSTORE","DATOS CERTIFICADO",Config.getSubjectCert());
			add("KEYSTORE","EXPIRACION CERTIFICADO",Config.getExpiraCert());	
		}catch(Exception e){
			System.out.println("ERROR: CERTIFICADO NO INSTALADO EN BD O CERTIFICADO INVALIDO.");
			return;
		}
		// The boleta token check runs before the general SII check; each test returns a text
		// result instead of throwing.
		add("PRUEBA DE CONEXION A SII","SERVIDOR SII BOLETA (sii.server.boleta.token)",Util.getParamConfig("sii.server.boleta.token"));
		add("PRUEBA DE CONEXION A SII","AUTENTICACION A SII BOLETA ",testSIIBoleta());

		add("PRUEBA DE CONEXION A SII","SERVIDOR SII (sii.server)",Util.getParamConfig("sii.server"));
		add("PRUEBA DE CONEXION A SII","AUTENTICACION A SII",testSII());


		add("PRUEBA DE LECTURA MAIL CONTACTO CON SII","SERVIDOR POP/IMAP (mail.host)",Util.getParamConfig("mail.host"));
		add("PRUEBA DE LECTURA MAIL CONTACTO CON SII","TIPO (mail.store.protocol)",Util.getParamConfig("mail.store.protocol"));
		add("PRUEBA DE LECTURA MAIL CONTACTO CON SII","FROM (mail.user)",Util.getParamConfig("mail.user"));
		// replaceAll takes a regex, so "." replaces every character with an asterisk, e.g. "abc1"
		// becomes "****"; a missing value becomes "null" first and so shows as four asterisks.
		add("PRUEBA DE LECTURA MAIL CONTACTO CON SII","PASS (mail.pass)",(Util.getParamConfig("mail.pass")+"").replaceAll(".","*"));
		add("PRUEBA DE LECTURA MAIL CONTACTO CON SII","SSL (mail.host.ssl)",Util.getParamConfig("mail.host.ssl"));
		add("PRUEBA DE LECTURA MAIL CONTACTO CON SII","PUERTO SSL (mail.host.ssl.port)",Util.getParamConfig("mail.host.ssl.port"));
		// The "seguro" checks only test that both properties are present, not their values.
		add("PRUEBA DE LECTURA MAIL CONTACTO CON SII","POP/IMAP SEGURO?",testLecturaCorreoSeguro());
		add("PRUEBA DE LECTURA MAIL CONTACTO CON SII","TEST LECTURA CORREO?",testLecturaCorreo());
		
		add("PRUEBA DE LECTURA MAIL CONTACTO CON OTRAS EMPRESAS","SERVIDOR POP/IMAP (mail.intercambio.host)",Util.getParamConfig("mail.intercambio.host"));
		add("PRUEBA DE LECTURA MAIL CONTACTO CON OTRAS EMPRESAS","TIPO (mail.intercambio.store.protocol)",Util.getParamConfig("mail.intercambio.store.protocol"));
		add("PRUEBA DE LECTURA MAIL CONTACTO CON OTRAS EMPRESAS","FROM (mail.intercambio.user)",Util.getParamConfig("mail.intercambio.user"));
		add("PRUEBA DE LECTURA MAIL CONTACTO CON OTRAS EMPRESAS","PASS (mail.intercambio.pass)",(Util.getParamConfig("mail.intercambio.pass")+"").replaceAll(".","*"));
		add("PRUEBA DE LECTURA MAIL CONTACTO CON OTRAS EMPRESAS","SSL (mail.intercambio.host.ssl)",Util.getParamConfig("mail.intercambio.host.ssl"));
		add("PRUEBA DE LECTURA MAIL CONTACTO CON OTRAS EMPRESAS","PUERTO SSL (mail.intercambio.host.ssl.port)",Util.getParamConfig("mail.intercambio.host.ssl.port"));
		add("PRUEBA DE LECTURA MAIL CONTACTO CON OTRAS EMPRESAS","POP/IMAP SEGURO?",testLecturaCorreoIntercambioSeguro());
		add("PRUEBA DE LECTURA MAIL CONTACTO CON OTRAS EMPRESAS","TEST LECTURA CORREO?",testLecturaCorreoIntercambio());
		
		add("PRUEBA DE ENVIO MAIL A RECEPTORES ELECTRONICOS","SERVIDOR SMTP (receptor.mail.host)",Util.getParamConfig("receptor.mail.host"));
		add("PRUEBA DE ENVIO MAIL A RECEPTORES ELECTRONICOS","FROM (receptor.mail.from)",Util.getParamConfig("receptor.mail.from"));
		add("PRUEBA DE ENVIO MAIL A RECEPTORES ELECTRONICOS","USER (receptor.mail.user)",Util.getParamConfig("receptor.mail.user"));
		add("PRUEBA DE ENVIO MAIL A RECEPTORES ELECTRONICOS","PASS (receptor.mail.pass)",(Util.getParamConfig("receptor.mail.pass")+"").replaceAll(".","*"));
		// Besides the receptor properties, this check requires mail.host.starttls and its port,
		// the same keys reported on the next two rows.
		add("PRUEBA DE ENVIO MAIL A RECEPTORES ELECTRONICOS","DATOS SERVIDOR SMTP?",testEnvioCorreoProp());
		add("PRUEBA DE ENVIO MAIL A RECEPTORES ELECTRONICOS","TLS (mail.host.starttls)",Util.getParamConfig("mail.host.starttls"));
		add("PRUEBA DE ENVIO MAIL A RECEPTORES ELECTRONICOS","PUERTO TLS (mail.host.starttls.port)",Util.getParamConfig("mail.host.starttls.port"));
		add("PRUEBA DE ENVIO MAIL A RECEPTORES ELECTRONICOS","SMTP SEGURO?",testEnvioCorreoSeguro());
		// The test message goes to the configured from address itself, so success means the server
		// accepted the message for that address.
		add("PRUEBA DE ENVIO MAIL A RECEPTORES ELECTRONICOS","CORREO PRUEBA SERA ENVIADO A (receptor.mail.from)",Util.getParamConfig("receptor.mail.from"));			
		add("PRUEBA DE ENVIO MAIL A RECEPTORES ELECTRONICOS","TEST ENVIO CORREO?",testEnvioCorreo());
		
		add("PRUEBA DE ENVIO MAIL A EMISORES ELECTRONICOS","SERVIDOR SMTP (emisor.mail.host)",Util.getParamConfig("emisor.mail.host"));
		add("PRUEBA DE ENVIO MAIL A EMISORES ELECTRONICOS","TIPO (emisor.mail.host.type)",Util.getParamConfig("emisor.mail.host.type"));
		add("PRUEBA DE ENVIO MAIL A EMISORES ELECTRONICOS","FROM (emisor.mail.from)",Util.getParamConfig("emisor.mail.from"));
		add("PRUEBA DE ENVIO MAIL A EMISORES ELECTRONICOS","USER (emisor.mail.user)",Util.getParamConfig("emisor.mail.user"));
		add("PRUEBA DE ENVIO MAIL A EMISORES ELECTRONICOS","PASS (emisor.mail.pass)",(Util.getParamConfig("emisor.mail.pass")+"").replaceAll(".","*"));
		add("PRUEBA DE ENVIO MAIL A EMISORES ELECTRONICOS","DATOS SERVIDOR SMTP?",testEnvioCorreoEmisorProp());
		add("PRUEBA DE ENVIO MAIL A EMISORES ELECTRONICOS","TLS (emisor.mail.host.starttls)",Util.getParamConfig("emisor.mail.host.starttls"));
		add("PRUEBA DE ENVIO MAIL A EMISORES ELECTRONICOS","PUERTO TLS (emisor.mail.host.starttls.port)",Util.getParamConfig("emisor.mail.host.starttls.port"));
		add("PRUEBA DE ENVIO MAIL A EMISORES ELECTRONICOS","SMTP SEGURO?",testEnvioCorreoEmisorSeguro());
		add("PRUEBA DE ENVIO MAIL A EMISORES ELECTRONICOS","CORREO PRUEBA SERA ENVIADO A (emisor.mail.from)",Util.getParamConfig("emisor.mail.from"));			
		add("PRUEBA DE ENVIO MAIL A EMISORES ELECTRONICOS","TEST ENVIO CORREO?",testEnvioEmisorCorreo());




		
		
		// Values are shown as read, with no masking.
		add("OTRAS CONFIGURACIONES","app.debug",Util.getParamConfig("app.debug"));
		add("OTRAS CONFIGURACIONES","retry.intentos",Util.getParamConfig("retry.intentos"));
		add("OTRAS CONFIGURACIONES","cesion.mail",Util.getParamConfig("cesion.mail"));
				
		String oldValue="";
		// A section header is printed only when the section differs from the previous row's. For
		// rows A, A, B the output is header A, two entries, header B, one entry; a section added
		// again later would get a second header.
		for(int i=0;i<v.size();i++){
			String valores[] = (String[])v.get(i);
			if (!valores[0].equals(oldValue) )
				System.out.println("\n-"+valores[0]);
			System.out.println("    "+valores[1]+": "+valores[2]);
			oldValue=valores[0];
		}
	}
	/**
	 * value+"" turns a null value into the text "null", so the printing loop never sees a null
	 * cell.
	 */
	public static void add(String seccion,String name,String value){
		String a[] = new String[3];
		a[0]=seccion;
		a[1]=name;
		a[2]=value+"";
		v.add(a);
	}
	/**
	 * Reports failure only when Database.getConnection returns null; an exception from that call
	 * is not caught here.
	 */
	public static String testBD(){
		if (Database.getConnection() == null)
			return "No se pudo conectar a la BD";
		return "OK";
	}
	public static String testKeystore(){
		Object keystore = Database.getKeystore();
		if (keystore == null)
			return "No hay keystore en la BD";
		return "OK";
	}
	/**
	 * Checks the property first so that a missing server setting is reported instead of a token
	 * request being attempted; a null token means authentication failed.
	 */
	public static String testSII(){
		if(!checkProperty("sii.server"))
			return "Falta configurar propiedad sii.server";
		SII sii = new SII();
		sii.init();
		String token = sii.getToken("");
		if(token==null)
			return "No se pudo obtener Token";		
		return "OK";
	}
	/**
	 * Same sequence as testSII, but uses initBoleta and getTokenBoleta with the boleta token
	 * server property.
	 */
	public static String testSIIBoleta(){
		if(!checkProperty("sii.server.boleta.token"))
			return "Falta configurar propiedad sii.server.boleta.token";
		SII sii = new SII();
		sii.initBoleta();
		String token = sii.getTokenBoleta("");
		if(token==null)
			return "No se pudo obtener Token";		
		return "OK";
	}
	/**
	 * Returns the message for the first missing property in check order, or "OK" when all are set.
	 */
	public static String testLecturaCorreoProp(){
		if(!checkProperty("mail.host"))
			return "Falta configurar propiedad mail.host";
		if(!checkProperty("mail.user"))
			return "Falta configurar propiedad mail.user";
		if(!checkProperty("mail.pass"))
			return "Falta configurar propiedad mail.pass";
		if(!checkProperty("mail.host.ssl"))
			return "Falta configurar propiedad mail.host.ssl";
		if(!checkProperty("mail.host.ssl.port"))
			return "Falta configurar propiedad mail.host.ssl.port";
		return "OK";
	}
	/**
	 * Same first-missing-property rule as testLecturaCorreoProp, applied to the keys used for mail
	 * with other companies.
	 */
	public static String testLecturaCorreoIntercambioProp(){
		if(!checkProperty("mail.intercambio.host"))
			return "Falta configurar propiedad mail.intercambio.host";
		if(!checkProperty("mail.intercambio.user"))
			return "Falta configurar propiedad mail.intercambio.user";
		if(!checkProperty("mail.intercambio.pass"))
			return "Falta configurar propiedad mail.intercambio.pass";
		if(!checkProperty("mail.intercambio.host.ssl"))
			return "Falta configurar propiedad mail.intercambio.host.ssl";
		if(!checkProperty("mail.intercambio.host.ssl.port"))
			return "Falta configurar propiedad mail.intercambio.host.ssl.port";
		return "OK";
	}
	public static String testEnvioCorreoProp(){
		if(!checkProperty("receptor.mail.host"))
			return "Falta configurar receptor.mail.host";
		if(!checkProperty("receptor.mail.user"))
			return "Falta configurar receptor.mail.user";
		if(!checkProperty("receptor.mail.pass"))
			return "Falta configurar receptor.mail.pass";
		if(!checkProperty("mail.host.starttls"))
			return "Falta configurar propiedad mail.host.starttls";
		if(!checkProperty("mail.host.starttls.port"))
			return "Falta configurar propiedad mail.host.starttls.port";
		return "OK";
	}
	/**
	 * Besides the connection settings, also requires the subject and content property of each of
	 * the three emisor mail kinds; it stops at the first one missing.
	 */
	public static String testEnvioCorreoEmisorProp(){
		if(!checkProperty("emisor.mail.host"))
			return "Falta configurar emisor.mail.host";
		if(!checkProperty("emisor.mail.user"))
			return "Falta configurar emisor.mail.user";
		if(!checkProperty("emisor.mail.pass"))
			return "Falta configurar emisor.mail.pass";
		if(!checkProperty("emisor.mail.host.type"))
			return "Falta configurar emisor.mail.host.type";
		if(!checkProperty("emisor.mail.host.starttls"))
			return "Falta configurar propiedad emisor.mail.host.starttls";
		if(!checkProperty("emisor.mail.host.starttls.port"))
			return "Falta configurar propiedad emisor.mail.host.starttls.port";
		if(!checkProperty("emisor.mail.acuse.subject"))
			return "Falta configurar propiedad emisor.mail.acuse.subject";
		if(!checkProperty("emisor.mail.rev.subject"))
			return "Falta configurar propiedad emisor.mail.rev.subject";
		if(!checkProperty("emisor.mail.recibo.subject"))
			return "Falta configurar propiedad emisor.mail.recibo.subject";
		if(!checkProperty("emisor.mail.acuse.content"))
			return "Falta configurar propiedad emisor.mail.acuse.content";
		if(!checkProperty("emisor.mail.rev.content"))
			return "Falta configurar propiedad emisor.mail.rev.content";
		if(!checkProperty("emisor.mail.recibo.content"))
			return "Falta configurar propiedad emisor.mail.recibo.content";
		return "OK";
	}
	/**
	 * Requires both the receptor subject and content properties, reporting the first one missing.
	 */
	public static String testEnvioCorreoProp2(){
		if(!checkProperty("receptor.mail.subject"))
			return "Falta configurar propiedad receptor.mail.subject";
		if(!checkProperty("receptor.mail.content"))
			return "Falta configurar propiedad receptor.mail.content";
		return "OK";
	}
	/**
	 * Answers "SI" only when both properties exist; a value such as "false" still counts as
	 * present.
	 */
	public static String testEnvioCorreoSeguro(){
		if(checkProperty("mail.host.starttls") && checkProperty("mail.host.starttls.port"))
			return "SI";
		return "NO";
	}
	public static String testEnvioCorreoEmisorSeguro(){
		if(checkProperty("emisor.mail.host.starttls") && checkProperty("emisor.mail.host.starttls.port"))
			return "SI";
		return "NO";
	}	
	public static String testLecturaCorreoSeguro(){
		if(checkProperty("mail.host.ssl") && checkProperty("mail.host.ssl.port"))
			return "SI";
		return "NO";
	}
	public static String testLecturaCorreoIntercambioSeguro(){
		if(checkProperty("mail.intercambio.host.ssl") && checkProperty("mail.intercambio.host.ssl.port"))
			return "SI";
		return "NO";
	}
	/**
	 * Sends a real message through EnvioEmailReceptor with placeholder header values; any
	 * exception, including from configuration lookups, yields "NO" and is not printed.
	 */
	public static String testEnvioCorreo(){
		try{
			String[] mailTo = {Util.getParamConfig("receptor.mail.from")};
			String headerXml="<Folio>0000</Folio><TipoDTE>00</TipoDTE><RutEmisor>00-0</RutEmisor><RutReceptor>00-0</RutReceptor><FchEmis>0-0-0</FchEmis><RznSoc>xyz</RznSoc><RznSocRecep>xyz</RznSocRecep>";
			EnvioEmailReceptor.postMail(mailTo,
						"[Random Factura Electronica] Prueba Envio Correo a Receptor",
						"Texto de Prueba",
						Util.getParamConfig("receptor.mail.from"),
						headerXml);
			return "SI";
		}catch(Exception e){
			return "NO";
		}
	}
	/**
	 * Success means Mail.main returned without throwing; the exception's stack trace is printed
	 * before "NO" is returned.
	 */
	public static String testLecturaCorreo(){
		try{
			Mail.main(Util.getParamConfig("mail.host"),
						Util.getParamConfig("mail.user"),
						Util.getParamConfig("mail.pass"),
						Util.getParamConfig("mail.store.protocol"),
						true);			
			return "SI";
		}catch(Exception e){
			e.printStackTrace();
			return "NO";
		}
	}
	public static String testLecturaCorreoIntercambio(){
		try{
			MailIntercambio.main(Util.getParamConfig("mail.intercambio.host"),
						Util.getParamConfig("mail.intercambio.user"),
						Util.getParamConfig("mail.intercambio.pass"),
						Util.getParamConfig("mail.intercambio.store.protocol"),
						true);			
			return "SI";
		}catch(Exception e){
			e.printStackTrace();
			return "NO";
		}
	}
	/**
	 * Passes the starttls port as the SMTP port together with the host type, cc, bcc and a fixed
	 * attachment name; any exception is printed and yields "NO".
	 */
	public static String testEnvioEmisorCorreo(){
		try{
			String[] mailTo = {Util.getParamConfig("emisor.mail.from")};
			String headerXml="<Folio>0000</Folio><TipoDTE>00</TipoDTE><RutEmisor>00-0</RutEmisor><RutReceptor>00-0</RutReceptor><FchEmis>0-0-0</FchEmis><RznSoc>xyz</RznSoc><RznSocRecep>xyz</RznSocRecep>";
			EnvioEmailEmisor.postMail(mailTo,
						"[Random Factura Electronica] Prueba Envio Correo a Emisor",
						"Texto de Prueba",
						Util.getParamConfig("emisor.mail.from"),
                        headerXml,
                        Util.getParamConfig("emisor.mail.host"),
        				Util.getParamConfig("emisor.mail.user"),
        				Util.getParamConfig("emisor.mail.pass"),
        				Util.getParamConfig("emisor.mail.host.starttls.port"),
                     	Util.getParamConfig("emisor.mail.cc"),
        				Util.getParamConfig("emisor.mail.bcc"),
        				"prueba.txt",
        				Util.getParamConfig("emisor.mail.host.type"),
        				Util.getParamConfig("emisor.mail.host.starttls"));
			return "SI";
		}catch(Exception e){
			e.printStackTrace();
			return "NO";
		}
	}
		public static String testPropiedades() {
		return "";
	}
	/**
	 * Prints name:true or name:false and returns whether the property is set.
	 */
	public static boolean testPropiedad(String name){
		boolean exist = checkProperty(name);
		if(exist)
			System.out.println("   "+name+":"+exist);
		else 	
			System.out.println("   "+name+":"+exist);
		return exist;			
	}
	/**
	 * A property counts as set whenever getParamConfig returns non-null, so an empty value passes.
	 */
	public static boolean checkProperty(String name){
		if(Util.getParamConfig(name)==null) return false; else return true;
	}
	public static String getVersion(){
		Properties prop = new Properties();
	    try {
	        //load a properties file from class path, inside static method
	        InputStream in = ClassLoader.getSystemResourceAsStream("buildnumber.properties");
	        if(in != null)
	        	prop.load(in);
	    }
	    catch (IOException ex) {
	    	ex.printStackTrace();  
	    }
	    // When the file is absent or fails to load, both lookups return null and the result is the
	    // text "null.null".
	    return prop.getProperty("build.number")+"."+prop.getProperty("build.timestamp");
	}
}
