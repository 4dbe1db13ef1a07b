/*
 * Queries the status of one submission, identified by track id, through the SII boleta service and
 * prints the result. main initializes Config for the company and reads the company RUT from
 * Database. It then gets a boleta token and fetches the status as JSON, converts it to XML, parses
 * it with RespuestaSIIBoleta and prints four fields of each returned entry. glosaEstado maps a
 * three-letter status code to a Spanish description.
 */
import cl.random.dte.Database;
import cl.random.dte.dispatch.RespuestaSIIBoleta;
import cl.random.dte.dispatch.SII;
import cl.random.dte.util.Config;

import java.util.Vector;

import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.json.XML;

class GetEstadoBoleta {
	static Logger logger = Logger.getLogger(GetEstadoBoleta.class.getName());

	/**
	 * Returns the description for a listed code and the empty string for any other; the codes are
	 * distinct, so at most one branch assigns. A null codigo throws NullPointerException.
	 */
	public static String glosaEstado(String codigo){
		String glosa="";
		if(codigo.equals("REC")) glosa="Envio recibido";
		if(codigo.equals("EPR")) glosa="ENVIO PROCESADO";
		if(codigo.equals("CRT")) glosa="Caratula OK";
		if(codigo.equals("FOK")) glosa="Firma de Envio Validada";
		if(codigo.equals("PRD")) glosa="Envio en Proceso";
		if(codigo.equals("RCH")) glosa="Rechazado por errores en informacion";
		if(codigo.equals("RCO")) glosa="Rechazado por consistencia";
		if(codigo.equals("VOF")) glosa="No se encontro el archivo .xml";
		if(codigo.equals("RFR")) glosa="Rechazado por error en firma";
		if(codigo.equals("RPR")) glosa="Aceptado con Reparos";
		if(codigo.equals("RPT")) glosa="Envio Repetido Rechazado";
		if(codigo.equals("RSC")) glosa="Rechazado por Schema";
		if(codigo.equals("SOK")) glosa="Schema Validado";
		if(codigo.equals("RCT")) glosa="Rechazado por Error en Caratula";				
		return glosa;
	}

	public static void main(String[] args) throws Exception {
		// Expects three arguments: config path, company id and track id. Fewer throws
		// ArrayIndexOutOfBoundsException before the try block.
		// Estado de Boleta
		String configPath=args[0];
		String idEmpresa=args[1];
		String trackId=args[2];
		
		// Runs outside the try block, so a configuration failure propagates out of main instead of
		// being logged.
		Config.init(configPath,idEmpresa);
		try{
			String rutEmpresa=(String)Database.getConfigP().get("RUT");		
			SII sii = new SII();
			sii.initBoleta();			
			String token = sii.getTokenBoleta("");
			String data_estado = sii.getEstadoBoleta_Service(token, rutEmpresa, trackId);
			// A null response ends the program with nothing printed.
			if(data_estado==null){
				return;
			}else{
				try{
					JSONObject jObj = new JSONObject(data_estado);
					String xmlJSONObj = XML.toString(jObj);
					// XML.toString on an object with no tag name emits its keys as sibling
					// elements, so this wrapper gives the parser a single root element.
					xmlJSONObj="<EstadoBoleta>"+xmlJSONObj+"</EstadoBoleta>";
					System.out.println(xmlJSONObj);
					RespuestaSIIBoleta respuesta = new RespuestaSIIBoleta(xmlJSONObj,"DTE");
					
					Vector arregloDtesSobre = respuesta.getAllDte();
					System.out.println("--->"+arregloDtesSobre.size());
					
					
					for(int i =0;i<arregloDtesSobre.size();i++){
						// Each entry is cast to a String array; indexes 0 to 3 are printed, so
						// each array needs at least four elements.
						String dato[] = (String[])arregloDtesSobre.get(i);
						System.out.println("ESTADO="+dato[0]+", "+dato[1]+", "+dato[2]+", "+dato[3]+" ");
						
					}
					
				}catch(Exception e){
					// Any conversion or parse failure is reported only by this message, with no
					// stack trace.
					System.out.println("Error en lectura");
				}
			}
			
		}catch(Exception e){
			logger.error("Error: "+e);
			System.out.println("Error");
			e.printStackTrace();	
		}
		
	}
}
