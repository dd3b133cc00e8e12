/*
 * Stand-in for the supervisor server, which can't be had here: a small HTTPS server, JDK only,
 * that serves the five endpoints the app posts to under /acionamento/, for both of its names
 * (stubs/hosts points them at this machine). Every reply is computed from the data loaded at start
 * from stubs/dados.txt and from the pairs of the request; changes last while it runs.
 *
 *   bash stubs/certificados.sh target/stub && java stubs/ServidorSupervisor.java [key store] [data file]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers each POSTed form body by endpoint name: carregar must fill the four static collections
 * before main opens the TLS listener on the loopback address. atender then decodes the body into
 * pairs, lets responder choose a branch by the last path segment, and writes the returned map
 * through the hand-built json encoder. Apart from the login, each known endpoint gives a message
 * other than ERRO only when some loaded supervisor row matches both idEmpresa and idInspetor. An
 * unknown endpoint gets a 404 with no body. Forwarding, region changes and cancellation change the
 * shared Unidade and Acionamento objects in place, so later replies see those changes.
 */
public class ServidorSupervisor {

    static class Unidade {
        String idEmpresa, nome, inspetor, status;
        int idUnidade;
        Set<Integer> regioes = new LinkedHashSet<>();
    }

    static class Acionamento {
        String idEmpresa, idPainelExt, nomeConta, enderecoConta, prioridade;
        int idAcionamento, idConta, idRegiao, idUnidade, encaminhadoPeloSupervisor;
        LocalDateTime abertura;
        boolean aberto = true;
    }

    static final List<String[]> supervisores = new ArrayList<>();
    static final Map<Integer, String[]> regioes = new LinkedHashMap<>();
    static final Map<Integer, Unidade> unidades = new LinkedHashMap<>();
    static final Map<Integer, Acionamento> acionamentos = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        String keyStore = args.length > 0 ? args[0] : "target/stub/servidor.p12";
        carregar(args.length > 1 ? args[1] : "stubs/dados.txt");

