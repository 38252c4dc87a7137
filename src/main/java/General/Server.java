/*
 * Represents one streaming-server account and talks to its web service. Each request builds a JSON
 * command (version, command name, account id, secret, user), and postData sends it as a json= form
 * field to WorkerWebServices.php. A reply is accepted only if its "sec" field equals a fixed value
 * and its "sta" is "success". GetFullEPG is the main path: it fetches the EPG, fills
 * orderChannels, then pushes live URLs, the server id and EPG arrays into the parent's Channel
 * objects by position. The order field doubles as reachability state, and DownloadOnDemand caches
 * its successful reply for 24 hours.
 */
package General;

import android.content.Context;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Server {
    public TVServices parent;
    public int id;
    /**
     * Channel ids as Integers, in the order the EPG reply lists them; index i also identifies the
     * i-th entry of the reply's "url" and "rl" arrays. Null until GetFullEPG gets past parsing
     * "chan".
     */
    public List orderChannels;
    public String ServerLink;
    public String ServerUrl;
    public String Username;
    public String AccountID;
    public String key;
    public String streamServer;
    public String token;
    public JSONObject onDemandCache;
    /**
     * Expiry time of onDemandCache in epoch milliseconds, not the time of the last fetch.
     */
    public long lastUpdate;
    /**
     * Defaults to 0, so a new server counts as reachable until SetServerUnreachable sets it to -1.
     */
    public int order;
    public String type;
    public String name;
    public boolean simulator;

    public Server(TVServices parent, String id, String url,
                  String serverName, String password, String stype, String streaming_server,
                  String account, String info, boolean s) {
        this.parent = parent;
        // Throws NumberFormatException if id is not an integer string.
        this.id = Integer.parseInt(id);
        ServerUrl = url;
        Username = info;
        AccountID = account;
        key = password;
        if (streaming_server.length() > 0) {
            this.streamServer = "http://" + streaming_server + "/";
        } else {
            this.streamServer = "";
        }
        this.ServerLink = ServerUrl.replace("https://", "http://") + "/live/OnDemand.php";
    }

    public void SetServerUnreachable() {
        this.order = -1;
    }

    public boolean IsReachable() {
        if (this.order >= 0) {
            return true;
        }
        return false;
    }

    public boolean ServerHasChannel(int id) {
        if (this.orderChannels == null) {
            return false;
        }
        for (int i = 0; i < this.orderChannels.size(); i++) {
            // The cast unboxes, so orderChannels must hold only Integers, as GetFullEPG fills it.
            if ((int) this.orderChannels.get(i) == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when the reply passes the "sec" check and reports success; the rest of the
     * reply is discarded.
     */
    public boolean GetListShows() {
        JSONObject connData = new JSONObject();
        try {
            connData.put("ver", "1.00");
            connData.put("com", "GetListShows");
            connData.put("id", this.AccountID);
            connData.put("sec", key);
            connData.put("user", Username);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        String data = "";
        try {
            data = this.postDataPrivate(ServerUrl + "/IPTVWebServices/WorkerWebServices.php", connData.toString());
            if (data == null) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        try {
            JSONObject reposneData = new JSONObject(data);
            // A reply whose "sec" differs from this fixed value is rejected; a missing "sec" or
            // "sta" throws JSONException and also yields false.
            if (!reposneData.getString("sec").equals("982d6f71cb0af61d78abb6244b99a48a8769a099")) {
                return false;
            }
            if (reposneData.getString("sta").equals("success")) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Same request flow as GetListShows; on success it also stores the reply's "token". A success
     * reply without "token" throws, returns false and leaves token unchanged.
     */
    public boolean GetOnDemandToken() {
        JSONObject connData = new JSONObject();
        try {
            connData.put("ver", "1.00");
            connData.put("com", "GetOnDemandToken");
            connData.put("id", this.AccountID);
            connData.put("sec", key);
            connData.put("user", Username);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        String data = "";
        try {
            data = this.postDataPrivate(ServerUrl + "/IPTVWebServices/WorkerWebServices.php", connData.toString());
            if (data == null) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        try {
            JSONObject reposneData = new JSONObject(data);
            if (!reposneData.getString("sec").equals("982d6f71cb0af61d78abb6244b99a48a8769a099")) {
                return false;
            }
            if (reposneData.getString("sta").equals("success")) {
                this.token = reposneData.getString("token");
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    private String postDataPrivate(String gurl, String data) throws IOException {
        // Needs parent and its ctx to be set; postData catches its own errors and returns null
        // rather than throwing IOException.
        return postData(parent.ctx, gurl, data);
    }

    /**
     * Returns the whole response body with line breaks removed, because readLine drops terminators
     * and the lines are appended directly. Any non-200 status or any exception gives null, so
     * callers cannot tell network errors from server errors.
     */
    static String postData(Context ctx, String gurl, String data) {
        try {
            MyHttpClient client = new MyHttpClient(true, ctx, gurl);
            DataOutputStream wr = new DataOutputStream(client.GetOutputStream());
            // writeBytes sends only the low eight bits of each char, and the JSON follows "json="
            // without URL encoding.
            wr.writeBytes("json=" + data);
            wr.flush();
            wr.close();
            int status = client.GetResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                BufferedReader rd = new BufferedReader(new InputStreamReader(client.GetInputStream()));
                StringBuffer buffer = new StringBuffer();
                String line;
                while ((line = rd.readLine()) != null) {
                    buffer.append(line);
                }
                rd.close();
                return buffer.toString();
            }
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Uses the given url, secret and account id instead of the fields, though Username still comes
     * from the field. Returns the whole reply on success and null otherwise.
     */
    public JSONObject DownloadFullEPG(String url, String access, String accid, boolean showError) {
        JSONObject connData = new JSONObject();
        try {
            connData.put("ver", "1.00");
            connData.put("com", "GetEPG");
            connData.put("id", accid);
            connData.put("sec", access);
            connData.put("user", Username);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        String data = "";
        try {
            data = this.postDataPrivate(url + "/IPTVWebServices/WorkerWebServices.php", connData.toString());
            if (data == null) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        try {
            JSONObject reposneData = new JSONObject(data);
            if (!reposneData.getString("sec").equals("982d6f71cb0af61d78abb6244b99a48a8769a099")) {
                return null;
            }
            if (reposneData.getString("sta").equals("success")) {
                return reposneData;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }

    public boolean GetFullEPG(boolean showError) {
        try {
            JSONObject obj = DownloadFullEPG(this.ServerUrl, key, AccountID, showError);
            if (obj == null) {
                // servers not reachable
                SetServerUnreachable();
                return false;
            }
            // A missing "chan", "url" or "rl" array throws JSONException, which the catch below
            // turns into an unreachable server.
            JSONArray channelArray = obj.getJSONArray("chan");
            // Replaced, not cleared, on each call; the capacity of 100 only presizes the list.
            this.orderChannels = new ArrayList(100);
            if (channelArray != null && channelArray.length() > 0) {
                for (int i = 0; i < channelArray.length(); i++) {
                    // getString plus parseInt turns each entry into an Integer, e.g. "12" gives
                    // 12; a non-integer entry throws and fails the whole call.
                    Integer chanID = Integer.parseInt(channelArray.getString(i));
                    this.orderChannels.add(chanID);
                }
            }
            String liveLink = this.ServerUrl.replace("https://", "http://");
            JSONArray linkArray = obj.getJSONArray("url");
            if (linkArray != null && linkArray.length() > 0) {
                for (int i = 0; i < linkArray.length(); i++) {
                    String url = linkArray.getString(i);
                    // Positional pairing: the i-th url belongs to the i-th channel id. A "url"
                    // array longer than "chan" makes get throw, so the call fails and the server
                    // is marked unreachable.
                    int cid = (int) orderChannels.get(i);
                    // Ids with no matching Channel in the parent are skipped.
                    Channel channel = parent.GetChannel(cid);
                    if (channel != null) {
                        if (this.streamServer.length() > 0) {
                            channel.ParseLivePath(this.streamServer, url);
                        } else {
                            // no stream server: stream from the server url itself
                            channel.liveUrl = liveLink + "/" + url;
                            channel.live_sec_key = "";
                        }
                        channel.SetServerID(this.id, liveLink);
                    }
                }
            }
            JSONArray epgArray = obj.getJSONArray("rl");
            if (epgArray != null && epgArray.length() > 0) {
                for (int i = 0; i < epgArray.length(); i++) {
                    Object dat = epgArray.get(i);
                    int cid = (int) orderChannels.get(i);
                    Channel channel = parent.GetChannel(cid);
                    if (channel != null) {
                        // The cast throws if an entry is not an array, failing the whole call;
                        // channels updated before that point keep their new values.
                        channel.epgArray = (JSONArray) dat;
                    }
                }
            }
        } catch (Exception e) {
            System.out.println(e.toString());
            // Any failure after the download, including after partial channel updates, marks the
            // server unreachable and returns false.
            SetServerUnreachable();
            return false;
        }
        return true;
    }

    public JSONObject DownloadOnDemand() {
        // A cached reply is returned without a network call until lastUpdate passes; failed
        // requests neither clear nor refresh the cache.
        if (this.onDemandCache != null) {
            if (System.currentTimeMillis() < lastUpdate) {
                return this.onDemandCache;
            }
        }
        JSONObject connData = new JSONObject();
        try {
            connData.put("ver", "1.00");
            connData.put("com", "GetOnDemand");
            // Here the "id" field is filled from Username, whereas the other commands send
            // AccountID.
            connData.put("id", Username);
            connData.put("sec", key);
            connData.put("user", Username);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        String data = "";
        try {
            data = this.postDataPrivate(ServerUrl + "/IPTVWebServices/WorkerWebServices.php", connData.toString());
            if (data == null) {
                return null;
            }
            // An empty body is rejected before parsing.
            if (data.length() <= 0) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        try {
            JSONObject reposneData = new JSONObject(data);
            if (!reposneData.getString("sec").equals("982d6f71cb0af61d78abb6244b99a48a8769a099")) {
                return null;
            }
            if (reposneData.getString("sta").equals("success")) {
                // update every 24 hour
                lastUpdate = System.currentTimeMillis() + (1000 * 86400);
                this.onDemandCache = reposneData;
                return reposneData;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }
}
