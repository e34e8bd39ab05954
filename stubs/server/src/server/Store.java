/*
 * Part of the stand-in for the app's server (see Server). The server's state: the seed file read
 * into one Jackson tree, changed in memory by the app's requests, plus the served files (seed
 * "fichiers" and uploads). Every method that reads or changes the tree is synchronized on this
 * object.
 */
package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.flipkart.zjsonpatch.JsonDiff;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

final class Store {

    static final ObjectMapper M = new ObjectMapper();
    static final String ISO = "yyyyMMdd'T'HHmmss";
    static final String SQL = "yyyy-MM-dd HH:mm:ss";

    final ObjectNode s;
    final Map<String, byte[]> fichiers = new HashMap<>();
    /** Reference data handed out by POST /services/sync, by nom_fich, so a later call gets a patch. */
    final Map<String, JsonNode> versions_ref = new HashMap<>();
    String nom_fich_ref;
    int seq;

    Store(Path seed) throws Exception {
        s = (ObjectNode) M.readTree(seed.toFile());
        seq = s.path("prochain_id").asInt(10000);
        Iterator<Map.Entry<String, JsonNode>> it = s.path("fichiers").fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            fichiers.put(e.getKey(), Files.readAllBytes(seed.getParent().resolve(e.getValue().asText())));
        }
        nom_fich_ref = "donnees_" + Integer.toHexString(s.get("specialites").toString().hashCode());
        versions_ref.put(nom_fich_ref, donnees_ref());
    }

    static String date(String format) {
        return new SimpleDateFormat(format, Locale.FRENCH).format(new Date());
    }

    static String md5(String t) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(t.getBytes(StandardCharsets.UTF_8)))
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    ArrayNode liste(String nom) {
        return (ArrayNode) s.withArray(nom);
    }

    ObjectNode trouve(String nom, String champ, String val) {
        for (JsonNode n : liste(nom))
            if (n.path(champ).asText().equals(val)) return (ObjectNode) n;
        return null;
    }

    ArrayNode filtre(String nom, Predicate<JsonNode> p) {
        ArrayNode a = M.createArrayNode();
        for (JsonNode n : liste(nom)) if (p.test(n)) a.add(n.deepCopy());
        return a;
    }

    int nouvel_id() {
        return seq++;
    }

    // ---- accounts ----

    /** The account named by a Basic header: plain password (login) or its md5 hex (other calls). */
    synchronized ObjectNode compte(String header, boolean mdp_clair) throws Exception {
        if (header == null || !header.startsWith("Basic ")) return null;
        String paire = new String(Base64.getMimeDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int i = paire.indexOf(':');
        if (i < 0) return null;
        ObjectNode c = trouve("comptes", "identifiant", paire.substring(0, i));
        if (c == null || !c.hasNonNull("mdp")) return null;
        String mdp = c.get("mdp").asText();
        return paire.substring(i + 1).equals(mdp_clair ? mdp : md5(mdp)) ? c : null;
    }

    ObjectNode compte_id(int id) {
        return trouve("comptes", "id_compte", String.valueOf(id));
    }

    synchronized ObjectNode connexion(ObjectNode c) {
        ObjectNode r = M.createObjectNode();
        r.put("id_compte", c.get("id_compte").asInt());
        r.put("id_util", c.get("id_compte").asInt());
        r.put("type", c.get("type").asText());
        r.put("id_tchat", c.path("id_tchat").asText());
        return r;
    }

    // ---- "document or patch" syncs ----

    synchronized JsonNode document(String chemin, ObjectNode c) {
        int id = c.get("id_compte").asInt();
        ObjectNode d = M.createObjectNode();
        switch (chemin) {
            case "/services/sync/util/infos":
                ObjectNode cpt = d.putObject("compte");
                cpt.put("cnu_ser", id);
                cpt.put("cnu_nom", c.path("nom").asText());
                cpt.put("cnu_pnom", c.path("pnom").asText());
                // what the server noted for the account: its check-ins, its last push token
                cpt.put("cnu_nb_checkin", filtre("checkins", n -> n.path("id_compte").asInt() == id).size());
                ArrayNode jetons = filtre("jetons", n -> n.path("id_compte").asInt() == id);
                cpt.put("cnu_regid", jetons.path(jetons.size() - 1).path("regid").asText());
                d.set("fiche", c.has("fiche") ? c.get("fiche").deepCopy() : M.createObjectNode());
                return d;
            case "/services/sync/medecin/annuaire":
                d.set("medecins", liste("medecins").deepCopy());
                return d;
            case "/services/sync/medecin/messages":
                d.set("messages", filtre("messages", n -> n.path("smg_ref_dest").asInt() == id));
                return d;
            case "/services/sync/medecin/documents":
                d.set("documents", filtre("documents", n -> n.path("sdp_ref_dest").asInt() == id));
                return d;
            case "/services/sync/alertes/types":
                return liste("alertes_types").deepCopy();
            case "/services/sync/formulaires/types":
                return liste("formulaires_types").deepCopy();
            case "/services/sync/medecin/form":
                return filtre("formulaires", n -> n.path("sfh_emet").asInt() == id);
            case "/services/sync/medecin/events":
                return filtre("events", n -> n.path("sid_med").asInt() == id);
            case "/services/sync/medecin/rdv":
                d.set("rdv_conf", filtre("rdv", n -> n.path("rvc_med").asInt() == id && !n.has("rvc_date_ann")));
                d.set("rdv_ann", filtre("rdv", n -> n.path("rvc_med").asInt() == id && n.has("rvc_date_ann") && !n.path("rvc_arch").asText().equals("O")));
                return d;
        }
        return null;
    }

    /** The whole document when the app holds none, else the patch from what it holds. */
    static String doc_ou_patch(String envoye, JsonNode actuel) throws Exception {
        if (envoye == null || envoye.isEmpty()) return actuel.toString();
        return JsonDiff.asJson(M.readTree(envoye), actuel).toString();
    }

    JsonNode donnees_ref() {
        ObjectNode d = M.createObjectNode();
        d.set("specialites", liste("specialites").deepCopy());
        return d;
    }

    /** POST /services/sync: full data for an unknown nom_fich, else a patch under /data. */
    synchronized ObjectNode sync_ref(String nom_fich) {
        JsonNode actuel = donnees_ref();
        ObjectNode r = M.createObjectNode();
        JsonNode ancien = nom_fich == null ? null : versions_ref.get(nom_fich);
        if (ancien == null) r.set("data", actuel);
        else {
            ObjectNode a = M.createObjectNode(), b = M.createObjectNode();
            a.set("data", ancien);
            b.set("data", actuel);
            r.put("patch", JsonDiff.asJson(a, b).toString());
        }
        r.put("der_date", date(ISO));
        r.put("nom_fich", nom_fich_ref);
        return r;
    }

    // ---- plain REST state changes ----

    synchronized ArrayNode hopitaux(int id) {
        return filtre("hopitaux", n -> n.path("smh_med").asInt() == id);
    }

    synchronized void note(String liste, ObjectNode entree) {
        entree.put("date", date(ISO));
        ((ArrayNode) s.withArray(liste)).add(entree);
    }

    /** POST /patient/post_form/recup_mdp_med.php */
    synchronized String recup_mdp(String mail) {
        if (mail == null || !mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return "false";
        if (trouve("comptes", "mail", mail) == null) return "{\"result\":\"false\",\"res\":\"mail\"}";
        return "true";
    }

    /** annule moves a confirmed rdv to rdv_ann; archive takes a cancelled one off the lists. */
    synchronized String rdv(int ser, int id, boolean annule) {
        ObjectNode r = trouve("rdv", "rvc_ser", String.valueOf(ser));
        if (r == null || r.path("rvc_med").asInt() != id) return null;
        if (annule) {
            if (r.has("rvc_date_ann")) return "false";
            r.put("rvc_date_ann", date(ISO));
        } else {
            if (!r.has("rvc_date_ann") || r.path("rvc_arch").asText().equals("O")) return "false";
            r.put("rvc_arch", "O");
        }
        return "true";
    }

    synchronized String document_maj(int ser, int id, String champ) {
        ObjectNode d = trouve("documents", "sdp_ser", String.valueOf(ser));
        if (d == null || d.path("sdp_ref_dest").asInt() != id) return null;
        d.put(champ, "O");
        if (champ.equals("sdp_lu")) d.put("sdp_date_lu", date(SQL));
        return "true";
    }

    synchronized boolean document_existe(String nom) {
        return trouve("documents", "sdp_doc_nom", nom) != null;
    }

    // ---- forms ----

    synchronized int form_cree(int type, int emet, String pat) {
        ObjectNode f = liste("formulaires").addObject();
        int ser = nouvel_id();
        f.put("sfh_ser", ser);
        f.put("sfh_sfo_p", type);
        f.put("sfh_date", date(ISO));
        f.put("sfh_pat", pat == null ? "" : pat);
        f.put("sfh_complet", "N");
        f.putObject("sfh_content");
        f.put("sfh_emet", emet);
        return ser;
    }

    /** A form filled offline (a form_nt.json entry) becomes a server form; answers its local serial. */
    synchronized String form_transmis(JsonNode entree, int emet) {
        JsonNode contenu = entree.path("sfh_content");
        int type = contenu.path("form_type").path("valeur").asInt(liste("formulaires_types").path(0).path("sfo_ser").asInt());
        int ser = form_cree(type, emet, entree.path("sfh_pat").asText());
        ObjectNode f = trouve("formulaires", "sfh_ser", String.valueOf(ser));
        ObjectNode c = contenu.deepCopy();
        c.putObject("id_form").put("valeur", ser).put("occur", 0);
        f.set("sfh_content", c);
        f.put("sfh_complet", complet(c));
        return entree.path("sfh_ser").asText();
    }

    static String complet(JsonNode c) {
        for (String k : new String[]{"poids", "taille", "tension"})
            if (c.path(k).path("valeur").asText().isEmpty()) return "N";
        return "O";
    }

    synchronized ObjectNode form(int ser) {
        ObjectNode f = trouve("formulaires", "sfh_ser", String.valueOf(ser));
        return f == null ? null : f.deepCopy();
    }

    synchronized boolean form_enregistre(int ser, JsonNode contenu) {
        ObjectNode f = trouve("formulaires", "sfh_ser", String.valueOf(ser));
        if (f == null || !contenu.isObject()) return false;
        f.set("sfh_content", contenu);
        f.put("sfh_complet", complet(contenu));
        f.put("sfh_date", date(ISO));
        return true;
    }

    synchronized boolean hopital_existe(int hosp) {
        return trouve("hopitaux", "smh_hosp", String.valueOf(hosp)) != null;
    }

    // ---- patients ----

    synchronized JsonNode patient_ihm(String id) {
        ObjectNode p = trouve("patients", "pai_interface", id);
        return p == null ? null : p.deepCopy();
    }

    synchronized int compte_patient(Map<String, String> f) {
        ObjectNode c = liste("comptes").addObject();
        int id = nouvel_id();
        c.put("id_compte", id);
        c.put("type", "P");
        c.put("nom", f.getOrDefault("nom", ""));
        c.put("pnom", f.getOrDefault("pnom", ""));
        c.put("mail", f.getOrDefault("mail", ""));
        c.put("tel", f.getOrDefault("tel", ""));
        c.put("prov", f.getOrDefault("prov", ""));
        return id;
    }

    synchronized String patient_cree(int id_compte, Map<String, String> f) {
        ObjectNode c = compte_id(id_compte);
        String ihm = f.getOrDefault("id_interface", "");
        if (c == null || !c.path("type").asText().equals("P") || ihm.isEmpty() || trouve("patients", "pai_interface", ihm) != null)
            return "false";
        ObjectNode p = liste("patients").addObject();
        p.put("pai_ser", nouvel_id());
        p.put("pai_interface", ihm);
        p.put("pai_compte", id_compte);
        p.put("pai_nom", f.getOrDefault("nom", c.path("nom").asText()));
        p.put("pai_pnom", f.getOrDefault("pnom", c.path("pnom").asText()));
        p.put("pai_date_naiss", f.getOrDefault("date_naissance", ""));
        p.put("pai_genre", f.getOrDefault("genre", ""));
        p.put("pai_lang", f.getOrDefault("lang", ""));
        p.put("pai_nat", f.getOrDefault("nat", ""));
        p.put("pai_mail", f.getOrDefault("mail", ""));
        p.put("pai_tel", f.getOrDefault("tel", ""));
        return "true";
    }

    // ---- beds, wristbands, beacons: the WAMP answer {"body":{code_rep,mess_err,infos}} ----

    synchronized ObjectNode rep_patient(String liste, String champ, int id, int site, ObjectNode demandeur) {
        ObjectNode body = M.createObjectNode();
        ObjectNode e = null;
        for (JsonNode n : liste(liste))
            if (n.path(champ).asInt() == id && n.path("id_site").asInt() == site) e = (ObjectNode) n;
        ObjectNode p = e == null || e.path("pai_ser").isNull() ? null : trouve("patients", "pai_ser", e.path("pai_ser").asText());
        String type = demandeur.path("type").asText();
        if (!type.equals("M") && !type.equals("B")) reponse(body, 403, "acces reserve au personnel");
        else if (e == null) reponse(body, 400, "inconnu");
        else if (p == null) reponse(body, 404, "aucun patient");
        else {
            reponse(body, 200, "");
            ArrayNode infos = body.putArray("infos");
            info(infos, "Identité", p.path("pai_nom").asText() + " " + p.path("pai_pnom").asText());
            String dn = p.path("pai_date_naiss").asText();
            if (dn.matches("\\d{4}-\\d{2}-\\d{2}"))
                info(infos, "Age", java.time.Period.between(java.time.LocalDate.parse(dn), java.time.LocalDate.now()).getYears() + " ans");
            info(infos, "N° séjour", p.path("pai_sejour").asText());
            info(infos, "Service", p.path("pai_service").asText());
            info(infos, liste.equals("lits") ? "Lit" : "Bracelet", e.path("libelle").asText());
            ObjectNode med = compte_id(p.path("pai_med_resp").asInt());
            if (med != null) info(infos, "Doc resp.", med.path("pnom").asText() + " " + med.path("nom").asText());
            if (p.hasNonNull("pai_salle_op")) info(infos, "Salle op.", p.get("pai_salle_op").asText());
            if (p.hasNonNull("pai_geste_op")) info(infos, "Geste op.", p.get("pai_geste_op").asText());
        }
        ObjectNode r = M.createObjectNode();
        r.set("body", body);
        return r;
    }

    static void reponse(ObjectNode body, int code, String err) {
        body.put("code_rep", code);
        body.put("mess_err", err);
        body.set("infos", NullNode.getInstance());
    }

    static void info(ArrayNode infos, String lib, String val) {
        infos.addObject().put("lib", lib).put("val", val);
    }

    /** The bed of the nearest known beacon, answered as for the bed itself. */
    synchronized ObjectNode rep_beacons(JsonNode beacons, ObjectNode demandeur) {
        ObjectNode proche = null;
        double d_min = Double.MAX_VALUE;
        for (JsonNode b : beacons) {
            ObjectNode connu = trouve("beacons", "bei_id_unq", b.path("bei_id_unq").asText());
            if (connu != null && b.path("dist").asDouble(Double.MAX_VALUE) <= d_min) {
                proche = connu;
                d_min = b.path("dist").asDouble(Double.MAX_VALUE);
            }
        }
        if (proche == null) return rep_patient("lits", "id_lit", -1, -1, demandeur);
        return rep_patient("lits", "id_lit", proche.path("id_lit").asInt(), proche.path("id_site").asInt(), demandeur);
    }

    synchronized String alerte(JsonNode a, ObjectNode c) {
        if (trouve("alertes_types", "sly_ser", a.path("sly_ser").asText()) == null) return "false";
        return "true";
    }

    // ---- chat ----

    ObjectNode conversation(int ser) {
        return trouve("conversations", "suc_ser", String.valueOf(ser));
    }

    /** A conversation as the viewer sees it: suc_ref is the viewer, the _autre fields the other party. */
    ObjectNode vue_conv(JsonNode cv, int vue) {
        int autre = cv.get("suc_ref").asInt() == vue ? cv.get("suc_ref_autre").asInt() : cv.get("suc_ref").asInt();
        ObjectNode moi = compte_id(vue), lui = compte_id(autre);
        ObjectNode o = M.createObjectNode();
        o.put("suc_ser", cv.get("suc_ser").asInt());
        o.put("suc_ref", vue);
        o.put("suc_ref_autre", autre);
        o.put("suc_id_tchat", moi.path("id_tchat").asText());
        o.put("suc_id_tchat_autre", lui.path("id_tchat").asText());
        // JSON null for an account without a pseudonym (ChatDialActivity reads "null" as none)
        o.set("suc_pseudo", moi.get("pseudo"));
        o.set("suc_pseudo_autre", lui.get("pseudo"));
        o.put("suc_photo_autre", lui.path("photo").asText());
        String der = null;
        for (JsonNode m : liste("tchat_messages"))
            if (m.path("sda_suc").asInt() == cv.get("suc_ser").asInt()) der = m.path("sda_date").asText();
        o.put("suc_date_dch", der);
        o.put("suc_ddem_inv", cv.path("suc_ddem_inv").asText());
        o.set("suc_ddem_rep", cv.path("suc_ddem_rep").deepCopy());
        o.put("suc_text_inv", cv.path("suc_text_inv").asText());
        return o;
    }

    synchronized ArrayNode list_conv(int id) {
        ArrayNode a = M.createArrayNode();
        for (JsonNode cv : liste("conversations"))
            if (cv.path("suc_etat").asText().equals("O") && (cv.path("suc_ref").asInt() == id || cv.path("suc_ref_autre").asInt() == id))
                a.add(vue_conv(cv, id));
        return a;
    }

    /** Pending requests received by id; suc_ref and the _autre fields name the requester. */
    synchronized ArrayNode list_cnx(int id) {
        ArrayNode a = M.createArrayNode();
        for (JsonNode cv : liste("conversations"))
            if (cv.path("suc_etat").asText().equals("D") && cv.path("suc_ref_autre").asInt() == id) {
                ObjectNode o = vue_conv(cv, cv.get("suc_ref").asInt());
                o.put("suc_ref_autre", id);
                ObjectNode dem = compte_id(cv.get("suc_ref").asInt());
                o.put("suc_pseudo_autre", dem.path("pseudo").asText());
                o.put("suc_photo_autre", dem.path("photo").asText());
                o.put("suc_id_tchat_autre", dem.path("id_tchat").asText());
                o.put("suc_id_tchat", compte_id(id).path("id_tchat").asText());
                a.add(o);
            }
        return a;
    }

    ObjectNode vue_msg(JsonNode m) {
        ObjectNode o = m.deepCopy();
        o.put("sda_date_mess", m.path("sda_date").asText());
        o.put("sda_id_tchat_exp", compte_id(m.path("sda_util_exp").asInt()).path("id_tchat").asText());
        o.put("sda_id_tchat_dest", compte_id(m.path("sda_util_dest").asInt()).path("id_tchat").asText());
        return o;
    }

    /** [{suc_ser, suc_date_dch}] -> [{suc_ser, messages: those dated after suc_date_dch}] */
    synchronized ArrayNode der_msg(JsonNode demandes) {
        ArrayNode a = M.createArrayNode();
        for (JsonNode d : demandes) {
            int suc = d.path("suc_ser").asInt();
            String depuis = d.path("suc_date_dch").asText("");
            ObjectNode r = a.addObject();
            r.put("suc_ser", suc);
            ArrayNode msgs = r.putArray("messages");
            for (JsonNode m : liste("tchat_messages"))
                if (m.path("sda_suc").asInt() == suc && m.path("sda_date").asText().compareTo(depuis) > 0) msgs.add(vue_msg(m));
        }
        return a;
    }

    synchronized String msg_lu(int ser, int suc) {
        for (JsonNode m : liste("tchat_messages"))
            if (m.path("sda_ser").asInt() == ser && m.path("sda_suc").asInt() == suc) {
                ((ObjectNode) m).put("sda_lu", "O");
                return "true";
            }
        return "false";
    }

    synchronized String rep_dem(int suc, String val) {
        ObjectNode cv = conversation(suc);
        if (cv == null || !cv.path("suc_etat").asText().equals("D")) return "false";
        cv.put("suc_etat", val.equals("O") ? "O" : "N");
        cv.put("suc_ddem_rep", date(ISO));
        return "true";
    }

    /** The accepted conversation suc between requester dem and invited inv. */
    synchronized boolean accepte(int suc, int dem, int inv) {
        ObjectNode cv = conversation(suc);
        return cv != null && cv.path("suc_etat").asText().equals("O") && cv.path("suc_ref").asInt() == dem && cv.path("suc_ref_autre").asInt() == inv;
    }

    /** A new request to the owner of chat id id_tchat: [receiver id, dem_cnx payload], or null. */
    synchronized Object[] nouv_dem(int dem, String id_tchat, String texte) {
        ObjectNode cible = trouve("comptes", "id_tchat", id_tchat), source = compte_id(dem);
        if (cible == null || source == null || cible == source) return null;
        int dest = cible.get("id_compte").asInt();
        ObjectNode cv = entre(dem, dest);
        if (cv == null) {
            cv = liste("conversations").addObject();
            cv.put("suc_ser", nouvel_id());
            cv.put("suc_ref", dem);
            cv.put("suc_ref_autre", dest);
            cv.put("suc_etat", "D");
            cv.put("suc_ddem_inv", date(ISO));
            cv.putNull("suc_ddem_rep");
            cv.put("suc_text_inv", texte);
        }
        ObjectNode p = M.createObjectNode();
        p.put("suc_ser", cv.get("suc_ser").asInt());
        p.put("id_util", dem);
        p.put("id_util_inv", dest);
        p.put("id_tchat", source.path("id_tchat").asText());
        p.put("id_tchat_inv", id_tchat);
        p.put("suc_ref", dem);
        p.put("suc_ref_autre", dest);
        p.put("suc_id_tchat", source.path("id_tchat").asText());
        p.put("suc_id_tchat_autre", id_tchat);
        return new Object[]{dest, p};
    }

    /** The open or pending conversation between two accounts, either way round. */
    ObjectNode entre(int a, int b) {
        for (JsonNode cv : liste("conversations")) {
            String e = cv.path("suc_etat").asText();
            if ((e.equals("O") || e.equals("D")) && ((cv.path("suc_ref").asInt() == a && cv.path("suc_ref_autre").asInt() == b)
                    || (cv.path("suc_ref").asInt() == b && cv.path("suc_ref_autre").asInt() == a)))
                return (ObjectNode) cv;
        }
        return null;
    }

    /** POST /services/tchat/contact/force: the open conversation between the two, made if needed. */
    synchronized Integer force(int exp, int dest) {
        if (compte_id(exp) == null || compte_id(dest) == null || exp == dest) return null;
        ObjectNode cv = entre(exp, dest);
        if (cv == null) {
            cv = liste("conversations").addObject();
            cv.put("suc_ser", nouvel_id());
            cv.put("suc_ref", exp);
            cv.put("suc_ref_autre", dest);
            cv.put("suc_ddem_inv", date(ISO));
            cv.put("suc_text_inv", "");
        }
        if (!cv.path("suc_etat").asText().equals("O")) {
            cv.put("suc_etat", "O");
            cv.put("suc_ddem_rep", date(ISO));
        }
        return cv.get("suc_ser").asInt();
    }

    /** POST /services/tchat/info/utilisateur: accounts matching the names or the chat id. */
    synchronized ArrayNode cherche(JsonNode q) {
        ObjectNode moi = trouve("comptes", "id_tchat", q.path("util_id_tchat").asText());
        String nom = q.path("nom_util").asText().toLowerCase(), pnom = q.path("pnom_util").asText().toLowerCase(), tchat = q.path("id_tchat").asText();
        ArrayNode a = M.createArrayNode();
        for (JsonNode c : liste("comptes")) {
            if (c == moi || !c.hasNonNull("id_tchat")) continue;
            boolean ok = tchat.isEmpty() ? c.path("nom").asText().toLowerCase().contains(nom) && c.path("pnom").asText().toLowerCase().contains(pnom)
                    : c.path("id_tchat").asText().equals(tchat);
            if (!ok) continue;
            ObjectNode cv = moi == null ? null : entre(moi.get("id_compte").asInt(), c.get("id_compte").asInt());
            ObjectNode o = a.addObject();
            o.put("cnu_ser", c.get("id_compte").asInt());
            o.put("cnu_nom", c.path("nom").asText());
            o.put("cnu_pnom", c.path("pnom").asText());
            o.put("conv", cv == null ? 0 : cv.path("suc_etat").asText().equals("O") ? 5 : 3);
        }
        return a;
    }

    /** A message published on env_mess: stored, then [receiver id, user_{N} payload], or null. */
    synchronized Object[] message(JsonNode m) {
        ObjectNode cv = conversation(m.path("id_conv").asInt());
        int exp = m.path("util").asInt();
        if (cv == null || !cv.path("suc_etat").asText().equals("O") || (cv.path("suc_ref").asInt() != exp && cv.path("suc_ref_autre").asInt() != exp))
            return null;
        int dest = cv.path("suc_ref").asInt() == exp ? cv.path("suc_ref_autre").asInt() : cv.path("suc_ref").asInt();
        // a conversation's dates strictly increase: the app asks for the messages after its last one's date
        String date = date(ISO), der = "";
        for (JsonNode x : liste("tchat_messages"))
            if (x.path("sda_suc").asInt() == cv.get("suc_ser").asInt()) der = x.path("sda_date").asText();
        if (date.compareTo(der) <= 0)
            date = java.time.LocalDateTime.parse(der, java.time.format.DateTimeFormatter.ofPattern(ISO)).plusSeconds(1)
                    .format(java.time.format.DateTimeFormatter.ofPattern(ISO));
        ObjectNode sda = liste("tchat_messages").addObject();
        sda.put("sda_ser", nouvel_id());
        sda.put("sda_suc", cv.get("suc_ser").asInt());
        sda.put("sda_util_exp", exp);
        sda.put("sda_util_dest", dest);
        sda.put("sda_mess", m.path("message").asText());
        sda.put("sda_date", date);
        sda.put("sda_lu", "N");
        sda.put("sda_fich_src", m.path("fichier").asText());
        sda.put("sda_fich_nom", m.path("fich_nom").asText());
        ObjectNode p = M.createObjectNode();
        p.put("util", exp);
        p.put("dest", dest);
        p.put("util_tchat", compte_id(exp).path("id_tchat").asText());
        p.put("dest_tchat", compte_id(dest).path("id_tchat").asText());
        p.put("message", sda.get("sda_mess").asText());
        p.put("date_mess", sda.get("sda_date").asText());
        p.put("id_mess", sda.get("sda_ser").asInt());
        p.put("id_conv", sda.get("sda_suc").asInt());
        p.put("fichier", sda.get("sda_fich_src").asText());
        p.put("fich_nom", sda.get("sda_fich_nom").asText());
        p.put("pseudo", compte_id(exp).path("pseudo").asText());
        if (m.path("bouton").asBoolean(false))
            for (String k : new String[]{"id_appel", "id_audio", "id_screen"})
                if (m.has(k)) {
                    p.put("bouton", true);
                    p.put(k, m.get(k).asText());
                    sda.put("bouton", true);
                    sda.put(k, m.get(k).asText());
                    break;
                }
        return new Object[]{dest, p};
    }

    /** ferm_conv: the conversation is closed; returns the other party's id or null. */
    synchronized Integer ferme(int suc, int util) {
        ObjectNode cv = conversation(suc);
        if (cv == null || (cv.path("suc_ref").asInt() != util && cv.path("suc_ref_autre").asInt() != util)) return null;
        cv.put("suc_etat", "F");
        return cv.path("suc_ref").asInt() == util ? cv.path("suc_ref_autre").asInt() : cv.path("suc_ref").asInt();
    }
}