        char[] senha = "changeit".toCharArray();
        KeyStore chaves = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            chaves.load(in, senha);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(chaves, senha);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer servidor = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        servidor.setHttpsConfigurator(new HttpsConfigurator(ssl));
        servidor.createContext("/acionamento/", ServidorSupervisor::atender);
        servidor.start();
        System.out.println("Servidor do supervisor em https://127.0.0.1:443/acionamento/");
    }

    static void carregar(String arquivo) throws Exception {
        for (String linha : Files.readAllLines(Paths.get(arquivo), StandardCharsets.UTF_8)) {
            if (linha.isBlank() || linha.startsWith("#")) continue;
            String[] c = linha.split(";");
            switch (c[0]) {
                case "supervisor": supervisores.add(c); break;
                case "regiao": regioes.put(Integer.valueOf(c[2]), c); break;
                case "unidade":
                    Unidade u = new Unidade();
                    u.idEmpresa = c[1]; u.idUnidade = Integer.parseInt(c[2]); u.nome = c[3];
                    u.inspetor = c[4]; u.status = c[5]; u.regioes.addAll(ids(c.length > 6 ? c[6] : ""));
                    unidades.put(u.idUnidade, u);
                    break;
                case "acionamento":
                    Acionamento a = new Acionamento();
                    a.idEmpresa = c[1]; a.idAcionamento = Integer.parseInt(c[2]); a.idConta = Integer.parseInt(c[3]);
                    a.idPainelExt = c[4]; a.nomeConta = c[5]; a.enderecoConta = c[6];
                    a.idRegiao = Integer.parseInt(c[7]); a.idUnidade = Integer.parseInt(c[8]);
                    a.prioridade = c[9]; a.abertura = LocalDateTime.parse(c[10]);
                    acionamentos.put(a.idAcionamento, a);
                    break;
                default: throw new IllegalArgumentException("Registro desconhecido: " + linha);
            }
        }
    }

    static void atender(HttpExchange troca) {
        try {
            Map<String, String> pares = new HashMap<>();
            String corpo = new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String par : corpo.split("&")) {
                int igual = par.indexOf('=');
                if (igual > 0) {
                    pares.put(par.substring(0, igual), URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
                }
            }
            String caminho = troca.getRequestURI().getPath();
            Map<String, Object> resposta = responder(caminho.substring(caminho.lastIndexOf('/') + 1), pares);
            byte[] bytes = (resposta == null ? "" : json(resposta)).getBytes(StandardCharsets.UTF_8);
            troca.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            troca.sendResponseHeaders(resposta == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = troca.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            troca.close();
        }
    }

    static Map<String, Object> responder(String endpoint, Map<String, String> p) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("message", "ERRO");
        if (endpoint.equals("loginSupervisorSomaseg")) {
            for (String[] s : supervisores) {
                if (s[1].equals(p.get("identity")) && s[2].equals(p.get("credential"))) {
                    r.put("message", "OK");
                    r.put("idEmpresa", s[3]);
                    r.put("idInspetor", s[4]);
                }
            }
            return r;
        }
        String empresa = p.get("idEmpresa");
        boolean supervisor = supervisores.stream().anyMatch(s -> s[3].equals(empresa) && s[4].equals(p.get("idInspetor")));
        switch (endpoint) {
            case "supervisorEncaminharUnidadeInspecao":
                if (!supervisor) return r;
                if ("GET".equals(p.get("acao"))) {
                    List<Object> lista = new ArrayList<>();
                    for (String[] regiao : regioes.values()) {
                        if (!regiao[1].equals(empresa)) continue;
                        int idRegiao = Integer.parseInt(regiao[2]);
                        List<Object> dados = new ArrayList<>();
                        for (Unidade u : unidades.values()) {
                            if (u.idEmpresa.equals(empresa) && u.regioes.contains(idRegiao)) dados.add(dadosUnidade(u));
                        }
                        lista.add(objeto("idRegiao", idRegiao, "nomeRegiao", regiao[3], "dados", dados));
                    }
                    r.put("message", "OK");
                    r.put("qtdRegioes", lista.size());
                    r.put("acionamentosRegiao", lista);
                } else if ("SET".equals(p.get("acao"))) {
                    Acionamento a = acionamentos.get(inteiro(p.get("idAcionamento")));
                    Unidade u = unidades.get(inteiro(p.get("idUnidade")));
                    boolean realizado = a != null && a.aberto && a.idEmpresa.equals(empresa) && u != null && u.idEmpresa.equals(empresa);
                    if (realizado) {
                        a.idUnidade = u.idUnidade;
                        a.prioridade = p.get("tipoAcionamento");
                        a.encaminhadoPeloSupervisor = 1;
                    }
                    r.put("message", "OK");
                    r.put("deslocamentoRealizado", realizado ? "1" : "0");
                }
                return r;
            case "supervisorUnidadeInspecaoRegiao":
                Unidade u = unidades.get(inteiro(p.get("idUnidade")));
                if (!supervisor || u == null || !u.idEmpresa.equals(empresa) || !"SET".equals(p.get("acao"))) return r;
                Set<Integer> novas = new LinkedHashSet<>();
                for (int id : ids(p.getOrDefault("regioesSelecionadas", ""))) {
                    if (regioes.containsKey(id) && regioes.get(id)[1].equals(empresa)) novas.add(id);
                }
                boolean algumas = false;
                for (Acionamento a : acionamentos.values()) {
                    if (a.aberto && a.idUnidade == u.idUnidade && u.regioes.contains(a.idRegiao) && novas.add(a.idRegiao)) {
                        algumas = true;
                    }
                }
                u.regioes = novas;
                r.put("message", algumas ? "OK_ALGUMAS" : "OK");
                return r;
            case "supervisorGetAcionamentosRegiao":
                if (!supervisor) return r;
                List<Object> lista = new ArrayList<>();
                for (Acionamento a : acionamentos.values()) {
                    if (a.aberto && a.idEmpresa.equals(empresa)) lista.add(dadosAcionamento(a));
                }
                r.put("message", "OK");
                r.put("acionamentos", lista);
                return r;
            case "supervisorCancelarAcionamento":
                Acionamento a = acionamentos.get(inteiro(p.get("idAcionamento")));
                if (supervisor && a != null && a.aberto && a.idEmpresa.equals(empresa)) {
                    a.aberto = false;
                    r.put("message", "OK");
                }
                return r;
            default:
                return null;
        }
    }

    /** A unit as the forward screen reads it, with the account of the open call it attends. */
    static Map<String, Object> dadosUnidade(Unidade u) {
        Acionamento a = acionamentos.values().stream()
                .filter(x -> x.aberto && x.idUnidade == u.idUnidade).findFirst().orElse(null);
        return objeto("idUnidade", u.idUnidade, "nomeUnidade", u.nome, "status", u.status,
                "idPainelExt", a == null ? "" : a.idPainelExt,
                "enderecoConta", a == null ? "" : a.enderecoConta,
                "nomeRegiaoConta", a == null ? "" : regioes.get(a.idRegiao)[3],
                "nomeConta", a == null ? "" : a.nomeConta);
    }

    /** A call with the fields of the app's Model.Acionamento. */
    static Map<String, Object> dadosAcionamento(Acionamento a) {
        Unidade u = unidades.get(a.idUnidade);
        long minutos = Math.max(0, Duration.between(a.abertura, LocalDateTime.now()).toMinutes());
        return objeto("idAcionamento", a.idAcionamento, "tempo", minutos + " min", "idPainelExt", a.idPainelExt,
                "idConta", a.idConta, "nomeUnidade", u == null ? "" : u.nome, "nomeInspetor", u == null ? "" : u.inspetor,
                "status", u == null ? "" : u.status, "enderecoConta", a.enderecoConta,
                "regiaoConta", regioes.get(a.idRegiao)[3], "nomeConta", a.nomeConta, "idUnidade", a.idUnidade,
                "urgente", "P".equals(a.prioridade), "nomeUnidadePedido", "", "nomeInspetorPedido", "",
                "statusUnidadePedido", "", "idUnidadePedido", 0, "encaminhadoPeloSupervisor", a.encaminhadoPeloSupervisor);
    }

    static Map<String, Object> objeto(Object... chavesEValores) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < chavesEValores.length; i += 2) m.put((String) chavesEValores[i], chavesEValores[i + 1]);
        return m;
    }

    static List<Integer> ids(String texto) {
        List<Integer> lista = new ArrayList<>();
        for (String id : texto.split(",")) {
            if (!id.isBlank()) lista.add(inteiro(id.trim()));
        }
        return lista;
    }

    static int inteiro(String texto) {
        try {
            return Integer.parseInt(texto);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String json(Object valor) {
        if (valor instanceof Map) {
            List<String> campos = new ArrayList<>();
            ((Map<?, ?>) valor).forEach((k, v) -> campos.add(json(k) + ":" + json(v)));
            return "{" + String.join(",", campos) + "}";
        }
        if (valor instanceof List) {
            List<String> itens = new ArrayList<>();
            ((List<?>) valor).forEach(v -> itens.add(json(v)));
            return "[" + String.join(",", itens) + "]";
        }
        if (valor instanceof Number || valor instanceof Boolean) return String.valueOf(valor);
        StringBuilder s = new StringBuilder("\"");
        for (char ch : String.valueOf(valor).toCharArray()) {
            if (ch == '"' || ch == '\\') s.append('\\').append(ch);
            else if (ch < 0x20) s.append(String.format("\\u%04x", (int) ch));
            else s.append(ch);
        }
        return s.append('"').toString();
    }
}
