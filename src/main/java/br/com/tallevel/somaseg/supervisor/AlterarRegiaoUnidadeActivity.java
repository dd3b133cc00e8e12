/*
 * Shows the regions passed in through the launching intent as a checkbox list and sends the chosen
 * set for one unit to the server. onCreate reads the intent, seeds selectedCheckbox with every
 * region whose unit list already contains idUnidade, then builds the adapter. The checkboxes and
 * the adapter share selectedCheckbox as the one record of the selection. submitActivity joins it
 * into a comma-separated string and starts HttpService, and the reply comes back as a local
 * broadcast to HttpReceiver, which reports the outcome by toast. The receiver is registered on the
 * first submit and unregistered either when the screen is closed or in onDestroy.
 */
package br.com.tallevel.somaseg.supervisor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import br.com.tallevel.somaseg.supervisor.Model.DataWrapper;
import br.com.tallevel.somaseg.supervisor.Model.RegiaoUnidadeInspecao;

import java.util.ArrayList;

import org.json.JSONObject;

public class AlterarRegiaoUnidadeActivity extends BaseActivity {

    /**
     * Unit being edited, read from the "idUnidade" extra with 0 when it is absent; it is compared
     * against each region's unit ids and sent to the server as a string.
     */
    private int idUnidade;
    private ArrayList<RegiaoUnidadeInspecao> listaRegioesViaturas;
    private TextView tituloActivity, tituloNomeTable;
    private View mButtonSubmit, mProgressView;
    private ListView listView;
    private ArrayAdapter<RegiaoUnidadeInspecao> mAdapter;
    public HttpReceiver mHttpReceiver;
    private LinearLayout linhaTitulosTable;
    private boolean carregando;
    private String nomeUnidade;

