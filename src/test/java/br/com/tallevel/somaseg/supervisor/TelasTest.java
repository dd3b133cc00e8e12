/*
 * Checks the screens without any server running. The tests cover what a click puts in the intent
 * that starts HttpService, how a screen reacts to a missing session or a missing choice, and the
 * toasts shown when a request fails or there is no network. Robolectric records started services
 * and activities instead of running them, so the tests read them back from the application's
 * shadow. Only semServidorOuSemRedeATelaAvisa runs HttpService, through Host, and with nothing
 * listening.
 */
package br.com.tallevel.somaseg.supervisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The screens as they open, with no supervisor server. */
@RunWith(RobolectricTestRunner.class)
public class TelasTest {

    @Test
    public void loginEnviaLoginESenhaAoHttpService() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ((EditText) activity.findViewById(R.id.login)).setText("carlos");
        ((EditText) activity.findViewById(R.id.senha)).setText("segredo");
        activity.findViewById(R.id.submit_activity_main).performClick();

        // Nothing runs the service here, so only the recorded start intent is checked.
        Intent enviado = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(Constants.ACTION_SEND_HTTP_LOGIN, enviado.getAction());
        assertEquals(Constants.URL_LOGIN, enviado.getStringExtra("Url"));
        assertEquals(Constants.HOST, enviado.getStringExtra("Host"));
        assertEquals("carlos", enviado.getStringExtra("login"));
        assertEquals("segredo", enviado.getStringExtra("senha"));
    }

    @Test
    public void telaSemSessaoAbreLoginEFecha() {
        // No session was seeded, so the screen must open MainActivity and finish itself.
        EncaminharAcionamentoActivity activity = Robolectric.setupActivity(EncaminharAcionamentoActivity.class);

        Intent aberta = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), aberta.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void alterarRegiaoMarcaAsRegioesDaUnidadeEEnviaASelecao() {
        Host.sessaoIniciada();
        AlterarRegiaoUnidadeActivity activity = Host.alterar(10, 1, 2);
        ListView lista = activity.findViewById(R.id.list_activity_alterar_encaminhar_unidade);

        // Unit 10 was placed in regions 1 and 2, so the list must show exactly those checked.
        assertTrue(Host.marcador(lista, "Centro").isChecked());
        assertTrue(Host.marcador(lista, "Zona Norte").isChecked());
        assertFalse(Host.marcador(lista, "Zona Sul").isChecked());

        Host.marcador(lista, "Centro").performClick();
        activity.findViewById(R.id.submit_activity_alterar_encaminhar_unidade).performClick();

        Intent enviado = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(Constants.ACTION_SEND_HTTP_UNIDADE_INSPECAO_REGIAO, enviado.getAction());
        // After Centro is unchecked only region 2 stays selected, and the selection travels as
        // text.
        assertEquals("2", enviado.getStringExtra("regioesSelecionadas"));
        assertEquals("10", enviado.getStringExtra("idUnidade"));
        // This value comes from the session seeded by Host.sessaoIniciada.
        assertEquals("1", enviado.getStringExtra("idEmpresa"));
    }

    @Test
    public void encaminharSemUnidadeEscolhidaNaoEnvia() {
        Host.sessaoIniciada();
        EncaminharAcionamentoActivity activity = Robolectric.setupActivity(EncaminharAcionamentoActivity.class);
        // Discards the request the screen starts when it opens, so the null check below sees only
        // what the submit click starts.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();

        activity.findViewById(R.id.submit_activity_encaminhar_acionamento).performClick();

        assertEquals("Selecione uma unidade para atender o acionamento", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void semServidorOuSemRedeATelaAvisa() {
        Host.sessaoIniciada();
        // No server runs in this class, so the request started on opening fails and must end in
        // the error toast.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EncaminharAcionamentoActivity.class)
                .putExtra("idAcionamento", 500).putExtra("conta", "1234");
        Robolectric.buildActivity(EncaminharAcionamentoActivity.class, intent).setup();
        Host.executarServicoIniciado();
        assertEquals("Erro ao enviar solicitação, por favor tente novamente", ShadowToast.getTextOfLatestToast());

        ConnectivityManager conectividade = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // With no active network isOnline returns false, so the login tap must show a toast and
        // start no service.
        shadowOf(conectividade).setActiveNetworkInfo(null);
        MainActivity login = Robolectric.setupActivity(MainActivity.class);
        login.findViewById(R.id.submit_activity_main).performClick();
        assertEquals("Não há internet disponível no momento! Tente novamente em instantes", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
