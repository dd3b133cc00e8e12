/*
 * Fixed strings shared across the app: the server base, the package name, pairs of SEND and
 * RECEIVE action names, and endpoint paths. In the code shown, the SEND action is set on the
 * intent that starts HttpService. The matching RECEIVE action is what the activity's IntentFilter
 * listens for on the local broadcast. Each pair must therefore stay distinct from every other
 * pair, or replies would reach the wrong receiver.
 */
package br.com.tallevel.somaseg.supervisor;

public final class Constants {

    /**
     * Sent as the "Host" extra alongside the request URL.
     */
    public static final String HOST = "192.168.0.181";
    public static final String URL = "https://api.supervisor.example";
    public static final String PACKAGE_NAME = "br.com.tallevel.emive.supervisor";
    public static final String TAG_DEBUG = "supervisorAndroid";

    /**
     * Action names are prefixed with PACKAGE_NAME so they are unique to this application.
     */
    public static final String ACTION_SEND_HTTP_LOGIN = PACKAGE_NAME + ".action.SEND_HTTP_LOGIN";
    public static final String ACTION_RECEIVE_HTTP_LOGIN = PACKAGE_NAME + ".action.RECEIVE_HTTP_LOGIN";

    public static final String ACTION_SEND_HTTP_UNIDADE_INSPECAO_REGIAO = PACKAGE_NAME + ".action.SEND_HTTP_UNIDADE_INSPECAO_REGIAO";
    public static final String ACTION_RECEIVE_HTTP_UNIDADE_INSPECAO_REGIAO = PACKAGE_NAME + ".action.RECEIVE_HTTP_UNIDADE_INSPECAO_REGIAO";
    public static final String ACTION_SEND_HTTP_ENCAMINHAR_UNIDADE_INSPECAO = PACKAGE_NAME + ".action.SEND_HTTP_ENCAMINHAR_UNIDADE_INSPECAO";
    public static final String ACTION_RECEIVE_HTTP_ENCAMINHAR_UNIDADE_INSPECAO = PACKAGE_NAME + ".action.RECEIVE_HTTP_ENCAMINHAR_UNIDADE_INSPECAO";
    public static final String ACTION_SEND_HTTP_GET_ACIONAMENTOS_REGIAO = PACKAGE_NAME + ".action.SEND_HTTP_GET_ACIONAMENTOS_REGIAO";
    public static final String ACTION_RECEIVE_HTTP_GET_ACIONAMENTOS_REGIAO = PACKAGE_NAME + ".action.RECEIVE_HTTP_GET_ACIONAMENTOS_REGIAO";
    public static final String ACTION_SEND_HTTP_CANCELAR_ACIONAMENTO = PACKAGE_NAME + ".action.SEND_HTTP_CANCELAR_ACIONAMENTO";
    public static final String ACTION_RECEIVE_HTTP_CANCELAR_ACIONAMENTO = PACKAGE_NAME + ".action.RECEIVE_HTTP_CANCELAR_ACIONAMENTO";

    /**
     * Each endpoint is URL plus a path, so changing URL moves every request at once.
     */
    public static final String URL_LOGIN = URL + "/acionamento/loginSupervisorSomaseg";
    public static final String URL_UNIDADE_INSPECAO_REGIAO = URL + "/acionamento/supervisorUnidadeInspecaoRegiao";
    public static final String URL_ENCAMINHAR_UNIDADE_INSPECAO = URL + "/acionamento/supervisorEncaminharUnidadeInspecao";
    public static final String URL_GET_ACIONAMENTOS_REGIAO = URL + "/acionamento/supervisorGetAcionamentosRegiao";
    public static final String URL_CANCELAR_ACIONAMENTO = URL + "/acionamento/supervisorCancelarAcionamento";

}
