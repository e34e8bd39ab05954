/*
 * Background service that opens the chat WAMP connection and, once connected, subscribes to four
 * kinds of chat notifications. onStartCommand stores this instance in the static delegate fields
 * along with the base context, then calls Sync.connect_wamp. WampConnected, the Sync.WampConnected
 * callback passed to that call, registers the listeners. Only incoming messages act beyond
 * logging: they set an app-icon badge through ShortcutBadger.
 */
package tools;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

public class ChatService extends Service
    implements Sync.WampConnected, Sync.WampEcouteMsg, Sync.WampEcouteRepDem,
        Sync.WampEcouteNouvDem, Sync.WampEcouteFermCnx
{

    /**
     * Static so the registrations in WampConnected can reach them; onStartCommand sets each of
     * them to this instance, so WampConnected relies on onStartCommand having run first.
     */
    private static Sync.WampConnected delegate_wampconnected = null;
    private static Sync.WampEcouteRepDem delegate_wampecouterepdem = null;
    private static Sync.WampEcouteNouvDem delegate_wampecoutenouvdem = null;
    private static Sync.WampEcouteFermCnx delegate_wampecoutefermcnx = null;
    private static Context base_context;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.i("TCHAT", "onStartCommand -- DEBUT");
        delegate_wampconnected = this;
        delegate_wampecouterepdem = this;
        delegate_wampecoutenouvdem = this;
        delegate_wampecoutefermcnx = this;
        base_context = this.getBaseContext();
        Sync.connect_wamp(base_context, delegate_wampconnected);
        // With START_NOT_STICKY, the system does not recreate the service after its process is
        // killed until something starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void WampConnected()
    {
        Log.i("TCHAT", "WampConnected -- Chat Service -- DEBUT HERE");
        Sync.wamp_ecoute_msg(this, this, getBaseContext());

        Sync.wamp_ecoute_rep_dem(this, this, getBaseContext());

        Sync.wamp_ecoute_nouv_dem(delegate_wampecoutenouvdem, delegate_wampconnected, base_context);

        Sync.wamp_ecoute_ferm_cnx(delegate_wampecoutefermcnx, delegate_wampconnected, base_context);

    }
    public void aff_mess(JSONObject jso)
    {
        // Sets the badge count to 1 on each message rather than adding to it; the message content
        // is not read.
        ShortcutBadger.applyCount(getApplicationContext(), 1);
    }

    @Override
    public void WampEcouteMsg(JSONObject jso)
    {
        Log.i("TCHAT", "WampEcouteMsg -- Chat Service -- DEBUT");
        aff_mess(jso);
    }

    @Override
    public void WampEcouteRepDem(JSONObject message)
    {
        Log.i("TCHAT", "WampEcouteRepDem -- Chat Service -- DEBUT");
    }

    @Override
    public void WampEcouteNouvDem(JSONObject jso)
    {
        Log.i("TCHAT", "WampEcouteNouvDem -- Chat Service -- DEBUT");
    }

    @Override
    public void WampEcouteFermCnx(JSONObject jso)
    {
        Log.i("TCHAT", "WampEcouteFermCnx -- Chat Service -- DEBUT");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind and the service is only started.
        return null;
    }
}
