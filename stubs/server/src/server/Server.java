/*
 * Stand-in for the app's server, which can't be had: a small real server in its own JVM, written
 * from what the app's code sends and reads. It keeps its state in memory (Store, seeded from
 * stubs/server/seed.json), computes every answer from that state and the request, and changes the
 * state when the app asks. One TLS port serves the REST paths and, on /ws, the WAMP router (Wamp);
 * a plain listener on 127.0.0.1 carries the server's own WAMP client.
 *
 * java -cp ... -Dserver.keystore=server.p12 -Dserver.storepass=changeit [-Dserver.port=443]
 * [-Dserver.seed=stubs/server/seed.json] server.Server
 */
package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;

import ws.wamp.jawampa.transport.netty.WampServerWebsocketHandler;

public final class Server {

    static Store st;
    static Wamp wamp;
    static final ScheduledExecutorService minuteur = Executors.newSingleThreadScheduledExecutor();
    /** Delay between the 200 of a bed/wristband/beacon request and its WAMP answer. */
    static final long DELAI_WAMP_MS = 300;

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("server.port", 443);
        st = new Store(Paths.get(System.getProperty("server.seed", "stubs/server/seed.json")));
        wamp = new Wamp(st);

        char[] mdp = System.getProperty("server.storepass", "").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("server.keystore"))) {
            ks.load(in, mdp);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, mdp);
        SslContext ssl = SslContextBuilder.forServer(kmf).build();

        EventLoopGroup boss = new NioEventLoopGroup(1), travail = new NioEventLoopGroup();
        lance(boss, travail, ssl, new InetSocketAddress(port));
        Channel local = lance(boss, travail, null, new InetSocketAddress("127.0.0.1", 0));
        wamp.demarre(((InetSocketAddress) local.localAddress()).getPort());
        System.out.println("Serveur pret sur le port " + port);
    }

    static Channel lance(EventLoopGroup boss, EventLoopGroup travail, SslContext ssl, InetSocketAddress adr) throws Exception {
        return new ServerBootstrap().group(boss, travail).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        if (ssl != null) ch.pipeline().addLast(ssl.newHandler(ch.alloc()));
                        ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(64 << 20),
                                new WampServerWebsocketHandler("/ws", wamp.router), new Rest());
                    }
                }).bind(adr).sync().channel();
    }

    /** An answer: status, content type, bytes. */
    static final class Rep {
        final int code;
        final String type;
        final byte[] corps;

        Rep(int code, String type, byte[] corps) {
            this.code = code;
            this.type = type;
            this.corps = corps;
        }
    }

    static Rep texte(String t) {
        return new Rep(200, "text/plain; charset=UTF-8", t.getBytes(StandardCharsets.UTF_8));
    }

    static Rep json(Object o) {
        return new Rep(200, "application/json; charset=UTF-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Rep code(int c) {
        return new Rep(c, "text/plain; charset=UTF-8", HttpResponseStatus.valueOf(c).reasonPhrase().getBytes(StandardCharsets.UTF_8));
    }

    static final class Rest extends SimpleChannelInboundHandler<FullHttpRequest> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest req) {
            Rep r;
            try {
                r = route(req);
            } catch (Exception e) {
                e.printStackTrace();
                r = code(500);
            }
            FullHttpResponse rep = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(r.code), Unpooled.wrappedBuffer(r.corps));
            rep.headers().set(HttpHeaderNames.CONTENT_TYPE, r.type);
            HttpUtil.setContentLength(rep, r.corps.length);
            boolean garde = HttpUtil.isKeepAlive(req);
            HttpUtil.setKeepAlive(rep, garde);
            if (garde) ctx.writeAndFlush(rep);
            else ctx.writeAndFlush(rep).addListener(ChannelFutureListener.CLOSE);
        }
    }

    static Matcher m;

    static boolean chemin(String chemin, String regex) {
        m = Pattern.compile(regex).matcher(chemin);
        return m.matches();
    }

    static int g(int i) {
        return Integer.parseInt(m.group(i));
    }

    static Map<String, String> formulaire(String corps) {
        Map<String, String> f = new HashMap<>();
        for (Map.Entry<String, List<String>> e : new QueryStringDecoder(corps, StandardCharsets.UTF_8, false).parameters().entrySet())
            f.put(e.getKey(), e.getValue().get(0));
        return f;
    }

    static synchronized Rep route(FullHttpRequest req) throws Exception {
        String uri = req.uri();
        int q = uri.indexOf('?');
        String p = QueryStringDecoder.decodeComponent(q < 0 ? uri : uri.substring(0, q));
        Map<String, String> query = formulaire(q < 0 ? "" : uri.substring(q + 1));
        String meth = req.method().name();
        byte[] octets = new byte[req.content().readableBytes()];
        req.content().readBytes(octets);
        String corps = new String(octets, StandardCharsets.UTF_8);
        String entete = req.headers().get(HttpHeaderNames.AUTHORIZATION);
        ObjectNode c = st.compte(entete, false);
        boolean post = meth.equals("POST"), get = meth.equals("GET");

        if (post && p.equals("/services/util/connexion")) {
            ObjectNode l = st.compte(entete, true);
            return l == null ? code(401) : json(st.connexion(l));
        }
        if (get && chemin(p, "/services/app/([^/]+)/version")) {
            JsonNode v = st.s.path("versions").get(m.group(1));
            return v == null ? code(404) : json(Store.M.createObjectNode().put("svm_version", v.asText()));
        }
        if (post && p.equals("/patient/post_form/recup_mdp_med.php"))
            return texte(st.recup_mdp(formulaire(corps).get("mail")));
        if (post && p.equals("/services/sync")) {
            if (entete != null && c == null) return code(401);
            return json(st.sync_ref(Store.M.readTree(corps).path("nom_fich").asText(null)));
        }
        if (post && chemin(p, "/services/formulaires/(\\d+)")) {
            JsonNode f = Store.M.readTree(corps);
            return texte(String.valueOf(st.form_cree(g(1), f.path("emetteur").asInt(), f.path("patient").asText(null))));
        }
        if (chemin(p, "/form/(\\d+)/biom\\.php")) return page_form(g(1), query, post ? corps : null);
        if (get && p.equals("/webview_mobile/appel_audio.php"))
            return new Rep(200, "text/html; charset=UTF-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body><p id=\"appel\">"
                    + html(query.getOrDefault("id_audio", "")) + " " + html(query.getOrDefault("type", "")) + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
        if (post && p.equals("/photo/upload")) {
            Map<String, Object> parts = multipart(req, octets);
            Object photo = parts.get("PHIDDTY");
            if (!(photo instanceof byte[]) || !parts.containsKey("id")) return code(400);
            st.fichiers.put("/photo/" + parts.get("id") + ".jpg", (byte[]) photo);
            return texte("true");
        }
        if (post && p.equals("/services/tchat/contact/force")) {
            if (entete != null && c == null) return code(401);
            JsonNode f = Store.M.readTree(corps);
            Integer suc = st.force(f.path("id_exp").asInt(), f.path("id_dest").asInt());
            return suc == null ? code(404) : json("\"" + suc + "\"");
        }
        if (post && chemin(p, "/services/tchat/(\\d+)/fichier")) {
            if (entete != null && c == null) return code(401);
            Map<String, Object> parts = multipart(req, octets);
            for (Map.Entry<String, Object> e : parts.entrySet())
                if (e.getValue() instanceof byte[]) {
                    String nom = (String) parts.getOrDefault(e.getKey() + ".filename", e.getKey());
                    String chem = "images/tchat/" + g(1) + "/" + st.nouvel_id() + "_" + nom.replaceAll("[^A-Za-z0-9._-]", "_");
                    st.fichiers.put("/" + chem, (byte[]) e.getValue());
                    // the file is also a message of the conversation from "util", as DetailsChatActivity expects
                    Object[] r = st.message(Store.M.createObjectNode().put("id_conv", g(1)).put("util", String.valueOf(parts.get("util"))).put("fichier", chem).put("fich_nom", nom));
                    if (r != null) wamp.publie("fr.amicare.tchat.user_" + r[0], r[1]);
                    return json(Store.M.createObjectNode().put("fichier", chem).put("fich_nom", nom));
                }
            return code(400);
        }
        if (get && st.fichiers.containsKey(p)) {
            if (p.startsWith("/images/doc_pat/") && !st.document_existe(p.substring(16))) return code(404);
            return new Rep(200, type_fichier(p), st.fichiers.get(p));
        }

        if (get && !p.startsWith("/services/")) return code(404);

        // ---- the rest needs auth ----
        if (c == null) return code(401);
        int id = c.get("id_compte").asInt();

        if (post && p.startsWith("/services/sync/")) {
            JsonNode doc = st.document(p, c);
            return doc == null ? code(404) : texte(Store.doc_ou_patch(Store.M.readTree(corps).path("data").asText(""), doc));
        }
        if (get && chemin(p, "/services/medecins/(\\d+)/hopitaux")) return json(st.hopitaux(g(1)));
        if (post && p.equals("/services/medecin/checkin")) {
            st.note("checkins", Store.M.createObjectNode().put("id_compte", id));
            return texte("true");
        }
        if (post && p.equals("/services/mobile/compte")) {
            Map<String, String> f = formulaire(corps);
            ObjectNode n = Store.M.createObjectNode().put("id_compte", id);
            f.forEach(n::put);
            st.note("jetons", n);
            return texte("true");
        }
        if (post && chemin(p, "/services/rdv/(\\d+)/medecin/(annule|archive)")) {
            String r = st.rdv(g(1), id, m.group(2).equals("annule"));
            return r == null ? code(404) : texte(r);
        }
        if (post && chemin(p, "/services/documents/(\\d+)/lu")) {
            String r = st.document_maj(g(1), id, "sdp_lu");
            return r == null ? code(404) : texte(r);
        }
        if (meth.equals("DELETE") && chemin(p, "/services/documents/(\\d+)")) {
            String r = st.document_maj(g(1), id, "sdp_arch");
            return r == null ? code(404) : texte(r);
        }
        if (post && p.equals("/services/tchat/info/utilisateur")) return json(st.cherche(Store.M.readTree(corps)));
        if (post && p.equals("/services/formulaires/transmission")) return texte(st.form_transmis(Store.M.readTree(corps), id));
        if (get && chemin(p, "/services/patient/fiche/ihm/(\\d+)")) {
            JsonNode pat = st.patient_ihm(m.group(1));
            return pat == null ? texte("false") : json(pat);
        }
        if (post && p.equals("/services/patient")) return texte(String.valueOf(st.compte_patient(formulaire(corps))));
        if (post && chemin(p, "/services/patient/(\\d+)")) return texte(st.patient_cree(g(1), formulaire(corps)));
        if (post && p.equals("/services/patient/lit")) {
            JsonNode f = Store.M.readTree(corps);
            return plus_tard("fr.amicare.ret_litPat_" + f.path("id_util").asInt(), st.rep_patient("lits", "id_lit", f.path("id_lit").asInt(), f.path("id_site").asInt(), c));
        }
        if (post && p.equals("/services/patient/bracelet")) {
            JsonNode f = Store.M.readTree(corps);
            return plus_tard("fr.amicare.ret_braceletPat_" + f.path("id_util").asInt(), st.rep_patient("bracelets", "id_ambu", f.path("id_ambu").asInt(), f.path("id_site").asInt(), c));
        }
        if (post && p.equals("/services/beacon/detecte")) {
            JsonNode f = Store.M.readTree(corps);
            return plus_tard("fr.amicare.ret_litPat_" + f.path("id_util").asInt(), st.rep_beacons(f.path("beacons"), c));
        }
        if (post && p.equals("/services/alertes")) {
            String ct = req.headers().get(HttpHeaderNames.CONTENT_TYPE, "");
            JsonNode a = ct.contains("json") ? Store.M.readTree(corps) : Store.M.valueToTree(formulaire(corps));
            // AlertesActivity reads only the status: an unknown type is refused with 404
            return st.alerte(a, c).equals("true") ? texte("true") : code(404);
        }
        return code(404);
    }

    /** 200 now; the answer goes out on the WAMP topic DELAI_WAMP_MS later. */
    static Rep plus_tard(String sujet, JsonNode rep) {
        minuteur.schedule(() -> wamp.publie(sujet, rep), DELAI_WAMP_MS, TimeUnit.MILLISECONDS);
        return texte("");
    }

    static String type_fichier(String p) {
        String e = p.substring(p.lastIndexOf('.') + 1).toLowerCase();
        switch (e) {
            case "png": return "image/png";
            case "jpg": return "image/jpeg";
            case "pdf": return "application/pdf";
            case "mp4": return "video/mp4";
            case "apk": return "application/vnd.android.package-archive";
            default: return "application/octet-stream";
        }
    }

    static String html(String t) {
        return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * A lenient multipart/form-data reader (the app's photo body repeats boundary lines and sends
     * parts without headers): name -> String, or byte[] for a part with a filename (its name under
     * "name.filename").
     */
    static Map<String, Object> multipart(FullHttpRequest req, byte[] corps) {
        Map<String, Object> parts = new HashMap<>();
        String ct = req.headers().get(HttpHeaderNames.CONTENT_TYPE, "");
        int i = ct.indexOf("boundary=");
        if (i < 0) return parts;
        String limite = ct.substring(i + 9).replace("\"", "").trim();
        byte[] delim = ("--" + limite).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(corps, delim, 0);
        while (pos >= 0) {
            int debut = pos + delim.length;
            int suivant = indexOf(corps, delim, debut);
            int fin = suivant < 0 ? corps.length : suivant;
            String tete = new String(corps, debut, Math.min(fin - debut, 2), StandardCharsets.ISO_8859_1);
            if (tete.equals("\r\n")) debut += 2;
            int h = indexOf(corps, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), debut);
            if (h >= 0 && h < fin) {
                String entetes = new String(corps, debut, h - debut, StandardCharsets.UTF_8);
                Matcher nom = Pattern.compile("name=\"([^\"]*)\"").matcher(entetes);
                Matcher fich = Pattern.compile("filename=\"([^\"]*)\"").matcher(entetes);
                int f = fin;
                if (f - 2 >= h + 4 && corps[f - 2] == '\r' && corps[f - 1] == '\n') f -= 2;
                byte[] val = java.util.Arrays.copyOfRange(corps, h + 4, Math.max(h + 4, f));
                if (nom.find()) {
                    if (fich.find()) {
                        parts.put(nom.group(1), val);
                        parts.put(nom.group(1) + ".filename", fich.group(1));
                    } else parts.put(nom.group(1), new String(val, StandardCharsets.UTF_8).trim());
                }
            }
            pos = suivant;
        }
        return parts;
    }

    static int indexOf(byte[] t, byte[] motif, int depuis) {
        outer:
        for (int i = Math.max(depuis, 0); i <= t.length - motif.length; i++) {
            for (int j = 0; j < motif.length; j++) if (t[i + j] != motif[j]) continue outer;
            return i;
        }
        return -1;
    }

    /**
     * The form page (GET), and its online save (POST with the page's JSON). Lines are joined by the
     * app when it keeps an offline copy, so the script has no line comments and ends every
     * statement with a semicolon. The page calls window.app.submit / back / change_lang.
     */
    static Rep page_form(int hosp, Map<String, String> q, String corps) throws Exception {
        if (!st.hopital_existe(hosp)) return code(404);
        int id_form = q.containsKey("id_form") && q.get("id_form").matches("\\d+") ? Integer.parseInt(q.get("id_form")) : -1;
        ObjectNode f = id_form < 0 ? null : st.form(id_form);
        if (id_form >= 0 && f == null) return code(404);
        if (corps != null) return id_form >= 0 && st.form_enregistre(id_form, Store.M.readTree(corps)) ? texte("true") : code(400);
        boolean zh = "3".equals(q.get("lang"));
        String[] l = zh ? new String[]{"患者编号", "体重 (kg)", "身高 (cm)", "血压", "发送", "返回", "English", "zh"}
                : new String[]{"Patient ID", "Weight (kg)", "Height (cm)", "Blood pressure", "Send", "Back", "中文", "en"};
        JsonNode contenu = f == null ? Store.M.createObjectNode() : f.path("sfh_content");
        String type = q.getOrDefault("form_type", f == null ? "" : f.path("sfh_sfo_p").asText());
        String pat = f == null ? "" : f.path("sfh_pat").asText();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        String page = "<!DOCTYPE html><html lang=\"" + l[7] + "\"><head><meta charset=\"utf-8\"><title>Biom</title></head><body>\n"
                + "<form id=\"f\" onsubmit=\"envoi(); return false;\">\n"
                + "<label>" + l[0] + " <input id=\"id_pat\" value=\"" + html(pat) + "\"></label><br>\n"
                + "<label>" + l[1] + " <input id=\"poids\"></label><br>\n"
                + "<label>" + l[2] + " <input id=\"taille\"></label><br>\n"
                + "<label>" + l[3] + " <input id=\"tension\"></label><br>\n"
                + "<button type=\"submit\">" + l[4] + "</button>\n"
                + "<button type=\"button\" onclick=\"window.app.back();\">" + l[5] + "</button>\n"
                + "<button type=\"button\" onclick=\"window.app.change_lang(" + (zh ? 2 : 3) + ", String(id_form));\">" + l[6] + "</button>\n"
                + "</form>\n<script>\n"
                + "var id_form = " + id_form + "; var form_type = \"" + html(type) + "\"; var horsligne = 0; var emet = \"\";\n"
                + "var champs = [\"poids\", \"taille\", \"tension\"];\n"
                + "function set_horsligne(n) { horsligne = n; }\n"
                + "function aj_emet(e) { emet = String(e); }\n"
                + "function aj_pat(p) { document.getElementById(\"id_pat\").value = p; }\n"
                + "function charge_donnees(d) { if (typeof d === \"string\") { d = JSON.parse(d); }"
                + " if (d.id_form) { id_form = parseInt(d.id_form.valeur); }"
                + " if (d.id_pat) { aj_pat(d.id_pat.valeur); }"
                + " for (var i = 0; i < champs.length; i++) { if (d[champs[i]]) { document.getElementById(champs[i]).value = d[champs[i]].valeur; } } }\n"
                + "function envoi() { var o = { id_form: { valeur: id_form, occur: 0 }, id_pat: { valeur: parseInt(document.getElementById(\"id_pat\").value) || 0, occur: 0 },"
                + " form_type: { valeur: parseInt(form_type) || 0, occur: 0 }, emet: { valeur: emet, occur: 0 } };"
                + " for (var i = 0; i < champs.length; i++) { o[champs[i]] = { valeur: document.getElementById(champs[i]).value, occur: 0 }; }"
                + " if (horsligne == 1 || id_form < 0) { window.app.submit(JSON.stringify(o)); return; }"
                + " var x = new XMLHttpRequest(); x.open(\"POST\", location.href); x.setRequestHeader(\"Content-Type\", \"application/json\");"
                + " x.onload = function () { window.app.back(); }; x.send(JSON.stringify(o)); }\n"
                + "charge_donnees(" + contenu.toString().replace("</", "<\\/") + ");\n"
                + "</script></body></html>\n";
        b.write(page.getBytes(StandardCharsets.UTF_8));
        return new Rep(200, "text/html; charset=UTF-8", b.toByteArray());
    }
}
