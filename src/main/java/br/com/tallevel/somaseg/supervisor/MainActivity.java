/*
 * Login screen flow. A tap on submit checks connectivity, registers one local receiver for the
 * login reply if none is registered yet, and starts HttpService with the URL, host, login and
 * password as extras. The reply comes back as a local broadcast carrying JSON text under
 * HttpResult. On message OK the company and inspector ids go to the shared preferences, the
 * receiver is dropped and the screen finishes. Any other reply, or text that cannot be parsed,
 * leaves the screen open with a toast.
 */
package br.com.tallevel.somaseg.supervisor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;

/**
 * Login screen: sends login and password to HttpService and, on an OK reply, stores the session
 * that verificaLogin reads.
 */
public class MainActivity extends BaseActivity {

    private EditText mLogin, mSenha;
    public HttpReceiver mHttpReceiver;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mLogin = (EditText) findViewById(R.id.login);
        mSenha = (EditText) findViewById(R.id.senha);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finalizaReceiver();
    }

    public void submitActivity(View view) {
        if (isOnline()) {
            // The receiver is registered once per screen, so repeated taps reuse it instead of
            // receiving one reply per registration.
            if (mHttpReceiver == null) {
                mHttpReceiver = new HttpReceiver();
                IntentFilter mIntentFilter = new IntentFilter(Constants.ACTION_RECEIVE_HTTP_LOGIN);
                LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, mIntentFilter);
            }

            Intent mHttpIntent = new Intent(getApplicationContext(), HttpService.class);
            mHttpIntent.setAction(Constants.ACTION_SEND_HTTP_LOGIN);
            mHttpIntent.putExtra("Url", Constants.URL_LOGIN);
            mHttpIntent.putExtra("Host", Constants.HOST);
            mHttpIntent.putExtra("login", mLogin.getText().toString());
            mHttpIntent.putExtra("senha", mSenha.getText().toString());
            // The service is started on the application context, and its reply only arrives
            // through the receiver registered above.
            getApplicationContext().startService(mHttpIntent);
        } else {
            showToastMessage("Não há internet disponível no momento! Tente novamente em instantes", getApplicationContext());
        }
    }

    private void finalizaReceiver() {
        if (mHttpReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
            mHttpReceiver = null;
        }
    }

    private class HttpReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String resultado_http = intent.getStringExtra("HttpResult");
            try {
                JSONObject jsonResposta = new JSONObject(resultado_http);
                // A reply without message, or text that is not JSON, throws and ends in the catch
                // below.
                if (jsonResposta.getString("message").equals("OK")) {
                    getSharedPreferences(PREFERENCIAS, MODE_PRIVATE).edit()
                            .putString("idEmpresa", jsonResposta.getString("idEmpresa"))
                            .putString("idInspetor", jsonResposta.getString("idInspetor"))
                            .apply();
                    // Unregistering before finish leaves mHttpReceiver null, so the call in
                    // onDestroy does nothing.
                    finalizaReceiver();
                    finish();
                } else {
                    showToastMessage("Login ou senha inválidos", getApplicationContext());
                }
            } catch (Exception e) {
                showToastMessage("Erro ao realizar login", getApplicationContext());
            }
        }
    }

}
