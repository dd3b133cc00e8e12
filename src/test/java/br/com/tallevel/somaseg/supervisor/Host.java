/*
 * Test helpers shared by the two Robolectric suites. They seed the session preferences and run a
 * recorded service start synchronously through HttpService. They then idle the main looper so the
 * reply broadcast reaches the screen's receiver. They also find a row's checkbox by its label and
 * open the regions screen with a hand-built region list. Callers follow the app's order: session
 * first, then screen, then the screen's request.
 */
package br.com.tallevel.somaseg.supervisor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;
import android.view.View;
import android.view.ViewGroup;

import br.com.tallevel.somaseg.supervisor.Model.DataWrapper;
import br.com.tallevel.somaseg.supervisor.Model.RegiaoUnidadeInspecao;
import br.com.tallevel.somaseg.supervisor.Model.UnidadeInspecao;

import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The part of the host that Robolectric leaves to the tests. */
final class Host {

    /** A supervisor who has logged in, as MainActivity stores the session. */
    static void sessaoIniciada() {
        // commit, unlike apply, writes the values before returning, so the screen under test reads
        // them.
        RuntimeEnvironment.getApplication().getSharedPreferences(BaseActivity.PREFERENCIAS, 0).edit()
                .putString("idEmpresa", "1").putString("idInspetor", "7").commit();
    }

    /** Runs the request that a screen handed to HttpService and delivers its broadcast. */
    static Intent executarServicoIniciado() {
        // Each call consumes the next recorded start, so requests are handled one per call in the
        // order the screens made them.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(HttpService.class, intent).handleIntent();
        // handleIntent runs the request on this thread. The broadcast it sends reaches receivers
        // only once the main looper runs its queued work.
        shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }

    /** The checkbox of the row of a list that shows the given text. */
    static CheckBox marcador(ViewGroup lista, String texto) {
        // List rows are created only by a layout pass. The tall size lets every row of these short
        // lists be built so getChildAt can reach it.
        lista.measure(0, 0);
        lista.layout(0, 0, 1080, 4000);
        for (int i = 0; i < lista.getChildCount(); i++) {
            View linha = lista.getChildAt(i);
            TextView nome = linha.findViewById(R.id.conteudoNome);
            if (nome != null && nome.getText().toString().startsWith(texto)) {
                return linha.findViewById(R.id.conteudoAtender);
            }
        }
        throw new AssertionError("Nenhuma linha com " + texto);
    }

    /** The regions screen for a unit, with the three regions of stubs/dados.txt and the unit in the given ones. */
    static AlterarRegiaoUnidadeActivity alterar(int idUnidade, int... regioesDaUnidade) {
        ArrayList<RegiaoUnidadeInspecao> regioes = new ArrayList<RegiaoUnidadeInspecao>();
        String[] nomes = {"Centro", "Zona Norte", "Zona Sul"};
        for (int i = 0; i < nomes.length; i++) {
            RegiaoUnidadeInspecao regiao = new RegiaoUnidadeInspecao();
            regiao.idRegiao = i + 1;
            regiao.nomeRegiao = nomes[i];
            for (int idRegiao : regioesDaUnidade) {
                if (idRegiao == regiao.idRegiao) {
                    UnidadeInspecao unidade = new UnidadeInspecao();
                    unidade.idUnidade = idUnidade;
                    regiao.listaUnidadeInspecao.add(unidade);
                }
            }
            regioes.add(regiao);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlterarRegiaoUnidadeActivity.class)
                .putExtra("idUnidade", idUnidade).putExtra("nomeUnidade", "Viatura " + idUnidade)
                .putExtra("regioesUnidades", new DataWrapper(regioes));
        return Robolectric.buildActivity(AlterarRegiaoUnidadeActivity.class, intent).setup().get();
    }
}
