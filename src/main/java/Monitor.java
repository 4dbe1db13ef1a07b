/*
 * Runs a polling loop that, for each configured company, reads mail on some passes, checks one
 * pending boleta batch status and takes the next queued request from Database, then builds, signs,
 * stores and sends the matching envelope. main configures and locks each company, then either
 * processes one given request directly (when four arguments are given) or starts the background
 * thread through init. procesa sets Config.empresa before each company's work, and procesaPeticion
 * and procesaPeticionEstadoBoleta rely on that shared static state. token and token_boleta are
 * cached across requests and cleared when a reply marks them expired, so a later request fetches a
 * new one.
 */
import cl.random.dte.Cesion;
import cl.random.dte.DTEReceptor;
import cl.random.dte.Database;
import cl.random.dte.Libro;
import cl.random.dte.LibroBoleta;
import cl.random.dte.LibroConsumoFolio;
import cl.random.dte.LibroGuia;
import cl.random.dte.RespEnvio;
import cl.random.dte.SetBoleta;
import cl.random.dte.SetDTE;
import cl.random.dte.Sobre;
import cl.random.dte.dispatch.RespuestaSIIBoleta;
import cl.random.dte.dispatch.SII;
import cl.random.dte.mail.EnvioEmail;
import cl.random.dte.mail.EnvioEmailEmisor;
import cl.random.dte.mail.EnvioEmailReceptor;
import cl.random.dte.sign.XmldSig;
import cl.random.dte.util.Config;
import cl.random.dte.util.Util;

import iaik.security.provider.IAIK;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.json.XML;

class Monitor
{
	/**
	 * Background thread started by init; it runs procesa until an exception escapes the outer try
	 * there.
	 */
	private Thread t;
	/**
	 * Base pause in milliseconds between companies: with one company and no request found the loop
	 * sleeps the full 10000 ms, otherwise a fifth of it, 2000 ms.
	 */
	long sleepTime = 10000;
	/**
	 * Cached token shared by the uploadFile, getEstadoDTE, AEC, resend and receiver paths; it
	 * stays null until the first getToken call and is set back to null whenever a reply is read as
	 * expiry, so the next use asks for a new one.
	 */
	String token = null;
	static Logger logger = Logger.getLogger(Monitor.class.getName());

	/**
	 * One SII instance is reused by procesaPeticion for every request, so its own token fields
	 * persist alongside the ones cached here; procesaPeticionEstadoBoleta builds its own local
	 * instance instead.
	 */
	SII sii = new SII();
	
	/**
	 * Company codes to poll, filled once by main before the thread starts; it is static so main
	 * can fill it before any Monitor exists.
	 */
	static Vector lista_empresa = new Vector();
	static Hashtable lista_token= new Hashtable();
	boolean boletaElect = true;
	/**
	 * Cached token for uploadFileBoleta and getEstadoBoleta_Service, kept apart from token; it is
	 * only fetched again when null, after an expiry status, or when a status query returns null.
	 */
	String token_boleta = null;

	/**
	 * Starts procesa on a new thread and returns at once, so main returns right after calling it
	 * while polling goes on in the background.
	 */
	void init()
	{
		t = new Thread
		(
			new Runnable()
			{
				public void run()
				{
					procesa();
				}
			}
		);

		t.start();
	}