    /**
     * Ids of the ticked regions, held as strings; a contains check before every add keeps it free
     * of duplicates, and the order of ids here is the order sent in the request.
     */
    ArrayList<String> selectedCheckbox = new ArrayList<>();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alterar_regiao_unidade);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // When the login check fails, the user is sent to MainActivity and this screen is
        // finished.
        if (!verificaLogin()) {
            Intent mIntent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(mIntent);
            finish();
        }

        mButtonSubmit = findViewById(R.id.submit_activity_alterar_encaminhar_unidade);
        listView = (ListView) findViewById(R.id.list_activity_alterar_encaminhar_unidade);
        mProgressView = findViewById(R.id.progress_activity_alterar_encaminhar_unidade);
        tituloActivity = (TextView) findViewById(R.id.titulo_activity_alterar_encaminhar_unidade);
        tituloNomeTable = (TextView) findViewById(R.id.tituloNome);
        linhaTitulosTable = (LinearLayout) findViewById(R.id.linear_layout_activity_alterar_encaminhar_unidade);
        carregando = true;

        Intent intent = getIntent();
        idUnidade = intent.getIntExtra("idUnidade", 0);
        nomeUnidade = intent.getStringExtra("nomeUnidade");
        // The region list arrives wrapped in a serializable DataWrapper under "regioesUnidades",
        // and the list taken from it backs the adapter directly.
        DataWrapper dataWrapper = (DataWrapper) getIntent().getSerializableExtra("regioesUnidades");

        listaRegioesViaturas = dataWrapper.getRegioesUnidades();

        /*
                VERIFICA SE HÁ REGIÕES PARA EXIBIR
         */
        if (listaRegioesViaturas.size() > 0) {
            tituloActivity.setText("Viatura " + nomeUnidade);
            tituloNomeTable.setText("Região");
            // getRegioesAtendidas must run before criaListaRegioes so that the first rows drawn
            // already show the unit's current regions as ticked.
            getRegioesAtendidas();
            criaListaRegioes();
        } else {
            // With an empty list no adapter is set, so the list shows nothing and only this title
            // informs the user.
            tituloActivity.setText("Não há regiões ativas");
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver exists only after a submit; checking for null here, and nulling the field
        // after unregistering, avoids a second unregister when finalizaActivity has already
        // released it.
        if (mHttpReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);

                mHttpReceiver = null;
            } catch (IllegalStateException e) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // The up arrow goes through finalizaActivity so the receiver is released before finishing;
        // returning true reports every item as handled.
        if (item.getItemId() == android.R.id.home) {
            finalizaActivity();
        }
        return true;
    }


    /**
     * Adds each region whose unit list includes idUnidade. Example: with idUnidade 7, region 1
     * listing units {7, 9} and region 2 listing {3}, only "1" is added; a region that lists unit 7
     * twice is still added once because of the contains check.
     */
    private void getRegioesAtendidas() {
        for (int instancia =  0; instancia < listaRegioesViaturas.size(); instancia++) {
            RegiaoUnidadeInspecao regiao = listaRegioesViaturas.get(instancia);

            for (int instanciaSecundaria = 0; instanciaSecundaria < regiao.listaUnidadeInspecao.size(); instanciaSecundaria++) {
                if (regiao.listaUnidadeInspecao.get(instanciaSecundaria).idUnidade == idUnidade)
                    if (!selectedCheckbox.contains(String.valueOf(regiao.idRegiao)))
                        selectedCheckbox.add(String.valueOf(regiao.idRegiao));
            }

        }

    }


    private void criaListaRegioes() {
        // Each call inflates a fresh row and ignores convertView, so every row's checkbox is
        // rebuilt from selectedCheckbox rather than from a recycled view.
        mAdapter = new ArrayAdapter<RegiaoUnidadeInspecao>(this,
                R.layout.list_conteudo_alterar_regiao_unidade, listaRegioesViaturas) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recupera a região que posteriormente será setada no textview e no checkbox
                View customView = getLayoutInflater().inflate(R.layout.list_conteudo_alterar_regiao_unidade, parent, false);
                TextView id = (TextView) customView.findViewById(R.id.conteudoId);
                TextView nome = (TextView) customView.findViewById(R.id.conteudoNome);
                CheckBox atender = (CheckBox) customView.findViewById(R.id.conteudoAtender);
                // The box is unchecked and then set from the selection before the listener is
                // attached, so setting the initial state does not fire onCheckedChanged or change
                // the selection.
                atender.setChecked(false);
                final RegiaoUnidadeInspecao regiaoacionamento = listaRegioesViaturas.get(position);
                id.setText(String.valueOf(regiaoacionamento.idRegiao));
                nome.setText(regiaoacionamento.nomeRegiao);

                //Restaura a marcação do checkbox ao rolar a lista
                if (selectedCheckbox.contains(String.valueOf(regiaoacionamento.idRegiao))) {
                    atender.setChecked(true);
                }

                // The listener captures the row's region, so ticking adds its id and unticking
                // removes it; remove is given the String form of the id, so it removes that value,
                // not an index.
                atender.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            if (!selectedCheckbox.contains(String.valueOf(regiaoacionamento.idRegiao))) {
                                selectedCheckbox.add(String.valueOf(regiaoacionamento.idRegiao));
                            }
                        } else {
                            if (selectedCheckbox.contains(String.valueOf(regiaoacionamento.idRegiao))) {
                                selectedCheckbox.remove(String.valueOf(regiaoacionamento.idRegiao));
                            }
                        }
                    }
                });
                return customView;
            }
        };
        listView.setAdapter(mAdapter);
    }

    /**
     * While a request runs, the list, submit button, header row and title are hidden and only the
     * progress view shows; passing false reverses all five.
     */
    private void showProgress(final boolean show) {
        listView.setVisibility(show ? View.GONE : View.VISIBLE);
        mButtonSubmit.setVisibility(show ? View.GONE : View.VISIBLE);
        linhaTitulosTable.setVisibility(show ? View.GONE : View.VISIBLE);
        tituloActivity.setVisibility(show ? View.GONE : View.VISIBLE);
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Example: a selection of ["3", "5"] is sent as "3,5", and an empty selection is sent as an
     * empty string.
     */
    public void submitActivity(View view) {

        String stringArray = selectedCheckbox.size() > 0 ? TextUtils.join(",", selectedCheckbox) : "";
        criaServiceHttp(stringArray);
    }

    private void criaServiceHttp(String regioes) {

        // When offline, only a toast is shown and nothing is sent, so the form stays as it was.
        if (isOnline()) {
            showProgress(true);

            // The receiver is registered once, before the service is started, so a listener exists
            // when the reply is broadcast; later submits reuse it.
            if (mHttpReceiver == null) {
                mHttpReceiver = new HttpReceiver();
                //Cria o filtro do receiver para receber os resultados do http service
                IntentFilter mIntentFilter = new IntentFilter(Constants.ACTION_RECEIVE_HTTP_UNIDADE_INSPECAO_REGIAO);
                LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, mIntentFilter);
            }

            // idEmpresa and idInspetor come from BaseActivity; "acao" is set to "SET" and sent
            // together with the unit id and the joined region ids.
            Intent mHttpIntent = new Intent(getApplicationContext(), HttpService.class);
            mHttpIntent.setAction(Constants.ACTION_SEND_HTTP_UNIDADE_INSPECAO_REGIAO);
            mHttpIntent.putExtra("Url", Constants.URL_UNIDADE_INSPECAO_REGIAO);
            mHttpIntent.putExtra("Host", Constants.HOST);
            mHttpIntent.putExtra("idEmpresa", idEmpresa);
            mHttpIntent.putExtra("idInspetor", idInspetor);
            mHttpIntent.putExtra("idUnidade", String.valueOf(idUnidade));
            mHttpIntent.putExtra("regioesSelecionadas", regioes);
            mHttpIntent.putExtra("acao", "SET");
            getApplicationContext().startService(mHttpIntent);
        } else {
            showToastMessage("Não há internet disponível no momento! Tente novamente em instantes", getApplicationContext());
        }

    }

    /**
     * Unregisters the receiver before finishing so a late broadcast does not reach a finished
     * activity; an IllegalStateException is only printed and finishing still goes ahead.
     */
    private void finalizaActivity() {
        if (mHttpReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (IllegalStateException e) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
        finish();
    }

    private class HttpReceiver extends BroadcastReceiver {

        public HttpReceiver(){
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Constants.ACTION_RECEIVE_HTTP_UNIDADE_INSPECAO_REGIAO.equals(action)) {
                // The progress view is hidden on any reply, so the form comes back even when the
                // request failed.
                showProgress(false);
                JSONObject jsonResposta;
                String resultado_http = intent.getStringExtra("HttpResult");
                if (resultado_http != "") {
                    try {
                        jsonResposta = new JSONObject(resultado_http);

                        // The "message" field selects the outcome. "OK" and "OK_ALGUMAS" close the
                        // screen after a toast. "REDIRECT" passes the response to
                        // salvarDadosServidor and then closes. "MIGRANDO" shows the server's
                        // "error_message", or a default text, and closes. Any other value leaves
                        // the screen open for another try. A body that cannot be parsed, or has no
                        // "message", throws into the catch below.
                        String resultado_sucesso = jsonResposta.getString("message");

                        if (resultado_sucesso.equals("OK")) {
                            BaseActivity.showToastMessage("Alteração salva com sucesso", getApplicationContext());
                            finalizaActivity();
                        } else if (resultado_sucesso.equals("OK_ALGUMAS")) {
                            BaseActivity.showToastMessage("Algumas regiões não desvinculadas devido a existência de acionamentos", getApplicationContext());
                            finalizaActivity();
                        } else if (resultado_sucesso.equals("REDIRECT")) {
                            salvarDadosServidor(jsonResposta);
                            BaseActivity.showToastMessage("Falha ao processar requisição! Por favor, tente novamente!", getApplicationContext());
                            finalizaActivity();
                        } else if (resultado_sucesso.equals("MIGRANDO")) {
                            String error_message;
                            if (jsonResposta.has("error_message")) {
                                error_message = jsonResposta.getString("error_message");
                            } else {
                                error_message = "No momento seu acesso está indisponível";
                            }
                            BaseActivity.showToastMessage(error_message, getApplicationContext());
                            finalizaActivity();
                        } else {
                            BaseActivity.showToastMessage("Falha ao realizar alteração", getApplicationContext());
                        }
                    } catch (Exception e) {
                        BaseActivity.showToastMessage("Erro ao realizar alteração", getApplicationContext());
                    }
                } else {
                    BaseActivity.showToastMessage("Erro ao realizar alteração", getApplicationContext());
                }
            }
        }
    }

}
