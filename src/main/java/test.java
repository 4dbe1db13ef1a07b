/*
 * Processes one stored document by id, given the config, empresa and id arguments. When app.pais
 * is set, only PERU is handled: the XML from Database.getDT is uploaded with AceptaPeru if
 * app.acepta.ip is set, otherwise written to app.folder.xml as id.xml, and the response is stored
 * with saveRespPe. Without app.pais, the document's TED is signed with a CAF key, the document
 * itself is signed, and the result is saved with its barcode.
 */
import cl.random.dte.DTE;
import cl.random.dte.Database;
import cl.random.dte.TED;
import cl.random.dte.barcode.Barcode;
import cl.random.dte.dispatch.AceptaPeru;
import cl.random.dte.util.Config;
import cl.random.dte.util.Util;

import java.io.FileOutputStream;

import org.apache.log4j.Logger;

class test
{
	static Logger logger = Logger.getLogger( test.class.getName() );

	public static void main(String[] args) throws Exception
	{			
		String VERSION = "8";
		String config = args[0];
		String empresa = args[1];
		// At least three arguments are required.
		String id = args[2];
		
		Config.init(config,empresa);

		logger.info("Ejecutando Generacion DTE con ID "+id);
		String PAIS = Util.getParamConfig("app.pais");
		if (PAIS != null && PAIS.length() > 0){
			System.out.println("PAIS="+PAIS);			
			if (PAIS.equals("PERU")){
				String aceptaIP = Util.getParamConfig("app.acepta.ip");
				String aceptaPathXML = Util.getParamConfig("app.folder.xml");
				
				String[] datos = Database.getDT(id);
				String xml = datos[1];

				if (aceptaIP != null && aceptaIP.length() > 0){					

					// An optional fourth argument is passed to uploadFile as flujo; without it,
					// null is passed.
					if (args.length>3){
						String flujo = args[3];
						System.out.println("Enviando a acepta...");	
						System.out.println("IP="+aceptaIP);
						String response = new AceptaPeru(aceptaIP).uploadFile(xml,flujo);
						System.out.println("resp="+response);
						Database.saveRespPe(id, response);	

					} else {
						System.out.println("Enviando a acepta...");	
						System.out.println("IP="+aceptaIP);
						String response = new AceptaPeru(aceptaIP).uploadFile(xml,null);
						System.out.println("resp="+response);
						Database.saveRespPe(id, response);	
					}
					
				}else if (aceptaPathXML != null && aceptaPathXML.length() > 0){
					System.out.println("copiando a carpeta...");	
					System.out.println("carpeta="+aceptaPathXML);
					
					String response;
					try(FileOutputStream fos=new FileOutputStream(aceptaPathXML+"/"+id+".xml")){
						fos.write(xml.getBytes());
						// The stored response is pipe-delimited with "OK" or "ERROR" as its first
						// field, so the file branch records results in the same form as the upload
						// branch.
						response = "OK|||||||||||||| ";
					} catch (Exception e){
						e.printStackTrace();
						response = "ERROR||||||Error en generaci\u00f3n de archivo| ";
					}
					
					System.out.println("resp="+response);
					Database.saveRespPe(id, response);	
				}
			}else{
				System.out.println("Pais no Soportado");
			}
		} else {
	
			String datos[] = Database.getDT(id);
			String xml = datos[1];
			// Fields 2 to 5 from getDT are passed unchanged to saveDTE.
			String venta1 = datos[2];
			String venta2 = datos[3];
			String venta3 = datos[4];
			String venta4 = datos[5];
			DTE firma = new DTE(xml);
	
			System.out.println("xml="+xml);
			String maxdetalle = Util.getParamConfig("app.check.maxdetalle");
	
			if (maxdetalle != null && maxdetalle.length() > 0 && maxdetalle.equals("true"))
			{
				System.out.println("maxdetalle="+maxdetalle);
				logger.info("maxdetalle "+maxdetalle);
				String maximo = Util.getParamConfig("app.check.max_permitido");
				
				if (maximo != null && maximo.length() > 0){
	
				}
			}
			
			TED ted = firma.getTED();
			// The TED is signed with the key chosen by its RE, TD and D values before it is put
			// back and the whole document is signed, so the document signature covers the signed
			// TED.
			ted.sign(Database.getCAFSK(ted.get("RE"),ted.get("TD"),ted.get("D")));
			Barcode timbre = ted.getBarcode();
			firma.setTED(ted);
			firma.sign();
			Database.saveDTE(id,firma.toString(),timbre.toString(),venta1,venta2,venta3,venta4);
		}
		
		logger.info("Finalizando Generacion DTE con ID "+id);
	}
}