	/**
	 * Does one-time set-up, then loops forever over all companies; each company's work runs in its
	 * own try so one failure only skips that company for the current pass.
	 */
	public void procesa()
	{
		try
		{
			System.out.println("Iniciando...");
			
			System.out.println("signer.init()");
			// Registers the IAIK security provider once before any signing or connection made in
			// the loop.
			IAIK.addAsProvider(true);

			// A missing or empty app.process.total keeps the default; a non-numeric one is caught
			// and also falls back to 30.
			String strTotal = Util.getParamConfig("app.process.total");
			// Mail is read on passes where cont % iTotal == 1. With the default 30 that is passes
			// 1, 31, 61 and so on. A value of 1 never gives remainder 1, so mail is never read. A
			// value of 0 throws ArithmeticException on every pass, so no company is processed.
			int iTotal = 30;

			if(strTotal != null && strTotal.length() > 0)
			{
				try
				{
					iTotal = Integer.parseInt(strTotal);
				}
				catch(Exception ex)
				{
					System.out.println("Valor de app.process.total invalido. app.process.total igual 5");
					logger.debug("Valor de app.process.total invalido. app.process.total igual 5");
					iTotal = 30;
				}
			}

			System.out.println("app.process.total=" + iTotal);
			logger.debug("app.process.total=" + iTotal);
			// BUSCA FOLIOS SIN TOKEN
			System.out.println("Revisando peticiones sin token...");
				
			String strFechaIni = Util.getParamConfig("app.sintoken.fecha_ini");

			// Each app.sintoken key falls back to a fixed default when missing or empty, so the
			// range below is always set.
			if(strFechaIni == null || strFechaIni.length() == 0)
			{
				strFechaIni = "20221025";
			}

			String strFechaFin = Util.getParamConfig("app.sintoken.fecha_fin");

			if(strFechaFin == null || strFechaFin.length() == 0)
			{
				strFechaFin = "20221027";
			}

			String strNoRevisar = Util.getParamConfig("app.sintoken.no_revisar");

			if(strNoRevisar == null || strNoRevisar.length() == 0)
			{
				strNoRevisar = "false";
			}

			System.out.println("no_revisar=" + strNoRevisar);

			// Unless no_revisar is exactly "true", counts rows in the range with
			// getPATCHTLS12_noenviados, updates them only when that count is above zero, then
			// counts again so the log shows how many are still pending.
			if(!strNoRevisar.equals("true"))
			{
				System.out.println("===========================");
				System.out.println("Revisando en periodo=" + strFechaIni + ", al " + strFechaFin);

				int totalSIN = Database.getPATCHTLS12_noenviados(strFechaIni, strFechaFin);
				System.out.println("Total sin token=" + totalSIN);
				
				if(totalSIN > 0)
				{
					Database.updatePATCHTLS12_noenviados(strFechaIni, strFechaFin);	
				}

				int totalSIN_2 = Database.getPATCHTLS12_noenviados(strFechaIni, strFechaFin);
				System.out.println("pendientes de actualizar=" + totalSIN_2);

				System.out.println("PROCESO TERMINADO");
				System.out.println("===========================");
			}

			// Counts full passes over all companies starting from 1, so with iTotal above 1 the
			// very first pass already reads mail.
			int cont = 1;

			// An exception in the set-up above, or an interrupted sleep, reaches the catch at the
			// end of procesa. That ends the thread and stops all further polling.
			while(true)
			{
				// Companies are visited in list order; the list is fixed by main and not reloaded
				// while the loop runs.
				for(int i=0;i<lista_empresa.size();i++)
				{	

					String empresa = (String)lista_empresa.get(i);
					String idPet = null;
					// A request that throws is logged here, and the loop goes on with the next
					// company and the next pass.
					try
					{

						// Config.empresa and the log set-up must change before any Database or
						// Config call of this iteration, since those calls take the current
						// company from Config.
						Config.empresa = empresa;
						Config.configureLog();


						if(cont%iTotal==1)
						{
							String input[] = {Config.random_conf,Config.empresa};

							// Each channel is read only when readMail returns true for the
							// company, instance and channel, and freeMail is called after the
							// reader returns; SII and REC are checked separately, so one can run
							// without the other.
							if(Database.readMail(Config.empresa,Config.getInstanciaConf(),"SII"))
							{
								System.out.println("(" + empresa + ") LECTURA CORREO SII");
								System.out.println(Config.getInstanciaConf() + " en SII");
								// mail and mailIntercambio are started through their main methods
								// with the config path and company code as arguments.
								mail.main(input);
								Database.freeMail(Config.empresa,Config.getInstanciaConf(),"SII");					
							}

							if(Database.readMail(Config.empresa,Config.getInstanciaConf(),"REC"))
							{
								System.out.println("(" + empresa + ") LECTURA CORREO INTERCAMBIO");
								System.out.println(Config.getInstanciaConf() + " en REC");
								mailIntercambio.main(input);
								Database.freeMail(Config.empresa,Config.getInstanciaConf(),"REC");
							}
						
						}

						// REVISA BOLETAS

						String fechaEstadoBoletas = Util.getFechaMinEstadoBoletas();

						String idEnvio_boleta = Database.getIdEnvioBoletaPendiente(Config.empresa,fechaEstadoBoletas);

						System.out.println("getIdEnvioBoletaPendiente (desde=" + fechaEstadoBoletas + ")=" + idEnvio_boleta);

						if(idEnvio_boleta != null && idEnvio_boleta.length()>0)
						{
							System.out.println("getIdEnvioBoletaPendiente=" + idEnvio_boleta);
							procesaPeticionEstadoBoleta(idEnvio_boleta);
						}

						// getNextPeticion returns id, type and retry id in that order; a null id
						// means nothing is queued, and that null also picks the longer sleep
						// below.
						String[] result = Database.getNextPeticion();
						// IDPET, IDTIPO, REINTENTO
						idPet = result[0];
						String idTipo = result[1];
						String reintento = result[2];

						if(idPet != null) {
							procesaPeticion(idPet,idTipo,reintento);
						}
					}
					catch(Exception ex)
					{
						logger.error("Exception", ex);
					}
					System.out.println("(" + Config.empresa + ") Esperando (" + cont + ") ...");

					// Example with sleepTime 10000: one company with no request waits 10000 ms;
					// one company that just handled a request, or any company in a multi-company
					// list, waits 2000 ms, so a busy single queue drains faster.
					if(lista_empresa.size() == 1)
					{
						if(idPet == null) {
							Thread.sleep(sleepTime);	
						}else{
							Thread.sleep(sleepTime/5);
						}
					}else{
						Thread.sleep(sleepTime/5);
					}
				}
					// Advances once per full pass over every company, not once per company, so
					// mail timing is the same for all of them.
					cont++;
				
			}

		}
		catch(Exception ex)
		{
			logger.error("Exception", ex);
		}
	}

	/**
	 * Queries the status of one sent batch by id, turns the JSON reply into XML wrapped in
	 * EstadoBoleta so RespuestaSIIBoleta can parse it, and saves the first entry's state with all
	 * entries through saveRespSii. A null reply only refreshes token_boleta, so the same id stays
	 * pending for a later pass. Errors are logged and not rethrown, so the caller's loop goes on.
	 */
	public void procesaPeticionEstadoBoleta(String idEnvio) throws Exception
	{
		try
		{
			// The RUT from getConfigP names the issuer in the status query.
			Hashtable pConfig = Database.getConfigP();

			String rutEmisor = (String)pConfig.get("RUT");

			

			SII sii = new SII();
			sii.initBoleta();

			System.out.println("Envio Boleta nuevo4...");
			sii.initBoleta();

			// The cached token_boleta is reused; a new one is fetched only when none is cached.
			if(token_boleta == null)
				token_boleta = sii.getTokenBoleta("");

			String respSII = sii.getEstadoBoleta_Service(token_boleta,rutEmisor,idEnvio);

			System.out.println(respSII);

			if(respSII != null)
			{
				try
				{
					// org.json's XML.toString turns JSON keys into elements; the EstadoBoleta
					// wrapper gives the result a single root element.
					JSONObject respJSON = new JSONObject(respSII);
					String respXML = XML.toString(respJSON);
					String respSII_all = "<EstadoBoleta>" + respXML + "</EstadoBoleta>";

					System.out.println(respSII_all);

					RespuestaSIIBoleta resp = new RespuestaSIIBoleta(respSII_all,"DTE");

					Vector dtes = resp.getAllDte();

					System.out.println("--->" + dtes.size());

					for(int i=0;i<dtes.size();i++)
					{
						String[] dato = (String[])dtes.get(i);
						System.out.println("ESTADO=" + dato[0] + ", " + dato[1] + ", " + dato[2] + ", " + dato[3] + " ");
					}

					// The general state is index 2 of the first row: "0" is stored as "EPR - Envio
					// Procesado" and any other value as it is. With no rows nothing is saved and
					// the batch stays pending.
					if(dtes.size()>0)
					{
						String[] dato = (String[])dtes.get(0);
						String estadoGeneral = dato[2];

						if(estadoGeneral.equals("0"))
							estadoGeneral = "EPR - Envio Procesado";
						Database.saveRespSii(idEnvio,estadoGeneral,dtes,"DTE",respSII_all,"SII_REV");
					}
				}
				catch(Exception ex)
				{
					// Any parse or save failure in the block above records "SII - TrackID No
					// Existe" with an empty row list, so a reply that is not valid JSON closes the
					// batch with that state.
					System.out.println("Error en lectura");
					String estadoGeneral =  "SII - TrackID No Existe";
					Database.saveRespSii(idEnvio,estadoGeneral,new Vector(),"DTE","","SII_REV");
				}
				
			}else{
				System.out.println("Obteniendo nuevo token...");	
				token_boleta = sii.getTokenBoleta("");
				
			}
			
		}
		catch(Exception ex)
		{
			logger.error("Error: " + ex);
			System.out.println("Error");
			ex.printStackTrace();
		}
	}

