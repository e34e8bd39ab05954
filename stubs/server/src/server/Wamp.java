/*
 * Part of the stand-in for the app's server (see Server). The WAMP side: the router (realm
 * "realm1", no authentication) that Server puts on /ws, and the server's own client, connected to
 * that router over the plain loopback listener, which registers the chat procedures, acts on the
 * topics the app publishes and publishes the answers.
 */
package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import ws.wamp.jawampa.WampClient;
import ws.wamp.jawampa.WampClientBuilder;
import ws.wamp.jawampa.WampRouter;
import ws.wamp.jawampa.WampRouterBuilder;
import ws.wamp.jawampa.transport.netty.NettyWampClientConnectorProvider;

final class Wamp {

    final WampRouter router;
    final Store st;
    WampClient client;

    Wamp(Store st) throws Exception {
        this.st = st;
        router = new WampRouterBuilder().addRealm("realm1").build();
    }

    /** Connects the server's client; returns once its procedures answer. */
    void demarre(int port_local) throws Exception {
        client = new WampClientBuilder().withConnectorProvider(new NettyWampClientConnectorProvider())
                .withUri("ws://127.0.0.1:" + port_local + "/ws").withRealm("realm1")
                .withInfiniteReconnects().withReconnectInterval(1, TimeUnit.SECONDS).build();
        client.statusChanged().subscribe(etat -> {
            if (etat instanceof WampClient.ConnectedState) enregistre();
        }, Throwable::printStackTrace);
        client.open();
        ObjectNode essai = Store.M.createObjectNode().put("id_util", "0").put("type", "U");
        for (int i = 0; i < 100; i++) {
            try {
                client.call("fr.amicare.tchat.env_dem_list_cnx", JsonNode.class, essai).toBlocking().first();
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("procedures WAMP non enregistrees");
    }

    void publie(String sujet, Object arg) {
        client.publish(sujet, arg).subscribe(n -> { }, Throwable::printStackTrace);
    }

    /** One positional argument, a map, in; one positional answer out. */
    private void proc(String nom, Function<JsonNode, Object> f) {
        client.registerProcedure(nom).subscribe(req -> {
            try {
                req.reply(f.apply(req.arguments().path(0)));
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    req.replyError("fr.amicare.erreur", e.toString());
                } catch (Exception ignore) {
                }
            }
        }, Throwable::printStackTrace);
    }

    private void sujet(String nom, java.util.function.Consumer<JsonNode> f) {
        client.makeSubscription(nom).subscribe(ev -> {
            try {
                f.accept(ev.arguments() == null ? Store.M.createObjectNode() : ev.arguments().path(0));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, Throwable::printStackTrace);
    }

    private void enregistre() {
        proc("fr.amicare.tchat.env_dem_list_conv", a -> st.list_conv(a.path("id_util").asInt()));
        proc("fr.amicare.tchat.env_dem_list_cnx", a -> st.list_cnx(a.path("id_util").asInt()));
        proc("fr.amicare.tchat.env_dem_der_msg", a -> {
            try {
                return st.der_msg(Store.M.readTree(a.path("data").asText("[]")));
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        });
        proc("fr.amicare.tchat.env_msg_lu", a -> st.msg_lu(a.path("sda_ser").asInt(), a.path("sda_suc").asInt()));
        proc("fr.amicare.tchat.env_rep_dem_cnx", a -> st.rep_dem(a.path("suc_ser").asInt(), a.path("rep_val").asText()));
        proc("fr.amicare.tchat.env_dem_nouv_cnx", a -> {
            Object[] r = st.nouv_dem(a.path("suc_ref_p").asInt(), a.path("id_tchat").asText(), a.path("text_inv").asText());
            if (r == null) return "false";
            publie("fr.amicare.tchat.util.dem_cnx_" + r[0], r[1]);
            return "true";
        });
        sujet("fr.amicare.tchat.env_mess", m -> {
            Object[] r = st.message(m);
            if (r != null) publie("fr.amicare.tchat.user_" + r[0], r[1]);
        });
        sujet("fr.amicare.tchat.rep_dem_cnx", m -> {
            if (!st.accepte(m.path("id_conv").asInt(), m.path("id_util").asInt(), m.path("id_util_inv").asInt())) return;
            ObjectNode p = Store.M.createObjectNode();
            p.put("id_conv", m.path("id_conv").asInt());
            p.put("id_util", m.path("id_util").asInt());
            p.put("id_util_inv", m.path("id_util_inv").asInt());
            publie("fr.amicare.tchat.util.rep_cnx_" + m.path("id_util").asInt(), p);
        });
        sujet("fr.amicare.tchat.ferm_conv", m -> {
            Integer autre = st.ferme(m.path("id_conv").asInt(), m.path("util").asInt());
            if (autre == null) return;
            ObjectNode p = Store.M.createObjectNode();
            p.put("id_conv", m.path("id_conv").asInt());
            p.put("util", m.path("util").asInt());
            publie("fr.amicare.tchat.util.ferm_conv_" + autre, p);
        });
    }
}
