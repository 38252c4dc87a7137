/*
 * Holds the signed-in session with the provider: the stored credentials, the login state, the
 * servers and channels, the on-demand catalogue and the recording schedules. InitalizeTVInfo has
 * to succeed first, since it fills listServers and listChannels, which every later lookup, refresh
 * and recording command walks. Requests to a server go through PostToServer, which adds the
 * server's command, key and user, and then PostCommand, which posts the JSON and accepts only
 * replies carrying the expected sec. Refreshes build a new list or catalogue and assign the field
 * at the end. It also maps spoken words to screen commands and channel numbers.
 */
package General;

import android.content.Context;

import com.syviro.surf_tv.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TVServices {
    /**
     * Values of state: zero and above mark progress, and the negative values name the failure that
     * ended the last login.
     */
    public static final int TV_EMPTY_DATA = 0;
    public static final int TV_LOGIN_STARTED = 1;
    public static final int TV_READY = 2;
    public static final int ERROR_EMPTY_USER = -1;
    public static final int INVALID_USER_PASS = -2;
    public static final int ERROR_CONNECTION_ERROR = -3;
    public static final int ERROR_OPENED_LOGINPAGE = -4;

    /**
     * Voice vocabularies; FindWord matches whole words without regard to case.
     */
    private static final List<String> WORDS_LIVE = Arrays.asList("live", "tv", "channels", "guide");
    private static final List<String> WORDS_SHOWS = Arrays.asList("shows", "demand", "catchup");
    private static final List<String> WORDS_FAVORITES = Arrays.asList("favorites", "favourites", "favorite");
    private static final List<String> WORDS_RECORDINGS = Arrays.asList("recordings", "recording", "pvr");
    private static final List<String> WORDS_EXIT = Arrays.asList("exit", "quit", "close", "back");

    public Context ctx;
    public SaveInformation saver;
    public String mUser;
    public String mPass;
    /**
     * InitalizeTVInfo moves this to TV_LOGIN_STARTED, then to TV_READY or to one of the negative
     * error codes.
     */
    public int state = TV_EMPTY_DATA;
    public String lasterror = "";
    public long lastUpdate;
    public boolean LoginMobile;
    public List<Channel> listChannels = new ArrayList<>();
    List<Server> listServers = new ArrayList<>();
    OnDemand onDemand;
    /**
     * Null until RetrivePVRRecording has run once; findRecording treats null as no schedules.
     */
    List<PVRecordings> listPVR;

    public TVServices(Context context) {
        // The application context is kept, so this long-lived object holds no activity.
        ctx = context.getApplicationContext();
        saver = new SaveInformation();
        saver.loadData(ctx);
        mUser = saver.GetUser();
        mPass = saver.GetPass();
    }

    public int GetState() {
        return state;
    }

    // posts a command to the provider; the reply when it carries the provider's sec, else null
    JSONObject PostCommand(String url, JSONObject connData) {
        try {
            // Every request carries the protocol version; the caller's object is modified in
            // place.
            connData.put("ver", "1.00");
            String data = Server.postData(ctx, url + "/IPTVWebServices/WorkerWebServices.php", connData.toString());
            if (data == null) {
                return null;
            }
            JSONObject reposneData = new JSONObject(data);
            // The reply is dropped unless its sec field equals this fixed value; a reply with no
            // sec throws and also ends as null.
            if (!reposneData.getString("sec").equals("982d6f71cb0af61d78abb6244b99a48a8769a099")) {
                return null;
            }
            return reposneData;
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        return null;
    }

    // posts a command with the server's credentials; the reply only on success
    JSONObject PostToServer(Server server, String com, JSONObject connData) {
        try {
            // These overwrite any com, sec or user the caller already put.
            connData.put("com", com);
            connData.put("sec", server.key);
            connData.put("user", server.Username);
        } catch (Exception e) {
            return null;
        }
        JSONObject reposneData = PostCommand(server.ServerUrl, connData);
        // A missing sta reads as an empty string, so it also counts as failure.
        if (reposneData == null || !reposneData.optString("sta").equals("success")) {
            return null;
        }
        return reposneData;
    }

    public boolean InitalizeTVInfo() throws Exception {
        state = TV_LOGIN_STARTED;
        if (mUser == null || mUser.length() <= 0) {
            state = ERROR_EMPTY_USER;
            return false;
        }
        // A saved server address overrides the one in the resources; the login always goes over
        // https.
        String address = saver.GetServerIP();
        if (address == null || address.length() <= 0) {
            address = ctx.getString(R.string.server_ip);
        }
        JSONObject connData = new JSONObject();
        connData.put("com", "Login");
        connData.put("id", saver.android_id);
        // The login sends the password as sec and the device id as id.
        connData.put("sec", mPass);
        connData.put("user", mUser);
        JSONObject reposneData = PostCommand("https://" + address, connData);
        if (reposneData == null) {
            lasterror = "No answer from " + address;
            state = ERROR_CONNECTION_ERROR;
            return false;
        }
        String sta = reposneData.getString("sta");
        // invalid means wrong credentials; any other status except success is kept in lasterror
        // and reported as a connection error.
        if (sta.equals("invalid")) {
            state = INVALID_USER_PASS;
            return false;
        } else if (!sta.equals("success")) {
            lasterror = sta;
            state = ERROR_CONNECTION_ERROR;
            return false;
        }

        // Servers and channels are built in local lists and assigned only after both parse, so a
        // reply missing a field throws, leaves the previous lists in place and leaves state at
        // TV_LOGIN_STARTED.
        List<Server> servers = new ArrayList<>();
        JSONArray serverArray = reposneData.getJSONArray("servers");
        for (int i = 0; i < serverArray.length(); i++) {
            JSONObject o = serverArray.getJSONObject(i);
            servers.add(new Server(this, o.getString("id"), o.getString("url"), o.getString("name"),
                    o.getString("password"), o.getString("type"), o.getString("streaming_server"),
                    o.getString("account"), o.getString("info"), false));
        }
        List<Channel> channels = new ArrayList<>();
        List favorites = saver.GetListFavorite();
        JSONArray channelArray = reposneData.getJSONArray("channels");
        for (int i = 0; i < channelArray.length(); i++) {
            JSONObject o = channelArray.getJSONObject(i);
            Channel channel = new Channel(this, o.getString("cid"), o.getString("name"), o.getString("logo"),
                    o.getString("genre"), o.getString("cnum"));
            // A channel is marked a favourite when MatchingFilter finds it in the stored list, and
            // no channel is marked when nothing is stored.
            channel.isFavorite = favorites != null && channel.MatchingFilter(favorites);
            channels.add(channel);
        }
        listServers = servers;
        listChannels = channels;
        state = TV_READY;
        lastUpdate = System.currentTimeMillis();
        return true;
    }

    public void UpdateEPG(boolean showError) {
        for (Server server : listServers) {
            server.GetFullEPG(showError);
        }
    }

    public void UpdateOnDemand() {
        // The catalogue is filled in a new object and then assigned, so items from servers that
        // are now unreachable drop out instead of lingering.
        OnDemand newOnDemand = new OnDemand(this);
        for (Server server : listServers) {
            if (server.IsReachable()) {
                newOnDemand.UpdateOnDemand(server);
            }
        }
        onDemand = newOnDemand;
    }

    public void UpdateOnDemandToken() {
        for (Server server : listServers) {
            server.GetOnDemandToken();
        }
    }

    public Channel GetChannel(int cid) {
        for (Channel channel : listChannels) {
            if (channel.cid == cid) {
                return channel;
            }
        }
        return null;
    }

    public void AddFavoriteChannel(int cid) {
        SetFavorite(cid, true);
    }

    public void RemoveFavoriteChannel(int cid) {
        SetFavorite(cid, false);
    }

    /**
     * Unknown ids are ignored. The stored list is rebuilt from every channel's flag on each call,
     * so after any call storage matches the channels held in memory.
     */
    private void SetFavorite(int cid, boolean isFavorite) {
        Channel chan = GetChannel(cid);
        if (chan == null) {
            return;
        }
        chan.isFavorite = isFavorite;
        // stored as channel numbers, as Channel.MatchingFilter compares them
        List<Integer> favorites = new ArrayList<>();
        for (Channel channel : listChannels) {
            if (channel.isFavorite) {
                favorites.add(channel.cnum);
            }
        }
        saver.SaveListFavorite(favorites);
    }

    public List<Integer> GetListOnDemandChannels() {
        List<Integer> toret = new ArrayList<>();
        for (Channel channel : listChannels) {
            if (channel.isOnDemandAvailable()) {
                toret.add(channel.cid);
            }
        }
        return toret;
    }

    public List<String> GetListCategories() {
        if (onDemand == null) {
            return null;
        }
        return onDemand.GetListOfCategories();
    }

    public List<OnDemand.OnDemandItem> GetShows(String category) {
        if (onDemand == null) {
            return null;
        }
        return onDemand.GetListOfShows(category);
    }

    private Server GetServerById(int serverId) {
        for (Server server : listServers) {
            if (server.id == serverId) {
                return server;
            }
        }
        return null;
    }

    private Server GetServerOfChannel(int cid) {
        for (Server server : listServers) {
            if (server.ServerHasChannel(cid)) {
                return server;
            }
        }
        return null;
    }

    /**
     * Returns an empty string when no server has the id; otherwise the streaming link with the
     * server's current token appended as a query parameter.
     */
    public String GetServerLinkById(int serverId) {
        Server server = GetServerById(serverId);
        if (server == null) {
            return "";
        }
        return server.ServerLink + "?token=" + server.token;
    }

    /**
     * The first server in list order that reports carrying the channel supplies the link.
     */
    public String GetServerLink(int cid) {
        Server server = GetServerOfChannel(cid);
        if (server == null) {
            return "";
        }
        return GetServerLinkById(server.id);
    }

    private static boolean FindWord(String word, List<String> list) {
        for (String item : list) {
            if (item.equalsIgnoreCase(word)) {
                return true;
            }
        }
        return false;
    }

    /**
     * No word appears in two lists, so the order of the checks does not change the result; 0 means
     * no command.
     */
    public int FindMatchingCommand(String word) {
        if (FindWord(word, WORDS_LIVE)) return -3;
        if (FindWord(word, WORDS_SHOWS)) return -2;
        if (FindWord(word, WORDS_FAVORITES)) return -5;
        if (FindWord(word, WORDS_RECORDINGS)) return -4;
        if (FindWord(word, WORDS_EXIT)) return -1;
        return 0;
    }

    /**
     * An exit word anywhere wins. After that, the first word of one to nine digits is returned as
     * a channel number, unchecked. Next, the first channel in list order whose name contains a
     * spoken word gives its cnum, and 0 means nothing matched. Example: {"news", "7"} returns 7,
     * because digits are checked before names.
     */
    public int FindMatchingChan(String[] words) {
        for (String word : words) {
            if (FindWord(word, WORDS_EXIT)) {
                return -1;
            }
        }
        for (String word : words) {
            // Nine digits at most (up to 999,999,999) keeps parseInt within int range.
            if (word.matches("\\d{1,9}")) {
                return Integer.parseInt(word);
            }
        }
        for (Channel channel : listChannels) {
            // Names are split on whitespace, so only whole name words match: news matches a
            // channel named City News but not one named Newsroom.
            List<String> names = Arrays.asList(channel.name.split("\\s+"));
            for (String word : words) {
                if (FindWord(word, names)) {
                    return channel.cnum;
                }
            }
        }
        return 0;
    }

    /**
     * Asks each reachable server for its schedules. A server that refuses contributes nothing, and
     * one whose list fails to parse contributes only the entries read before the failure; the
     * collected list then replaces listPVR.
     */
    public void RetrivePVRRecording() {
        List<PVRecordings> list = new ArrayList<>();
        for (Server server : listServers) {
            if (!server.IsReachable()) {
                continue;
            }
            JSONObject reposneData = PostToServer(server, "GetPVR", new JSONObject());
            if (reposneData == null) {
                continue;
            }
            try {
                JSONArray listJSON = reposneData.getJSONArray("list");
                for (int i = 0; i < listJSON.length(); i++) {
                    list.add(new PVRecordings(listJSON.getJSONObject(i)));
                }
            } catch (Exception e) {
                System.out.println(e.toString());
            }
        }
        listPVR = list;
    }

    public List<PVRecordings> GetPVRRecordings() {
        return listPVR;
    }

    public PVRecordings findRecording(int recordId) {
        if (listPVR == null) {
            return null;
        }
        for (PVRecordings rec : listPVR) {
            if (rec.recordId == recordId) {
                return rec;
            }
        }
        return null;
    }

    // the screens call this on the main thread: it posts, then reloads the schedules, in the background
    private void PostRecordingCommand(int cid, final String com, final JSONObject connData) {
        // The server is chosen by channel, so nothing is sent for a channel no server carries. The
        // post and the schedule reload run in that order on one new thread, so the reload sees the
        // change, the post's outcome is not returned, and listPVR is replaced from that thread.
        final Server server = GetServerOfChannel(cid);
        if (server == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                PostToServer(server, com, connData);
                RetrivePVRRecording();
            }
        }).start();
    }

    /**
     * Values are sent as the strings given; if cid does not parse as an integer, the error is
     * printed and nothing is sent.
     */
    public void SetRecording(String cid, String start, String stop, String name, String freq) {
        try {
            JSONObject connData = new JSONObject();
            connData.put("cid", cid);
            connData.put("start", start);
            connData.put("stop", stop);
            connData.put("name", name);
            connData.put("freq", freq);
            PostRecordingCommand(Integer.parseInt(cid), "SetRecording", connData);
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    public void DeleteRecording(int recordId) {
        // Only a schedule already loaded by RetrivePVRRecording can be deleted, since its cached
        // cid picks the server.
        PVRecordings rec = findRecording(recordId);
        if (rec == null) {
            return;
        }
        try {
            JSONObject connData = new JSONObject();
            connData.put("recordId", Integer.toString(recordId));
            PostRecordingCommand(rec.cid, "DeleteRecording", connData);
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }
}