	/**
	 * Handles one queued request in fixed stages: load its data by type, build the matching
	 * envelope, sign and save it, then run the sending or checking branch for that type. Most
	 * failures record a state through saveResp or saveReintento and return early; exceptions not
	 * caught inside a branch go back to the caller.
	 */
	public void procesaPeticion(String idPet, String tipo, String reintento_id) throws Exception
	{
		String empresa = Config.empresa;

		// An empty or one-character company code falls back to "01"; the value is only used when
		// queuing a new type 71 request in the type 70 branch.
		if(empresa==null || empresa.length()<2){
			empresa = "01";
		}

		System.out.println("Procesando Peticion " + idPet);
		logger.debug("Procesando Peticion " + idPet);

		if(reintento_id != null) {
			System.out.println("Procesando Reintento " + reintento_id);
			logger.debug("Procesando Reintento " + reintento_id);
		}

		Hashtable pet;
		
		// The type code picks the Database loader that fills pet; any code not listed here, such
		// as 20 to 24 or 50, goes to getPeticionSobre.
		if(tipo.equals("10") || tipo.equals("11") || tipo.equals("12") || tipo.equals("13") || tipo.equals("14") || tipo.equals("110") || tipo.equals("111"))
		{
			pet = Database.getPeticion(idPet);	
		}
		else if(tipo.equals("70"))
		{
			pet = Database.getPeticionReceptor(idPet);
		}
		else if(tipo.equals("71") || tipo.equals("72") || tipo.equals("73"))
		{
			pet = Database.getPeticionCorreo(idPet);
		}
		else if(tipo.equals("80"))
		{
			pet = Database.getPeticionReenvio(idPet);
		}
		else if(tipo.equals("81"))
		{	
			pet = Database.getPeticionEmisor(idPet);
		}
		else
			pet = Database.getPeticionSobre(idPet);

		// Every loader is read through the same keys; docs is used at once, so a pet without an
		// XML entry throws back to the caller.
		String rutEmi = (String)pet.get("RUTEMI");
		String rutEnvi = (String)pet.get("RUTENVI");
		String rutRecep = (String)pet.get("RUTRECEP");
		String fResol = (String)pet.get("FRESOL");
		String nResol = (String)pet.get("NRESOL");
		Vector docs = (Vector)pet.get("XML");
		String idEnvio = (String)pet.get("IDENVIO");
		
		logger.debug("total=" + docs.size());

		Sobre sobre = null;

		// Second mapping from type to envelope class: type 80 builds none, so nothing is signed or
		// saved for it, and codes not listed build a Libro.
		if(tipo.equals("10") || tipo.equals("11") || tipo.equals("14") || tipo.equals("110") || tipo.equals("111"))
		{
			sobre = new SetDTE( rutEmi, rutEnvi, rutRecep, fResol, nResol, docs);
		}
		else if(tipo.equals("12") || tipo.equals("13")) //BOLETA
		{	
			sobre = new SetBoleta( rutEmi, rutEnvi, rutRecep, fResol, nResol, docs);
		}
		else if(tipo.equals("20") || tipo.equals("50"))
		{
			sobre = new Libro(rutEmi, rutEnvi, rutRecep, fResol, nResol, docs);				
		}else if(tipo.equals("21"))
		{
			sobre = new LibroBoleta(rutEmi, rutEnvi, rutRecep, fResol, nResol, docs);	
		}else if(tipo.equals("22"))
		{
			sobre = new LibroConsumoFolio(rutEmi, rutEnvi, rutRecep, fResol, nResol, docs);
		}else if(tipo.equals("23"))
		{
			sobre = new LibroGuia(rutEmi, rutEnvi, rutRecep, fResol, nResol, docs);
		}else if(tipo.equals("24"))
		{
			sobre = new Cesion(rutEmi, rutEnvi, rutRecep, fResol, nResol, docs);
		}
		else if(tipo.equals("70") || tipo.equals("71") || tipo.equals("72") || tipo.equals("73"))
		{
			sobre = new DTEReceptor(rutEmi, rutEnvi, rutRecep, fResol, nResol, docs);
		}
		else if(tipo.equals("80"))
		{
			sobre = null;
		}
		else if(tipo.equals("81"))
		{
			sobre = new DTEReceptor(rutEmi, rutEnvi, rutRecep, fResol, nResol, docs);
		
		}
		else
		{
			sobre = new Libro(rutEmi, rutEnvi, rutRecep, fResol, nResol, docs);
		}

		// Stays -1 when no envelope id is saved or looked up, and is then written as "-1" in the
		// FMAESOBE rows below.
		int idSobre = -1;

		if(sobre != null)
		{
			// sign runs before any toString, so every later toString yields the signed XML that is
			// saved, sent or mailed.
			sobre.sign();
			logger.debug("total" + docs.size());
			logger.debug(sobre.toString());
			// Types 70 and 81 save no new envelope: 81 reuses the envelope id already linked to
			// the request and 70 keeps -1.
			if(!tipo.equals("70") && !tipo.equals("81"))
			{
				idSobre = Database.saveSetDTE(idPet, sobre.toString());		
			}
			if(tipo.equals("81"))
				idSobre = Database.getIdSobeFromPet(idPet);
		}

		

		// ESTO HAY QUE CONTROLARLO
		if(
			(
				(
					tipo.equals("10") || tipo.equals("11") || tipo.equals("14") || tipo.equals("110") 
					|| tipo.equals("111")
				)	
				&&  docs.size()==0
			) 
		)
		{
			// Only the SetDTE types are checked for an empty document list; an empty set records
			// -2 and skips every sending branch below.
			Database.saveResp("FMAESOBE",idSobre + "","-2","Error Grave, Sobre Vacío.",null,"SII_UPLOAD");
			System.out.println("Error Grave, Sobre Vacío.");
			logger.debug("Error Grave, Sobre Vacío.");
		}
		else
		{
			// The listed types have their own branch further down or none; the remaining ones,
			// such as 10, 14, 20, 22, 23 and 110, go through uploadFile here.
			if(
				tipo.equals("11") || tipo.equals("12")  || tipo.equals("13") || tipo.equals("21") 
				|| tipo.equals("24") || tipo.equals("50")  
				|| tipo.equals("70") || tipo.equals("71") || tipo.equals("72") || tipo.equals("73") 
				|| tipo.equals("111") || tipo.equals("80") || tipo.equals("81")
			)
			{
				// estos tipos no se suben con uploadFile
			}
			else{
				sii.init();

				if(token==null)
					token = sii.getToken("");

				if(token == null)
				{
				
					// Without a token, saveReintento records "-1"; only when it returns true is a
					// warning mail with the envelope sent, and the request then stops with a -1
					// response.
					if(Database.saveReintento(reintento_id,idPet,"-1"))
					{
						// ENVIAR MAIL AQUI
						System.out.println("Enviando Email de Aviso");
						EnvioEmail.postMail(sobre.toString());
					}
					Database.saveResp("FMAESOBE",idSobre + "","-1","No se pudo Generar Token",null,"SII_UPLOAD");
					return;
				}
		
				// Envia DTE a SII
				String resp = sii.uploadFile(token,sobre.toString(),"envio.xml");

				if(resp==null)
				{
					Database.saveResp("FMAESOBE",idSobre + "","-2","Error Grave, Respuesta SII Vacía.",null,"SII_UPLOAD");
					System.out.println("Error Grave, Respuesta SII Vacía.");
					logger.debug("Error Grave, Respuesta SII Vacía.");
					return;
				}

				// Util.get reads STATUS from the upload reply; "5" clears both cached token copies
				// so the next request asks for a new one, and this request is left to its retry
				// entry.
				String estado = Util.get(resp,"STATUS");
				System.out.println("estado=" + estado);

				if(estado.equals("5"))
				{
					System.out.println("Token Expirado");
					token=null;
					sii.token = null;
					logger.debug("Token Expirado");
					Database.saveReintento(reintento_id,idPet,"-1");
					return;
				}else{
					System.out.println("Token OK");
				}

				if(resp != null)
				{
					// The raw reply is stored, and a retry entry, when there is one, is marked
					// "0".
					Database.saveResp("FMAESOBE",idSobre + "",null,null,resp,"SII_UPLOAD");
					if(reintento_id != null)
						Database.saveReintento(reintento_id,idPet,"0");
				}
				else{
					if(Database.saveReintento(reintento_id,idPet,"-1"))
					{
						// ENVIAR MAIL AQUI
						System.out.println("Enviando Email de Aviso");
						EnvioEmail.postMail(sobre.toString());
					}

					Database.saveResp("FMAESOBE",idSobre + "","-2","No se pudo Enviar Sobre",null,"SII_UPLOAD");
				}

			}

			// uploadFileBoleta returns JSON, which is rewritten as RESPUESTA XML with STATUS,
			// TRACKID and FECHA so the same STATUS check and saveResp apply; "REC" becomes STATUS
			// "0". Example: estado "REC" with trackid "123" gives
			// <STATUS>0</STATUS><TRACKID>123</TRACKID> and then saves as accepted.
			if(tipo.equals("13"))
			{	
				System.out.println("Envio Boleta nuevo4...");
				sii.initBoleta();

				if(token_boleta == null)
					token_boleta = sii.getTokenBoleta("");
				
				if(token_boleta == null)
				{
				
					if(Database.saveReintento(reintento_id,idPet,"-1"))
					{
						// ENVIAR MAIL AQUI
						System.out.println("Enviando Email de Aviso");
						EnvioEmail.postMail(sobre.toString());
					}
					Database.saveResp("FMAESOBE",idSobre + "","-1","No se pudo Generar Token Boleta",null,"SII_UPLOAD");
					return;
				}
				// Envia Boleta a SII
				String resp = sii.uploadFileBoleta(token_boleta,sobre.toString(),"envio.xml");

				if(resp != null)
				{

					JSONObject respJSON = new JSONObject(resp);
					String status = respJSON.getString("estado");

					if(status.equals("REC")){
						status = "0";
					}

					resp = "<RESPUESTA><STATUS>" + status + "</STATUS><TRACKID>" + respJSON.getString("trackid") + "</TRACKID><FECHA>" + respJSON.getString("fecha_recepcion") + "</FECHA></RESPUESTA>";
					System.out.println("trackid=" + respJSON.getString("trackid"));
				}

				if(resp==null)
				{
					Database.saveResp("FMAESOBE",idSobre + "","-2","Error Grave, Respuesta SII Vacía.",null,"SII_UPLOAD");
					System.out.println("Error Grave, Respuesta SII Vacía.");
					logger.debug("Error Grave, Respuesta SII Vacía.");
					return;
				}

				String estado = Util.get(resp,"STATUS");
				System.out.println("estado=" + estado);

				// Unlike the uploadFile path, expiry here leads to one immediate retry with a
				// fresh token; a missing token, a null retry reply or a second "5" marks the retry
				// entry "-1" and stops.
				if(estado.equals("5"))
				{
					System.out.println("Token Expirado");
					token_boleta=null;
					sii.token_boleta = null;
					logger.debug("Token Expirado");
					System.out.println("Obteniendo nuevo token y reintentando...");
					token_boleta = sii.getTokenBoleta("");

					if(token_boleta == null)
					{
						Database.saveReintento(reintento_id,idPet,"-1");
						return;
					}
					
					// REINTENTA
					String resp2 = sii.uploadFileBoleta(token_boleta,sobre.toString(),"envio.xml");


					if(resp2 == null)
					{
						token_boleta=null;
						Database.saveReintento(reintento_id,idPet,"-1");
						return;		
					}

					JSONObject respJSON = new JSONObject(resp2);
					String statusj = respJSON.getString("estado");

					if(statusj.equals("REC")){
						statusj = "0";
					}

					resp = "<RESPUESTA><STATUS>" + statusj + "</STATUS><TRACKID>" + respJSON.getString("trackid") + "</TRACKID><FECHA>" + respJSON.getString("fecha_recepcion") + "</FECHA></RESPUESTA>";
					System.out.println("trackid=" + respJSON.getString("trackid"));

					String estado2 = Util.get(resp,"STATUS");

					if(estado2.equals("5"))	
					{
						System.out.println("Token Expirado Nuevamente");
						token_boleta=null;
						sii.token_boleta = null;
						Database.saveReintento(reintento_id,idPet,"-1");
						return;
					}
					
				}

				System.out.println("Token OK");

				if(resp != null)
				{
					Database.saveResp("FMAESOBE",idSobre + "",null,null,resp,"SII_UPLOAD");
					if(reintento_id != null)
						Database.saveReintento(reintento_id,idPet,"0");
				}
				else{
					if(Database.saveReintento(reintento_id,idPet,"-1"))
					{
						// ENVIAR MAIL AQUI
						System.out.println("Enviando Email de Aviso");
						EnvioEmail.postMail(sobre.toString());
					}

					Database.saveResp("FMAESOBE",idSobre + "","-2","No se pudo Enviar Sobre",null,"SII_UPLOAD");
				}
					
			}


			// Checks each Detalle entry of the signed book one at a time with getEstadoDTE,
			// collecting folio, document type, state and glosa rows, and saves them all together
			// at the end; any failed call returns before that save, so no rows are stored for the
			// request.
			if( tipo.equals("50") )
			{
				System.out.println("Validando Libro de Venta");
				logger.debug("Validando Libro de Venta");

				// Por cada estado obtenido de SII, agregar un linea
			
				String xmlLibro =  sobre.toString();

				int total = Util.xml_getTotal(xmlLibro,"Detalle");

				System.out.println("Hay " + total + " Detalles");

				Vector libros = new Vector();

				for(int i=0;i<total;i++)
				{
					System.out.println("Procesando: " + i);

					String xml = Util.xml_get(xmlLibro,"Detalle",i);
					System.out.println("Procesando: " + xml);

					sii.init();

					// The token is fetched only when none is cached, so normally one fetch serves
					// every entry in the loop.
					if(token==null)
						token = sii.getToken("");

					if(token == null)
					{
						if(Database.saveReintento(reintento_id,idPet,"-1"))
						{
						}
						Database.saveResp("FMAESOBE",idSobre + "","-1","No se pudo Generar Token",null,"SII_UPLOAD");
						return;
					}
			
					String rutEmisor = Util.xml_get(xmlLibro,"RutEmisorLibro");
					String rutEnvia = Util.xml_get(xmlLibro,"RutEnvia");

					// Consulta estado del DTE en SII
					String resp = null;

					try
					{
						resp = sii.getEstadoDTE(token,xml,rutEmisor,rutEnvia);
					}
					catch(Exception ex)
					{
						resp = null;
						logger.error("Exception", ex);
					}

					if(resp==null || resp.length() == 0)
					{
						System.out.println("Web Service de Comsulta getEstadoDTE caido.");
						logger.debug("Web Service de Comsulta getEstadoDTE caido.");
						if(Database.saveReintento(reintento_id,idPet,"-1"))
						{
							// ENVIAR MAIL AQUI
							System.out.println("Enviando Email de Aviso");
							EnvioEmail.postMail(sobre.toString());
						}
						Database.saveResp("FMAESOBE",idSobre + "","-2","Error en Web Service de Consulta",null,"SII_UPLOAD");
						return;
					}

					System.out.println("Web Service de Comsulta getEstadoDTE ok.");
					System.out.println("resp==" + resp + ".");

					String estado = Util.xml_get(resp,"ESTADO");
					String glosa = Util.xml_get(resp,"GLOSA_ESTADO");
					System.out.println("estado=" + estado);

					// For this query a state of "1" is read as token expiry.
					if(estado.equals("1"))
					{
						System.out.println("Token Expirado");
						token=null;
						sii.token = null;
						logger.debug("Token Expirado");
						Database.saveReintento(reintento_id,idPet,"-1");
						return;
					}else{
						System.out.println("Token OK");
					}

					if(resp != null)
					{
						String tipoDoc = Util.xml_get(xml,"TpoDoc");
						String folio = Util.xml_get(xml,"NroDoc");


						libros.add(new String[]{folio,tipoDoc,estado,glosa});
					}
				}

				// The rows are saved under the ids "0" and "0" rather than an envelope id.
				Database.saveRespSii("0","0",libros,"DTE","","SII_REV");
			}

			

			// For types 11 and 111 the signed envelope is mailed to the receiver, and the result
			// is stored under REC_SMTP as "0" or as "-1" with the exception's message, or its
			// toString when the message is null.
			if(tipo.equals("11") || tipo.equals("111"))
			{
				System.out.println("Enviando correo a Receptor Electronico");
				logger.debug("Enviando correo a Receptor Electronico");
					

				try
				{
					EnvioEmailReceptor.postMail(sobre.toString(),idPet);

					Database.saveResp("FMAESOBE",idSobre + "","0","El Correo fue enviado",null,"REC_SMTP");



				}
				catch(Exception ex)
				{
					ex.printStackTrace();
					String motivo = ex.toString();

					if(ex.getMessage() != null)
					{
						motivo = ex.getMessage();
					}
					Database.saveResp("FMAESOBE",idSobre + "","-1","Error en Servidor SMTP: " + motivo,null,"REC_SMTP");

				}
			}



			// ENVIO

			
			if(tipo.equals("24"))
			{
				// Type 24 goes through uploadFileAEC; any exception in this block, including a
				// failed save, is caught and recorded as -3 instead of reaching the caller.
				sii.init();
			
				try
				{
					if(token == null)
						token = sii.getToken("");

					if(token==null)
					{
						// Reintento y Enviar Mail
						if(
						Database.saveReintento(reintento_id,idPet,"-1")
						)
						{
							// ENVIAR MAIL AQUI
							System.out.println("Enviando Email de Aviso");
							EnvioEmail.postMail(sobre.toString());
						}
						Database.saveResp("FMAESOBE",idSobre + "","-1","No se pudo Generar Token",null,"SII_UPLOAD");
						return;
					}
					

				String resp = sii.uploadFileAEC(token,sobre.toString(),"envioAEC.xml");

				String estado = Util.get(resp,"STATUS");
				System.out.println("estado=" + estado);

				// A null STATUS skips the expiry check and the reply is stored as it is.
				if(estado != null)
				{
					if(estado.equals("5"))
					{
						System.out.println("Token Expirado");
						token=null;
						sii.token = null;
						logger.debug("Token Expirado");
						Database.saveReintento(reintento_id,idPet,"-1");
						return;
					}
				}
				
				System.out.println("Token OK");
				

				if(resp != null)
				{
					Database.saveResp("FMAESOBE",idSobre + "",null,null,resp,"SII_UPLOAD");
					if(reintento_id != null)
					Database.saveReintento(reintento_id,idPet,"0");
				}
				else{
					if(
						Database.saveReintento(reintento_id,idPet,"-1")
					)
					{
						// ENVIAR MAIL AQUI
						System.out.println("Enviando Email de Aviso");
						EnvioEmail.postMail(sobre.toString());
					}

					Database.saveResp("FMAESOBE",idSobre + "","-2","No se pudo Enviar Sobre",null,"SII_UPLOAD");
				}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
					logger.debug("Error en SII, no se pudo enviar");
						
					System.out.println("Error en SII, no se pudo enviar");
					
					try
					{
						Database.saveResp("FMAESOBE",idSobre + "","-3","Error en SII, no se pudo enviar",null,"SII_UPLOAD");	
					}
					catch(Exception ex2)
					{
						ex2.printStackTrace();
						logger.debug("Error en SII");
						System.out.println("Error en SII");
					}
				}
			}

			// Type 70 asks for the receiver state of one document and stores its error code
			// through updateDTERec. Once allDTERec reports the whole received envelope done, a
			// RespEnvio reply is built, saved, and queued as a new type 71 request, which a later
			// poll picks up and mails.
			if(tipo.equals("70"))
			{
				System.out.println("Revisando DTE en SII");
				logger.debug("Revisando DTE en SII");
				
				logger.debug(sobre.toString());
				System.out.println(sobre.toString());

				int idSobreRec = Database.getIdSobreRec("" + idPet);

				sii.init();

				if(token==null)
					token = sii.getToken("");

				if(token == null)
				{

					System.out.println("Error al obtener token");


					Database.updateDTERec("" + idPet,"-1","Error al obtener token de SII");


					return;
				}
			
				String xml =  sobre.toString();

				// Both RUT values read the same RUTEmisor element.
				String rutEmisor = Util.xml_get(xml,"RUTEmisor");
				String rutEnvia = Util.xml_get(xml,"RUTEmisor");

				// Consulta estado del DTE en SII
				String resp = null;

				try
				{
					resp = sii.getEstadoDTEReceptor(token,xml,rutEmisor,rutEnvia);
				}
				catch(Exception ex)
				{
					resp = null;
					logger.error("Exception", ex);

					Database.updateDTERec("" + idPet,"-1","Error al consultar webservice de SII.");

				}

				System.out.println("Web Service de Comsulta getEstadoDTE ok.");
				System.out.println("resp==" + resp + ".");

				String estado = Util.xml_get(resp,"ESTADO");
				String glosa = Util.xml_get(resp,"GLOSA_ESTADO");
				String error_codigo = Util.xml_get(resp,"ERR_CODE");
				String glosa_err = Util.xml_get(resp,"GLOSA_ERR");

				System.out.println("estado=" + estado);

				// State codes "001", "002" and "003" are read as token expiry, and the request
				// returns without recording anything.
				if(estado != null && (estado.equals("001") || estado.equals("002") || estado.equals("003")))
				{
					System.out.println("Token Expirado: " + estado);
					token=null;
					sii.token = null;

					logger.debug("Token Expirado: " + estado);
					return;
				}
				else{
					System.out.println("Token OK");
				}

				// Without an ERR_CODE nothing is recorded. Codes 10 to 15 are stored as "0", but
				// glosa_err is only cleared when the code was "0" from the start, so codes 10 to
				// 15 keep their text.
				if(resp != null && resp.length()>0 && error_codigo != null)
				{	
					if(error_codigo.equals("0"))
						glosa_err = "";

					if(
						error_codigo.equals("10") || 
						error_codigo.equals("11") || 
						error_codigo.equals("12") || 
						error_codigo.equals("13") || 
						error_codigo.equals("14") || 
						error_codigo.equals("15")
					)
					error_codigo = "0";


					

					Database.updateDTERec("" + idPet,error_codigo,glosa_err);

					if(Database.allDTERec(idSobreRec))
					{
							// REGISTRAR PETICION

							try
							{
								RespEnvio re = new RespEnvio();
								re.generaRespuesta(idSobreRec);

								String xmlRespuesta = re.toString();

								String rutRecibe = Util.xml_get(xmlRespuesta,"RutRecibe");
								
								int idCorreo = Database.saveRespFull(idSobreRec,"",xmlRespuesta);

								// Queues a type 71 request pointing at the saved reply by
								// idCorreo, with the company code from the top of this method and
								// the RutRecibe of the reply.
								Database.savePeticion(71,0,empresa,0,0,idCorreo,rutRecibe);
							}
							catch(Exception ex)
							{
								ex.printStackTrace();
								System.out.println("ERROR al generar Acuse de Recibo");
								logger.debug("ERROR al generar Acuse de Recibo");
							}

					}
				}
			}

			// Types 71 to 73 load a stored reply through its idCorreo, sign it and mail it to the
			// company registered for its RutRecibe. Type 71 signs the stored XML as it is, 72
			// first wraps it in a RespuestaDTE root, and 73 signs the inner Recibo, puts it back,
			// then signs the whole SetRecibos.
			if(tipo.equals("71") || tipo.equals("72") || tipo.equals("73"))
			{
				System.out.println("Acuse de Recibo");
				logger.debug("Acuse de Recibo");

				int idCorreo = Database.getIdCorreo(idPet);
				String value = Database.getResp("" + idCorreo);

				String xmlHead = "<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>\n";

				String valueFirmado = null;

				if(tipo.equals("71"))
				{
					// Firmar eso, como un DTE
					String nuevoXml = xmlHead + value;
					valueFirmado = Util.replace(xmlHead + XmldSig.sign(nuevoXml,"Resultado","TmstFirmaResp"));
				}
				else if(tipo.equals("72"))
				{
					String nuevoXml = xmlHead;
					nuevoXml+= "<RespuestaDTE xmlns=\"http://www.sii.cl/SiiDte\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.sii.cl/SiiDte RespuestaEnvioDTE_v10.xsd\" version=\"1.0\">\n";
					nuevoXml+= value;
					nuevoXml+= "</RespuestaDTE>\n";

					valueFirmado = Util.replace(xmlHead + XmldSig.sign(nuevoXml,"Resultado","TmstFirmaResp") );
				}
				else
				{
					// getRecibo and setRecibo cut and replace the same element, so only the first
					// Recibo in the set is signed separately.
					String recibo = getRecibo(value);

					recibo = xmlHead + recibo;


					recibo = XmldSig.sign(recibo,"DocumentoRecibo","TmstFirmaRecibo");
					
					value = setRecibo(value,recibo);

					value = xmlHead + Util.replace(value);
					
					valueFirmado = Util.replace(xmlHead + XmldSig.sign(value,"SetRecibos","TmstFirmaEnv"));
				}

				try
				{
					System.out.println("xml=" + valueFirmado);
					String rut = Util.xml_get(valueFirmado,"RutRecibe");
					System.out.println("rut=" + rut);
					String email = Database.getEmailEmpresa(rut);
					String nombre = Database.getNombreEmpresa(rut);

					// With no registered address the signed XML is still saved, with -1 and a
					// fixed reason.
					if(email == null || email.length() == 0)
					{
						Database.saveRespCorreo("" + idCorreo,valueFirmado,"-1","No existe correo registrado para la empresa.");
					}
					else
					{
						EnvioEmailEmisor.postMail(valueFirmado,idPet,email,nombre);
					
						Database.saveRespCorreo("" + idCorreo,valueFirmado,"0","El Correo fue enviado");
					}
					
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
					String motivo = "Error en envío de correo: " + ex.toString();

					if(ex.getMessage() != null)
					{
						motivo = "Error en Servidor SMTP: " + ex.getMessage();
					}

					// The reason is cut to its first 100 characters before it is stored.
					if(motivo.length()>100)
						motivo = motivo.substring(0,100);

					Database.saveRespCorreo("" + idCorreo,valueFirmado,"-1",motivo);
				}
			}

			// Type 80 passes the request's IDENVIO value to getDTECorreo as the folio. The
			// SII:ESTADO value is parsed as an int inside the try, so a missing or non-numeric
			// state is caught and saved as -1.
			if(tipo.equals("80"))
			{
				System.out.println("Solicitando Reenvio Correo en SII");
				logger.debug("Solicitando Reenvio Correo en SII");

				sii.init();

				if(token==null)
					token = sii.getToken("");

				if(token == null)
				{
					System.out.println("Error al obtener token");
					return;
				}
			
				String rutEmisor = rutEmi;
				String folio = idEnvio;
				
				String resp = null;

				try
				{
					resp = sii.getDTECorreo(token,rutEmisor,folio);
					System.out.println("Web Service de Comsulta getDTECorreo ok.");
					System.out.println("resp==" + resp + ".");

					String estado = Util.xml_get(resp,"SII:ESTADO");

					int EST = Integer.parseInt(estado);

					String glosa = "";

					// The glosa is read only when SII:GLOSA occurs after the start of the reply;
					// otherwise an empty glosa is stored.
					if(resp.indexOf("SII:GLOSA")>0)
						glosa = Util.xml_get(resp,"SII:GLOSA");

					Database.saveRespReenvioCorreo(Integer.parseInt(idPet),EST,glosa);
				}
				catch(Exception ex)
				{
					resp = null;
					logger.error("Exception", ex);

					Database.saveRespReenvioCorreo(Integer.parseInt(idPet),-1,"Error al consultar webservice de SII.");

				}
			}


			


            // Type 81 queries with getEstadoAdvDTEReceptor. SII:ESTADO "1" or "2" clears the token
            // and returns with nothing recorded; any other non-"0" value clears the token and
            // records -1; "0" stores the glosa, cut to 50 characters, and the raw reply.
            if(tipo.equals("81"))
            {
                System.out.println("Revisando DTE en SII");
                logger.debug("Revisando DTE en SII");
                
                logger.debug(sobre.toString());
                System.out.println(sobre.toString());

                sii.init();

                if(token==null)
                    token = sii.getToken("");

                if(token == null)
                {
                    System.out.println("Error al obtener token");
					Database.saveRespReenvioCorreo(Integer.parseInt(idPet),-1,"Error al consultar webservice de SII.");
					Database.saveRespReintento("FMAESOBE",idSobre + "","-1","No se pudo Generar Token",null,"SII_UPLOAD");
                    return;
                }
            
                String xml =  sobre.toString();

				// As in type 70, both RUT values come from the RUTEmisor element.
				String rutEmisor = Util.xml_get(xml,"RUTEmisor");
				String rutEnvia = Util.xml_get(xml,"RUTEmisor");

				// Consulta estado del DTE en SII
				String resp = null;

				try
				{
					resp = sii.getEstadoAdvDTEReceptor(token,xml,rutEmisor,rutEnvia);
				}
				catch(Exception ex)
				{
					resp = null;
					logger.error("Exception", ex);
					ex.printStackTrace();
					Database.saveRespReenvioCorreo(Integer.parseInt(idPet),-1,"Error al consultar webservice de SII.");
					Database.saveRespReintento("FMAESOBE",idSobre + "","-1","Error en SII al consultar getEstadoAdvDTEReceptor",null,"SII_UPLOAD");
                    return;
				}

				System.out.println("Web Service de Comsulta getEstadoAdvDTEReceptor ok.");
				System.out.println("resp==" + resp + ".");

				String estado = Util.xml_get(resp,"ESTADO");
				String glosa = Util.xml_get(resp,"GLOSA");
				String estsii = Util.xml_get(resp,"SII:ESTADO");


				System.out.println("estado=" + estado);

				if(estsii != null && (estsii.equals("1") || estsii.equals("2")))
				{
					System.out.println("Token Expirado: " + estado);
					token=null;
					sii.token = null;
					logger.debug("Token Expirado: " + estado);
                    return;
				}

				System.out.println("Token OK");

				if(estsii!=null && !estsii.equals("0")){ 
					Database.saveRespReenvioCorreo(Integer.parseInt(idPet),-1,"Error al consultar webservice de SII.");
					Database.saveRespReintento("FMAESOBE",idSobre + "","-1","Error en SII al consultar getEstadoAdvDTEReceptor",null,"SII_UPLOAD");
					System.out.println("Error: " + estsii);
					
					token=null;
					sii.token = null;
					logger.debug("Error en WS: " + estsii);
					return;
				}

				if(resp != null && resp.length()>0 && estsii != null)
				{	
                    if(glosa != null && glosa.length() > 50){
                        glosa = glosa.substring(0,50);
                    }
                    Database.saveRespReenvioCorreo(Integer.parseInt(idPet),0,glosa);
                    Database.saveRespReintento("FMAESOBE",idSobre + "",null,null,resp,"SII_UPLOAD");
				}

            }


		}
		
	}

