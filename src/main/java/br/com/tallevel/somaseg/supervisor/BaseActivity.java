/*
 * Shared helpers for the screens that extend it. The session lives in private preferences under
 * PREFERENCIAS: the login reply writes it and verificaLogin reads it back, and later requests need
 * its company and inspector ids.
 */
package br.com.tallevel.somaseg.supervisor;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Parent of every screen: reads the supervisor's session, checks the network and shows toasts.
 * The session is stored by MainActivity in the preferences named PREFERENCIAS.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Every reader and writer of the session must use this same name, including the tests that
     * seed it.
     */
    public static final String PREFERENCIAS = "supervisor";

    public String idEmpresa;
    public String idInspetor;

    /**
     * Fills idEmpresa and idInspetor from the stored session and tells whether there is one.
     */
    public boolean verificaLogin() {
        SharedPreferences preferencias = getSharedPreferences(PREFERENCIAS, MODE_PRIVATE);
        // Both fields are overwritten on every call, so after a false result either one may be
        // null.
        idEmpresa = preferencias.getString("idEmpresa", null);
        idInspetor = preferencias.getString("idInspetor", null);
        return idEmpresa != null && idInspetor != null;
    }

    public boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when there is no network at all, and that counts as
        // offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void showToastMessage(String mensagem, Context context) {
        Toast.makeText(context, mensagem, Toast.LENGTH_LONG).show();
    }

    /**
     * Keeps the server data that a REDIRECT reply brings.
     */
    public void salvarDadosServidor(JSONObject dadosServidor) {
        getSharedPreferences(PREFERENCIAS, MODE_PRIVATE).edit()
                .putString("dadosServidor", dadosServidor.toString()).apply();
    }
}
