/*
 * Loads a list of units grouped by region from the server, shows them in an expandable list where
 * one unit can be picked, and sends that unit back to forward the acionamento as priority or
 * normal. onCreate reads the ids from the launching intent, registers HttpReceiver for one
 * broadcast action and starts the GET request through criaServiceHttp. submitActivity starts the
 * SET request once a unit is chosen. Both replies come back on that same action, so the field acao
 * records which request is pending and decides how HttpReceiver parses the reply. The
 * checkBoxMarcada map is shared with the adapter and, together with idUnidadeNova, holds the
 * current selection.
 */
package br.com.tallevel.somaseg.supervisor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import br.com.tallevel.somaseg.supervisor.ListAdapter.EncaminharAcionamentoListAdapter;
import br.com.tallevel.somaseg.supervisor.Model.RegiaoUnidadeInspecao;
import br.com.tallevel.somaseg.supervisor.Model.UnidadeInspecao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EncaminharAcionamentoActivity extends BaseActivity {
	private ExpandableListView expandableListView;
	private TextView tituloActivity;
	private TextView textoTipoAcionamento;
	private RadioGroup tipoAcionamento;
	private RadioButton prioritario;
	private RadioButton normal;	
	private View mProgressView;
	private Button mButtonSubmit;
	private EncaminharAcionamentoListAdapter mAdapter;
	private int idAcionamento;
	private int idConta;	
	/**
	 * Unit the acionamento belongs to now; it is sent with the GET request, while the SET request
	 * sends idUnidadeNova under the same key instead.
	 */
	private int idUnidadeAtual;
	/**
	 * Unit picked by the user; 0 means none, and submitActivity refuses to send while it is 0.
	 */
	private int idUnidadeNova;
	private String conta;
	/**
	 * Backing list given to every adapter built here; each GET reply clears and refills it in
	 * place, and the adapter shows the new rows after notifyDataSetChanged.
	 */
	private ArrayList<RegiaoUnidadeInspecao> listaRegioesAcionamentoUnidades;
	/**
	 * Holds "GET" or "SET" and is set just before a request starts; because both replies arrive on
	 * one broadcast action, this is the only way the receiver tells them apart. It is null before
	 * the first request.
	 */
	private String acao;
	
	/**
	 * Registered in onCreate and set back to null once unregistered, so onDestroy and
	 * finalizaActivity do not unregister it twice.
	 */
	public HttpReceiver mHttpReceiver;
	/**
	 * Maps a group position to a child position, both as strings; this class only changes it in
	 * atualizaUnidadeMarcada, which clears it before each put, so it holds at most one entry.
	 */
	private Map<String, String>checkBoxMarcada = new HashMap<String, String>();
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_conteudo_encaminhar_acionamento);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // Without a valid login the user is sent to MainActivity and this screen is asked to
        // close.
        if (verificaLogin() == false) {
    		Intent it = new Intent(this.getApplicationContext(), MainActivity.class);
    		startActivity(it);
    		this.finish();
        }
        mButtonSubmit = (Button)findViewById(R.id.submit_activity_encaminhar_acionamento);
        expandableListView = (ExpandableListView)findViewById(R.id.expand_list_encaminhar_viaturas);
        mProgressView = findViewById(R.id.progress_encaminhar_acionamento);
        tituloActivity = (TextView)findViewById(R.id.titulo_activity_encaminhar_acionamento);
        textoTipoAcionamento = (TextView)findViewById(R.id.texto_tipo_acionamento);
        tipoAcionamento = (RadioGroup)findViewById(R.id.tipo_acionamento);
        prioritario = (RadioButton)findViewById(R.id.prioritario);
        normal = (RadioButton)findViewById(R.id.normal);
        // No unit counts as selected until the user checks one.
        idUnidadeNova = 0;
        Intent it = getIntent();
		// Missing int extras default to 0; a missing conta leaves the field null, and string
		// concatenation then shows it as "null" in the title.
		idAcionamento = it.getIntExtra("idAcionamento", 0);
		conta = it.getStringExtra("conta");
		idConta = it.getIntExtra("idConta", 0);
		idUnidadeAtual = it.getIntExtra("idUnidade", 0);
		
		tituloActivity.setText("Encaminhar acionamento da conta " + conta);
		mButtonSubmit.setText("Encaminhar");
		
		// The null check keeps a second receiver from being registered for the same action.
		if(this.mHttpReceiver == null) {
			this.mHttpReceiver = new HttpReceiver();
			IntentFilter httpFilter = new IntentFilter(Constants.ACTION_RECEIVE_HTTP_ENCAMINHAR_UNIDADE_INSPECAO);
			LocalBroadcastManager.getInstance(this).registerReceiver(this.mHttpReceiver, httpFilter);	
		}
		
		listaRegioesAcionamentoUnidades = new ArrayList<RegiaoUnidadeInspecao>();
		
		// The adapter starts empty; HttpReceiver fills the list once the GET reply arrives.
		mAdapter = new EncaminharAcionamentoListAdapter(this, listaRegioesAcionamentoUnidades,checkBoxMarcada);
		expandableListView.setAdapter(mAdapter);
		setGroupIndicatorToRight(expandableListView);
		
		// Action 1 is the GET request that loads the units; its reply is handled in HttpReceiver.
		criaServiceHttp(1, "");
    }
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver unless finalizaActivity already did so and nulled the field; an
		// IllegalStateException is only logged.
		if(mHttpReceiver != null) {
			try {
				LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
				mHttpReceiver = null;
			} catch (IllegalStateException e) {
				System.out.println("Não foi possível unregistrar httpreceiver");
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        	// The action bar up arrow closes the screen through finalizaActivity, which also
        	// unregisters the receiver; every item returns true, so none is passed on.
        	case android.R.id.home:
            	finalizaActivity();
            	break;
        }
		return true;
	}


	// method to set group indicators to right side
	private void setGroupIndicatorToRight(ExpandableListView expandablelistview) {
		// Puts the expand indicator between 35 and 5 dp from the right screen edge; on a 1080 px
		// wide screen at density 2.0 the bounds come out as 1080-70=1010 and 1080-10=1070 px.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		expandablelistview.setIndicatorBounds(width - getDipsFromPixel(35), 
		                                    width - getDipsFromPixel(5));
	}
	
	// method to convert device-independent pixels to pixels.
	public int getDipsFromPixel(float pixels){
	    // Get the screen's density scale.
	    final float scale = getResources().getDisplayMetrics().density;
	    // Convert the dps to pixels, based on density scale.
	    return (int) (pixels * scale + 0.5f);
	}
	
	/**
	 * Keeps a single unit selected and unchecks the visible checkboxes
	 * @param idUnidades unit that will receive the call
	 * @param isSelected whether the unit was checked or unchecked
	 * @param idRegiao group position of the checkbox
	 * @param idUnidade child position of the checkbox
	 */
	public void atualizaUnidadeMarcada(int idUnidades, boolean isSelected, int idRegiao, int idUnidade) {
		// Checking a box replaces any earlier selection: checking group 1, child 2 leaves the map
		// as {"1"="2"} and idUnidadeNova as that unit's id.
		if(isSelected) {
			checkBoxMarcada.clear();
			checkBoxMarcada.put(String.valueOf(idRegiao), String.valueOf(idUnidade));	
			idUnidadeNova = idUnidades;
		} else {
			// Unchecking clears the map only if it points at this same group and child, but
			// idUnidadeNova drops to 0 on every uncheck, so submitting then asks for a selection.
			if(checkBoxMarcada.containsKey(String.valueOf(idRegiao)) && 
				checkBoxMarcada.get(String.valueOf(idRegiao)).equals(String.valueOf(idUnidade))) {
				checkBoxMarcada.clear();
			}
			idUnidadeNova = 0;
		}
		// getChildCount counts only the row views currently laid out, not every list item, so only
		// on-screen checkboxes are visited; rows without a conteudoAtender checkbox give null and
		// are skipped.
		for(int i=0; i < expandableListView.getChildCount(); i++) {
			CheckBox checkBox = (CheckBox) expandableListView.getChildAt(i).findViewById(R.id.conteudoAtender);
			if(checkBox != null && checkBox.isChecked())
				checkBox.setChecked(false);
		}
	}
	
	
	/**
	 * Sends the SET request for idUnidadeNova, or only shows a toast while no unit is chosen.
	 */
	public void submitActivity(View view) {
		if(idUnidadeNova == 0)
			showToastMessage("Selecione uma unidade para atender o acionamento",getApplicationContext());
		else {
			// Any state other than the prioritario button, including no button checked (-1), maps
			// to "N".
			int radioButtonTipoAcionamentoSelecionado = tipoAcionamento.getCheckedRadioButtonId();
			String tipo_acionamento = "";
			if(radioButtonTipoAcionamentoSelecionado == prioritario.getId()) {
				tipo_acionamento = "P";
			} else {
				tipo_acionamento = "N";
			}
			criaServiceHttp(2, tipo_acionamento);
		}
	}
	
	/**
	 * While a request runs, hides the list, title, button and type selector and shows only the
	 * progress view; passing false reverses each of them.
	 */
	private void showProgress(final boolean show) {
		expandableListView.setVisibility(show ? View.GONE : View.VISIBLE);
		tituloActivity.setVisibility(show ? View.GONE : View.VISIBLE);
		mButtonSubmit.setVisibility(show ? View.GONE : View.VISIBLE);
		textoTipoAcionamento.setVisibility(show ? View.GONE : View.VISIBLE);
		tipoAcionamento.setVisibility(show ? View.GONE : View.VISIBLE);
		mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Swaps the title for a no-units message and hides the list and submit button; the type
	 * selector and its label are left as they are.
	 */
	private void showNenhumResultado(final boolean show) {
		tituloActivity.setText(show ? "Não existe nenhuma unidade disponível para encaminhamento" : "Encaminhar acionamento da conta " + conta);
		expandableListView.setVisibility(show ? View.GONE : View.VISIBLE);
		mButtonSubmit.setVisibility(!show ? View.VISIBLE : View.GONE);
	}
	
	private class HttpReceiver extends BroadcastReceiver {
	    public HttpReceiver() {
	            super();
	    }
	
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	if(Constants.ACTION_RECEIVE_HTTP_ENCAMINHAR_UNIDADE_INSPECAO.equals(intent.getAction())) {
	    		showProgress(false);
	    		
	    		String errorMessage;
	    		
	    		errorMessage = "Erro ao enviar solicitação, por favor tente novamente";
	
	    		// An empty HttpResult is the failure signal HttpService broadcasts when its
	    		// request throws.
	    		String result = intent.getStringExtra("HttpResult");
	    		if (!"".equals(result)) {
	  
		    		// "SET" takes the forwarding branch, null or "GET" takes the list branch
		    		// below, and any other value is ignored.
		    		if(acao != null && !acao.equals("GET")) {
		    			if(acao.equals("SET")) {
		    				try {
		    					JSONObject returnObject = new JSONObject(result);
		                    	// getString throws if "message" is missing, which lands in the
		                    	// catch and shows the generic error.
		                    	String message = returnObject.getString("message");
		                    	
		                    	if(message.equals("ERRO")){
		                    		showToastMessage("Não foi possível encaminhar o atendimento, por favor tente novamente",getApplicationContext());
		                    	}
		                    	else if(message.equals("REDIRECT")){
		                    		// salvarDadosServidor gets the whole reply object; the user
		                    		// still sees a failure and has to submit again.
		                    		salvarDadosServidor(returnObject);
		                    		showToastMessage("Falha ao processar requisição! Por favor, tente novamente!",getApplicationContext());
		                    	}
		                    	else if(message.equals("MIGRANDO")){
		                    		String erro = (returnObject.has("error_message"))? returnObject.getString("error_message") : 
		                    			"No momento seu acesso está indisponível";
		                    		showToastMessage(erro,getApplicationContext());
		                    	}
		                    	else if(message.equals("OK")) {
		                    		// Success needs message "OK" and deslocamentoRealizado equal
		                    		// to the string "1"; only then is the screen closed.
		                    		if(returnObject.getString("deslocamentoRealizado").equals("1")) {
		                    			showToastMessage("Atendimento encaminhado com sucesso",getApplicationContext());
		                    			finalizaActivity(); 
		                    		} else {
		                    			showToastMessage("Não foi possível encaminhar o atendimento, por favor tente novamente",getApplicationContext());
		                    		}
		                    	} else {
		                    		showToastMessage("Erro ao encaminhar o atendimento, por favor tente novamente",getApplicationContext());
		                    	}
		    				} catch (Exception e) {
		    					e.printStackTrace();
		    					showToastMessage(errorMessage,getApplicationContext());
		    					System.out.println(e.getMessage());
		    				}
		    			}
		    		} else {
		    			// The list is emptied and a fresh adapter set before parsing, so an error
		    			// reply leaves an empty list rather than old units; checkBoxMarcada is
		    			// kept as it is.
		    			listaRegioesAcionamentoUnidades.clear();
		    			mAdapter = new EncaminharAcionamentoListAdapter(EncaminharAcionamentoActivity.this, 
		    					listaRegioesAcionamentoUnidades,checkBoxMarcada);
		    			expandableListView.setAdapter(mAdapter);
		    			showProgress(false);
	                    
	                    try {
	                    	JSONObject returnObject = new JSONObject(result);
	                    	String message = returnObject.getString("message");
	                    	
		    				if(message.equals("ERRO")){
		    					showToastMessage("Falha ao obter unidades de inspecao",context);
		                    } else if(message.equals("REDIRECT")) {
		                    	salvarDadosServidor(returnObject);
		                    	showToastMessage("Falha ao processar requisição! Por favor, tente novamente!",getApplicationContext());
		                    } else if(message.equals("MIGRANDO")) {
		                    	String erro = (returnObject.has("error_message"))? returnObject.getString("error_message") : 
		                    			"No momento seu acesso está indisponível";
		                    	showToastMessage(erro,getApplicationContext());
		                    } else if(message.equals("OK")) {
		                    	// With "OK" but no qtdRegioes key nothing more happens, leaving
		                    	// the emptied list; a qtdRegioes of 0 or less shows the no-units
		                    	// message.
		                    	if(returnObject.has("qtdRegioes")) {
		                    		if(returnObject.getInt("qtdRegioes") > 0) {
		                    			showNenhumResultado(false);
		                    			
		                    			if(returnObject.has("acionamentosRegiao")){
			                                try {
			                                	// The regions field is read as text and parsed again
			                                	// as a JSON array; the same is done for each
			                                	// region's "dados".
			                                	String acionamentos = returnObject.getString("acionamentosRegiao");
			            	    				JSONArray arrayAcionamentos = new JSONArray(acionamentos);
			            	    				int tamanho = arrayAcionamentos.length();
			            	    				
			            	    				for (int i=0;i<tamanho;i++) {
			            	    					JSONObject jsonRegiao = arrayAcionamentos.getJSONObject(i);
			            	    					RegiaoUnidadeInspecao regiaoUnidadeInspecao = new RegiaoUnidadeInspecao();
			            	    					regiaoUnidadeInspecao.nomeRegiao = jsonRegiao.getString("nomeRegiao");
			            	    					regiaoUnidadeInspecao.idRegiao = jsonRegiao.getInt("idRegiao");
			            	    							            	    					
			            	    					// A region without "dados" is still added, with no
			            	    					// units put in its list.
			            	    					if(jsonRegiao.has("dados")) {
			            	    						String unidades = jsonRegiao.getString("dados");
			            	    						JSONArray arrayUnidades = new JSONArray(unidades);
			            	    						int qtd = arrayUnidades.length();
			            	    						
			            	    						for(int j=0; j < qtd; j++) {
			            	    							JSONObject jsonUnidade = arrayUnidades.getJSONObject(j);
			            	    							UnidadeInspecao unidadeInspecao = new UnidadeInspecao();
			            	    							// Every unit field is required: a missing key throws
			            	    							// into the catch below, skipping
			            	    							// notifyDataSetChanged and group expansion, while
			            	    							// regions already added stay in the list.
			            	    							unidadeInspecao.idUnidade = jsonUnidade.getInt("idUnidade");
			            	    							unidadeInspecao.nome = jsonUnidade.getString("nomeUnidade");
			            	    							unidadeInspecao.conta = jsonUnidade.getString("idPainelExt");
			            	    							unidadeInspecao.status = jsonUnidade.getString("status");
			            	    							unidadeInspecao.enderecoConta = jsonUnidade.getString("enderecoConta");
			            	    							unidadeInspecao.regiaoConta = jsonUnidade.getString("nomeRegiaoConta");
			            	    							unidadeInspecao.nomeConta = jsonUnidade.getString("nomeConta");
			            	    							
			            	    							regiaoUnidadeInspecao.listaUnidadeInspecao.add(unidadeInspecao);
			            	    						}
			            	    					}
			            	    					listaRegioesAcionamentoUnidades.add(regiaoUnidadeInspecao);
			            	    				}
			            	    				
			            	    				// The adapter is told once, after every region has
			            	    				// been added, and then each group is expanded so all
			            	    				// units show at once.
			            	    				mAdapter.notifyDataSetChanged();
			            	    				
			            	    				for(int i=0; i < mAdapter.getGroupCount(); i++)
			            	    					expandableListView.expandGroup(i);
			            	    				
			                                } catch (Exception e) {
			                                	e.printStackTrace();
			    		    					showToastMessage("Erro ao obter unidades de inspecao",context);
			    		    					System.out.println(e.getMessage());
			                                }
			    						}
		                    		} else {
		                    			mAdapter.notifyDataSetChanged();
		                    			// qtdRegioes of 0 or less: the emptied list is replaced by
		                    			// the no-units message.
		                    			showNenhumResultado(true);
		                    		}
		                    	}
		                    } else {
		                    	// Any message other than those four also ends with the no-units
		                    	// message.
		                    	mAdapter.notifyDataSetChanged();
		                    	showNenhumResultado(true);
		                    }
	                    } catch (Exception e) {
	                    	e.printStackTrace();
	    					showToastMessage(errorMessage,context);
	    					System.out.println(e.getMessage());
	                    }
		    		}
	    		} else {
	    			// Empty result: only the generic error toast appears, and the list and
	    			// selection are left unchanged.
	    			showToastMessage(errorMessage,getApplicationContext());
	    		}
	    	}
	    }
	    
	}
	
	/**
	 * Starts HttpService for one of two requests on the same action: 1 loads units (GET, with the
	 * current unit) and 2 forwards (SET, with idUnidadeNova and tipo_acionamento).
	 */
	private void criaServiceHttp(int qualAcao, String tipo_acionamento) {
		if (isOnline()) {
			showProgress(true);
			if(qualAcao == 1){
				// acao is set before the service starts so the receiver knows which reply to
				// expect; a second request started before the first reply overwrites it.
				acao = "GET";
				Intent httpIntent = new Intent(this.getApplicationContext(), HttpService.class);
				httpIntent.setAction(Constants.ACTION_SEND_HTTP_ENCAMINHAR_UNIDADE_INSPECAO);
				String link = "https://app.supervisor.example/acionamento/supervisorEncaminharUnidadeInspecao";
        	    httpIntent.putExtra("Url",link);
        	    httpIntent.putExtra("Host", Constants.HOST);
        	    httpIntent.putExtra("idEmpresa", this.idEmpresa);
        	    httpIntent.putExtra("idInspetor", this.idInspetor);
        	    httpIntent.putExtra("idUnidade", this.idUnidadeAtual);
        	    httpIntent.putExtra("idConta", this.idConta);
        	    httpIntent.putExtra("idAcionamento", this.idAcionamento);
        	    httpIntent.putExtra("acao", "GET");
        	    this.getApplicationContext().startService(httpIntent);
			} else if(qualAcao == 2){
				acao = "SET";
				Intent httpIntent = new Intent(this.getApplicationContext(), HttpService.class);
				httpIntent.setAction(Constants.ACTION_SEND_HTTP_ENCAMINHAR_UNIDADE_INSPECAO);
				String link = "https://app.supervisor.example/acionamento/supervisorEncaminharUnidadeInspecao";
        	    httpIntent.putExtra("Url",link);
        	    httpIntent.putExtra("Host", Constants.HOST);
        	    httpIntent.putExtra("idEmpresa", idEmpresa);
        	    httpIntent.putExtra("idInspetor", idInspetor);
        	    httpIntent.putExtra("idUnidade", idUnidadeNova);
        	    httpIntent.putExtra("idConta", this.idConta);
        	    httpIntent.putExtra("idAcionamento", this.idAcionamento);
        	    httpIntent.putExtra("acao", "SET");
        	    httpIntent.putExtra("tipoAcionamento", tipo_acionamento);
        	    this.getApplicationContext().startService(httpIntent);
			}
		} else {
			// Offline: nothing is sent and the screen stays as it is.
			showToastMessage("Não há internet disponível no momento! Tente novamente em instantes", getApplicationContext());
		}
	}
	
/**
 * Unregisters the receiver before finishing and nulls the field, so onDestroy skips a second
 * unregister.
 */
private void finalizaActivity() {
		
		if(mHttpReceiver != null) {
			try {
				LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
				mHttpReceiver = null;
			} catch (IllegalStateException e) {
				System.out.println("Não foi possível unregistrar httpreceiver");
			}
		}
		
		this.finish();
	}

}