	/**
	 * Returns the first Recibo element, from "<Recibo " through the end of "</Recibo>", whose 9
	 * characters are why 9 is added. Example: "a<Recibo x>b</Recibo>c" gives "<Recibo
	 * x>b</Recibo>". Without a Recibo element indexOf returns -1 and substring throws.
	 */
	public static String getRecibo(String xml)
	{
		int inicio = xml.indexOf("<Recibo ");
		int fin = xml.indexOf("</Recibo>");

		return xml.substring(inicio,fin+9);
	}

	/**
	 * Puts recibo in place of the first Recibo element and keeps the text before and after it.
	 * Because getRecibo uses the same bounds, the type 73 branch swaps in the signed form of
	 * exactly what it cut out. Example: "a<Recibo x>b</Recibo>c" with "R" gives "aRc".
	 */
	public static String setRecibo(String xml,String recibo)
	{
		int inicio = xml.indexOf("<Recibo ");
		int fin = xml.indexOf("</Recibo>");
	
		String ini = xml.substring(0,inicio);
		String fi = xml.substring(fin+9);
		
		return ini + recibo + fi;
	}

	/**
	 * Expects a config path and a company code, where "00" loads every company from getEmpresas.
	 * Each company is set up and locked in turn, and if any lock fails main returns before
	 * anything is processed. With four arguments one request is processed at once with no retry
	 * id; otherwise the polling thread is started.
	 */
	public static void main(String[] args) throws Exception
	{
		String config_init = args[0];
		String emp = args[1];

		Config.init(config_init,emp);

		if(emp.equals("00"))
		{
			lista_empresa = Database.getEmpresas();
		}else{
			lista_empresa.add(emp);
		}

		for(int i=0;i<lista_empresa.size();i++)
		{
			String emprs = (String)lista_empresa.get(i);	
			
			System.out.println("(" + emprs + ") CONFIGURANDO EMPRESA");
			// Config.init runs again for each company so that lock and checkTableMail apply to it;
			// after the loop Config holds the last company's set-up.
			Config.init(config_init,emprs);
			
			if(!Config.lock())
			{
				System.out.println("ERROR: ya hay otro runMonitor ejecutandose");
				return;
			}

			// Both mail channels, SII and REC, are checked for every company before polling
			// starts.
			Database.checkTableMail(emprs,"SII");
			Database.checkTableMail(emprs,"REC");
		}

		Monitor monitor =	new Monitor();

		if(args.length == 4)
		{	
			String idPet = args[2];
			String tipo = args[3];

			// procesa is not used in this mode, so the provider it would register is registered
			// here before signing.
			IAIK.addAsProvider(true);
			monitor.procesaPeticion(idPet,tipo,null);
		}
		else{
			
			monitor.init();
		}
	}
}
