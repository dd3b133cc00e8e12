/*
 * Runs the screens and HttpService against the server program in stubs. That program is started as
 * a separate java process before each test and destroyed after it, so data changed by one test
 * does not carry into the next. Each test drives a screen with Robolectric and lets HttpService
 * make the HTTPS request. It then checks the toast or screen state as well as what the server
 * reports through its listing requests. The resposta helper sends a request straight to
 * HttpService and captures the reply broadcast, so tests can query the server without a screen.
 */
package br.com.tallevel.somaseg.supervisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import java.io.File;
import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Each of the app's requests end to end through the supervisor server's replacement (stubs/), fresh for each test. */
@RunWith(RobolectricTestRunner.class)
public class ServidorTest {

    private Process servidor;

    @Before
    public void iniciarServidor() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The server takes the key store path from the servidor.keystore system property, plus the
        // data file. Its output is appended to target/stub/servidor.log across all tests.
        servidor = new ProcessBuilder(java, "stubs/ServidorSupervisor.java", System.getProperty("servidor.keystore"), "stubs/dados.txt")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/stub/servidor.log")))
                .start();
        // Polls loopback port 443 every 100 ms until something accepts a connection. It gives up
        // after 300 retries, or as soon as the process has exited.
        for (int tentativa = 0; ; tentativa++) {
            try (Socket socket = new Socket("127.0.0.1", 443)) {
                return;
            } catch (Exception e) {
                if (tentativa == 300 || !servidor.isAlive()) throw new IllegalStateException("O servidor não iniciou", e);
                Thread.sleep(100);
            }
        }
    }

    @After
    public void pararServidor() throws Exception {
        servidor.destroy();
        // Waiting for the exit frees port 443 before the next test starts its own server.
        servidor.waitFor();
    }

    @Test
    public void loginGuardaASessaoSoComSenhaCerta() {
        // A wrong password must leave no session behind and keep the login screen open.
        MainActivity errada = entrar("errada");
        assertEquals("Login ou senha inválidos", ShadowToast.getTextOfLatestToast());
        assertFalse(errada.isFinishing());
        assertFalse(errada.verificaLogin());

        // This login passes only if the password reaches the server intact. The server splits the
        // body at '&' and '=' and URL-decodes each value, so '+', '&' and '=' must be encoded on
        // the way.
        MainActivity especial = entrar("ana", "pão+1&x=2");
        assertTrue(especial.verificaLogin());
        assertEquals("8", especial.idInspetor);

        // Runs last, so its ids overwrite the previous login's and are the ones left in the
        // preferences.
        MainActivity certa = entrar("segredo");
        assertTrue(certa.isFinishing());
        assertTrue(certa.verificaLogin());
        assertEquals("1", certa.idEmpresa);
        assertEquals("7", certa.idInspetor);
    }

    @Test
    public void encaminharLevaOAcionamentoParaAUnidadeEscolhida() throws Exception {
        Host.sessaoIniciada();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EncaminharAcionamentoActivity.class)
                .putExtra("idAcionamento", 500).putExtra("conta", "1234").putExtra("idConta", 300).putExtra("idUnidade", 11);
        EncaminharAcionamentoActivity activity = Robolectric.buildActivity(EncaminharAcionamentoActivity.class, intent).setup().get();
        // The screen requests the region list when it opens, and this call delivers that list
        // before the assertions read it.
        Host.executarServicoIniciado();
        ExpandableListView lista = activity.findViewById(R.id.expand_list_encaminhar_viaturas);
        assertEquals(3, lista.getExpandableListAdapter().getGroupCount());
        assertTrue(lista.isGroupExpanded(0) && lista.isGroupExpanded(1) && lista.isGroupExpanded(2));

        // Picking unit 12 and then unit 10 must leave only 10 checked, since a single unit can be
        // chosen.
        Host.marcador(lista, "Viatura 12").performClick();
        Host.marcador(lista, "Viatura 10").performClick();
        assertTrue(Host.marcador(lista, "Viatura 10").isChecked());
        assertFalse(Host.marcador(lista, "Viatura 12").isChecked());
        // The urgente check below holds only if this click makes the screen send P as
        // tipoAcionamento, the only value the server reports as urgent.
        activity.findViewById(R.id.prioritario).performClick();
        activity.findViewById(R.id.submit_activity_encaminhar_acionamento).performClick();
        Intent enviado = Host.executarServicoIniciado();

        assertEquals(10, enviado.getIntExtra("idUnidade", 0));
        assertEquals("Atendimento encaminhado com sucesso", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // The server lists open calls in the order it loaded them, and this test expects call 500
        // to come first.
        JSONObject acionamento = acionamentos().getJSONObject(0);
        assertEquals(500, acionamento.getInt("idAcionamento"));
        assertEquals(10, acionamento.getInt("idUnidade"));
        assertTrue(acionamento.getBoolean("urgente"));
    }

    @Test
    public void alterarRegiaoSegueASelecaoMenosAsRegioesComAcionamento() throws Exception {
        Host.sessaoIniciada();
        // Unit 10 starts in regions 1 and 2, so unchecking Centro should leave only region 2.
        AlterarRegiaoUnidadeActivity activity = Host.alterar(10, 1, 2);
        ListView lista = activity.findViewById(R.id.list_activity_alterar_encaminhar_unidade);
        Host.marcador(lista, "Centro").performClick();
        activity.findViewById(R.id.submit_activity_alterar_encaminhar_unidade).performClick();
        Host.executarServicoIniciado();
        assertEquals("Alteração salva com sucesso", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // Unit 10 must have left the first region of the listing and still be in the second.
        JSONArray regioes = new JSONObject(resposta(encaminhar("GET"))).getJSONArray("acionamentosRegiao");
        assertFalse(regioes.getJSONObject(0).getJSONArray("dados").toString().contains("\"idUnidade\":10"));
        assertTrue(regioes.getJSONObject(1).getJSONArray("dados").toString().contains("\"idUnidade\":10"));

        // Unchecking Zona Norte for unit 11 must fail in part. The server keeps every region where
        // the unit has an open call and answers OK_ALGUMAS, which the test expects to become the
        // toast below.
        AlterarRegiaoUnidadeActivity comAcionamento = Host.alterar(11, 2, 3);
        lista = comAcionamento.findViewById(R.id.list_activity_alterar_encaminhar_unidade);
        Host.marcador(lista, "Zona Norte").performClick();
        comAcionamento.findViewById(R.id.submit_activity_alterar_encaminhar_unidade).performClick();
        Host.executarServicoIniciado();
        assertEquals("Algumas regiões não desvinculadas devido a existência de acionamentos", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelarTiraOAcionamentoDaLista() throws Exception {
        // The data starts with two open calls for this supervisor's company.
        assertEquals(2, acionamentos().length());

        Intent cancelar = new Intent(Constants.ACTION_SEND_HTTP_CANCELAR_ACIONAMENTO)
                .putExtra("Url", Constants.URL_CANCELAR_ACIONAMENTO).putExtra("Host", Constants.HOST)
                .putExtra("idEmpresa", "1").putExtra("idInspetor", "7")
                .putExtra("idUnidade", 11).putExtra("idConta", 300).putExtra("idAcionamento", 500);
        // A second cancel of the same call must fail, because only open calls can be cancelled.
        assertEquals("OK", new JSONObject(resposta(cancelar)).getString("message"));
        assertEquals("ERRO", new JSONObject(resposta(cancelar)).getString("message"));

        JSONArray restantes = acionamentos();
        assertEquals(1, restantes.length());
        assertEquals(501, restantes.getJSONObject(0).getInt("idAcionamento"));
    }

    private MainActivity entrar(String senha) {
        return entrar("carlos", senha);
    }

    private MainActivity entrar(String login, String senha) {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ((EditText) activity.findViewById(R.id.login)).setText(login);
        ((EditText) activity.findViewById(R.id.senha)).setText(senha);
        activity.findViewById(R.id.submit_activity_main).performClick();
        Host.executarServicoIniciado();
        return activity;
    }

    private static Intent encaminhar(String acao) {
        return new Intent(Constants.ACTION_SEND_HTTP_ENCAMINHAR_UNIDADE_INSPECAO)
                .putExtra("Url", Constants.URL_ENCAMINHAR_UNIDADE_INSPECAO).putExtra("Host", Constants.HOST)
                .putExtra("idEmpresa", "1").putExtra("idInspetor", "7").putExtra("acao", acao);
    }

    private static JSONArray acionamentos() throws Exception {
        Intent listar = new Intent(Constants.ACTION_SEND_HTTP_GET_ACIONAMENTOS_REGIAO)
                .putExtra("Url", Constants.URL_GET_ACIONAMENTOS_REGIAO).putExtra("Host", Constants.HOST)
                .putExtra("idEmpresa", "1").putExtra("idInspetor", "7");
        return new JSONObject(resposta(listar)).getJSONArray("acionamentos");
    }

    /** What HttpService broadcasts on the RECEIVE action that matches the request. */
    private static String resposta(Intent pedido) {
        // A one-slot array lets the anonymous receiver store the reply. It stays null if no
        // broadcast arrives.
        final String[] resultado = new String[1];
        BroadcastReceiver receptor = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                resultado[0] = intent.getStringExtra("HttpResult");
            }
        };
        Context contexto = RuntimeEnvironment.getApplication();
        // Relies on each RECEIVE action being its SEND action with .SEND_ replaced by .RECEIVE_.
        LocalBroadcastManager.getInstance(contexto).registerReceiver(receptor,
                new IntentFilter(pedido.getAction().replace(".SEND_", ".RECEIVE_")));
        Robolectric.buildIntentService(HttpService.class, pedido).handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // Unregistered right away so that later requests in the same test do not also fill this
        // slot.
        LocalBroadcastManager.getInstance(contexto).unregisterReceiver(receptor);
        return resultado[0];
    }
}
