/*
 * Runs HTTP POST requests for several screens on the IntentService worker thread, one intent at a
 * time, and hands each reply back by local broadcast. onHandleIntent matches the intent action,
 * builds a form body from the extras and calls SendHttpRequest with the reply action paired to
 * that request. SendHttpRequest posts the body, reads the reply through readIt and broadcasts it
 * under HttpResult, or broadcasts an empty string on any exception. Receivers tell requests apart
 * only by that reply action.
 */
package br.com.tallevel.somaseg.supervisor;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class HttpService extends IntentService {
	
	public HttpService() {
        super("HttpService");
	}
	
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Each action is tested with its own if rather than else-if; since an intent has one
            // action, at most one branch runs.
            if (Constants.ACTION_SEND_HTTP_LOGIN.equals(action)) {
            	// Login and password are URL-encoded here; the other branches insert their extras
            	// as they are.
            	SendHttpRequest(intent.getStringExtra("Url"), 
    					intent.getStringExtra("Host"), 
    					"&identity=" + Uri.encode(intent.getStringExtra("login")) +
    					"&credential=" + Uri.encode(intent.getStringExtra("senha")), 
    					Constants.ACTION_RECEIVE_HTTP_LOGIN,10000,15000);
            }
            if (Constants.ACTION_SEND_HTTP_GET_ACIONAMENTOS_REGIAO.equals(action)) {
            	// idEmpresa and idInspetor are read as string extras in this and the later
            	// branches; a missing one is concatenated as the text "null".
            	SendHttpRequest(intent.getStringExtra("Url"), 
    					intent.getStringExtra("Host"), 
    					"&idEmpresa=" + intent.getStringExtra("idEmpresa") +
    					"&idInspetor=" + intent.getStringExtra("idInspetor"), 
    					Constants.ACTION_RECEIVE_HTTP_GET_ACIONAMENTOS_REGIAO,10000,15000);
            }
            if (Constants.ACTION_SEND_HTTP_UNIDADE_INSPECAO_REGIAO.equals(action)) {
            	SendHttpRequest(intent.getStringExtra("Url"), 
    					intent.getStringExtra("Host"), 
    					"&idEmpresa=" + intent.getStringExtra("idEmpresa") +
    					"&idInspetor=" + intent.getStringExtra("idInspetor") +
    					"&idUnidade=" + intent.getStringExtra("idUnidade") +
    					"&regioesSelecionadas=" + intent.getStringExtra("regioesSelecionadas") +
    					"&acao=" + intent.getStringExtra("acao"),
    					Constants.ACTION_RECEIVE_HTTP_UNIDADE_INSPECAO_REGIAO,10000,15000);
            }
            // Serves the forwarding screen's GET and SET requests alike; acao and tipoAcionamento
            // travel as body fields, and since GET puts no tipoAcionamento, it is sent as "null".
            if (Constants.ACTION_SEND_HTTP_ENCAMINHAR_UNIDADE_INSPECAO.equals(action)) {
            	String url = intent.getStringExtra("Url");
            	String host = intent.getStringExtra("Host");
            	String idEmpresa = intent.getStringExtra("idEmpresa");
            	String idInspetor = intent.getStringExtra("idInspetor");
            	Integer idUnidade = intent.getIntExtra("idUnidade",0);
            	Integer idConta = intent.getIntExtra("idConta",0);
            	Integer idAcionamento = intent.getIntExtra("idAcionamento",0);
            	String acao = intent.getStringExtra("acao");
            	String tipo_acionamento = intent.getStringExtra("tipoAcionamento");
            	
            	SendHttpRequest(url, host,"&idEmpresa=" + idEmpresa + "&idInspetor=" + idInspetor + "&idUnidade=" + idUnidade + 
            			"&idConta=" + idConta + "&idAcionamento=" + idAcionamento + "&acao=" + acao + "&tipoAcionamento=" + 
            				tipo_acionamento,    					 
    					Constants.ACTION_RECEIVE_HTTP_ENCAMINHAR_UNIDADE_INSPECAO,10000,15000);
            }
            // Same fields as the forwarding request, without acao and tipoAcionamento.
            if (Constants.ACTION_SEND_HTTP_CANCELAR_ACIONAMENTO.equals(action)) {
            	String url = intent.getStringExtra("Url");
            	String host = intent.getStringExtra("Host");
            	String idEmpresa = intent.getStringExtra("idEmpresa");
            	String idInspetor = intent.getStringExtra("idInspetor");
            	Integer idUnidade = intent.getIntExtra("idUnidade",0);
            	Integer idConta = intent.getIntExtra("idConta",0);
            	Integer idAcionamento = intent.getIntExtra("idAcionamento",0);
            	
            	SendHttpRequest(url, host,"&idEmpresa=" + idEmpresa + "&idInspetor=" + idInspetor + "&idUnidade=" + idUnidade + 
            			"&idConta=" + idConta + "&idAcionamento=" + idAcionamento,
            				 
            			 Constants.ACTION_RECEIVE_HTTP_CANCELAR_ACIONAMENTO,10000,15000);
            }
        }
    }	
	
	/**
	 * Every parameter string starts with "&" and "&host=..." is put in front, so a body looks like
	 * "&host=H&idEmpresa=1&idInspetor=2".
	 */
	private void SendHttpRequest(String link_base, String host, String urlParameters, String action, int ConnectionTimeout, int ReadTimeout) {
		String link   = link_base;

		InputStream is = null;
		
		try {
			// getDadosRedirect always returns a map of the values passed in, so this block
			// reassigns the same link, host and parameters.
			HashMap dadosRedirect = getDadosRedirect(link, host, urlParameters, null);
			if (dadosRedirect != null) {
				link = (String) dadosRedirect.get("link");
	        	host = (String) dadosRedirect.get("host");
	        	urlParameters = (String) dadosRedirect.get("urlParameters");
			}
			urlParameters = "&host=" + host + urlParameters;				
			
			URL url = new URL(link);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Timeouts are in milliseconds; every caller passes 10 s to connect and 15 s to read.
			conn.setReadTimeout(ReadTimeout);
			conn.setConnectTimeout(ConnectionTimeout);
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			PrintWriter out = new PrintWriter(conn.getOutputStream());
			out.print(urlParameters);
			out.close();
			conn.connect();
			
		    is = conn.getInputStream();
		    
		    String contentAsString = readIt(is);
		    
			// The reply is broadcast only once a body was read; error HTTP statuses make
			// getInputStream throw, so they reach the catch and go out as an empty result.
			Intent httpIntent = new Intent(action);
			httpIntent.putExtra("HttpResult", contentAsString);
			
			LocalBroadcastManager.getInstance(this).sendBroadcast(httpIntent);
		} catch (Exception e) {
			// The caught exception is logged, or the close error instead if closing the stream
			// also failed.
			Exception erro = e;
			try {
	            if (is != null) {
	            	is.close();
	            }
	        } catch (Exception e2) {
	        	erro = e2;
	        }
			is = null;
			
			// an empty result tells the receiver that the request failed
			Intent httpIntent = new Intent(action);
        	httpIntent.putExtra("HttpResult", "");
        	LocalBroadcastManager.getInstance(this).sendBroadcast(httpIntent);
        	
        	System.out.println(erro.getMessage());
		} finally {
	        // Closes the stream after a successful read; after the catch it is already null.
	        try {
	            if (is != null) {
	            	is.close();
	            	is = null;
	            }
	        } catch (Exception e2) {
	        	System.out.println(e2.getMessage());
	        }
	    }
	}
	
	/**
	 * Lines are joined with no separator, so line breaks in the reply are dropped, which JSON
	 * parsing does not need. A read error partway through is thrown, so the caller reports a failure.
	 */
	private String readIt(InputStream stream) throws IOException, UnsupportedEncodingException {
	
		String charsetName = "UTF-8";
	
		// The reply is decoded as UTF-8 whatever charset the server declares.
		InputStreamReader reader  = new InputStreamReader(stream, charsetName);
		BufferedReader bufferedReader = new BufferedReader(reader);
		
		StringBuilder stringBuilder = new StringBuilder();
	    
	    String line = null;
	    try {
	        while ((line = bufferedReader.readLine()) != null) {
	            stringBuilder.append(line);
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	        throw e;
	    }
	    
	    return stringBuilder.toString(); 
	}
	
	/**
	 * Packs the four arguments into a map under fixed keys; SendHttpRequest reads back only link,
	 * host and urlParameters.
	 */
	private HashMap getDadosRedirect(String link, String host, String urlParameters, HashMap parameters) {
		HashMap dados = new HashMap();
		dados.put("link", link);
		dados.put("host", host);
		dados.put("urlParameters", urlParameters);
		dados.put("parameters", parameters);
		
		return dados;
	}
}
