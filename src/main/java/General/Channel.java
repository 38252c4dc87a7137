/*
 * Holds one TV channel's identity, its live stream address and its program guide, which is kept as
 * a raw JSONArray of program objects. Guide lookups scan that array in order for the entry whose
 * start-to-end span contains a given time. Only the entry that is needed is turned into a
 * ChannelEPG, through ParseEPG. epgArray, EPGMax and path are filled in from outside, and
 * SetServerID should run before any parse because path goes into each entry's recording URL. Most
 * lookups catch their own exceptions and fall back to the input time, -1, null or an empty string.
 */
package General;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Channel implements Serializable {

    /**
     * Each element is a JSON object with string fields name, start, end, desc, url and avail, plus
     * optional TMSId, season, number and type. start and end hold decimal epoch seconds.
     */
    public JSONArray epgArray;
    public String name;
    public String logo;
    public int cid;
    private TVServices parent;
    public boolean isFavorite;
    /**
     * Cursor into the guide, kept within 0..EPGMax by MoveLeft, MoveRight and SetChannelIndex.
     */
    public int EPGDisplayIndex;
    /**
     * Cached three-state result of isOnDemandAvailable: 0 means not checked yet, 1 means no
     * available entry was found, 2 means one was found.
     */
    public int onDemandAvailable;
    public int ServerId;
    public String path;
    public String epg;
    public int cnum;
    public String cnum_string;
    public String live_sec_key;
    public int EPGMax;
    public String liveUrl;

    //Add Channel
    public Channel(TVServices parentL, String cidL, String nameL, String logoL, String genre, String cnumL){
        cnum_string = cnumL;
        // Both cidL and cnumL must be decimal integers, or NumberFormatException escapes the
        // constructor.
        cid = Integer.parseInt(cidL);
        cnum = Integer.parseInt(cnumL);
        this.name = nameL;
        this.logo = logoL;
        this.parent = parentL;
        onDemandAvailable = 0;
    }

    /**
     * A null filter lets every channel pass. Otherwise only Integer elements equal to cnum count
     * and elements of other types are skipped, so an empty list matches nothing.
     */
    public boolean MatchingFilter(List listFilter){
        if (listFilter==null)
            return true;

        for (int i = 0 ; i < listFilter.size(); i++){
            Object item = listFilter.get(i);
            if (item instanceof Integer) {
                int itemL = (int)item;
                if (itemL == cnum){
                    return true;
                }
            }
        }
        return false;
    }

    public void SetLiveKey(String key){
        // Keeps the 16 characters at indexes 4 through 19; a key shorter than 20 characters throws
        // StringIndexOutOfBoundsException.
        live_sec_key = key.substring(4,20);
    }
    /**
     * Segments 0, 1 and 3 are joined onto httplive, segment 2 becomes the live key and anything
     * after segment 3 is ignored. For example, httplive "H" with path "a/b/KEY/c" gives liveUrl
     * "Ha/b/c".
     */
    public void ParseLivePath(String httplive,String path){
        String[] temp = path.split("/");
        for (int i = 0 ; i < temp.length; i++){
            if (i == 0){
                liveUrl = httplive + temp[i];
            } else if (i == 1){
                liveUrl = liveUrl + "/"+ temp[i];
            } else if (i==2){
                SetLiveKey(temp[i]);
            } else if (i==3){
                liveUrl = liveUrl + "/"+temp[i];
            }
        }

    }

    /**
     * path is passed to every ChannelEPG built by ParseEPG, so it must be set before guide entries
     * are parsed.
     */
    public void SetServerID(int serverID, String livepath) {
        ServerId = serverID;
        path = livepath;
    }

    /**
     * name, start, end, desc and url are required, and a missing key throws JSONException. season
     * and number are read only when TMSId is present, and they are then required too. The entry's
     * avail field is not read here; "true" is always passed.
     */
    public ChannelEPG ParseEPG(JSONObject nextEPG) throws Exception {
        String nameL = nextEPG.getString("name");
        String start = nextEPG.getString("start");
        String end = nextEPG.getString("end");
        String desc = nextEPG.getString("desc");
        String urlL = nextEPG.getString("url");
        String TMSId = "";
        String season="";
        String number ="";
        String type ="";
        if (nextEPG.has("TMSId")) {
            TMSId = nextEPG.getString("TMSId");
            season = nextEPG.getString("season");
            number = nextEPG.getString("number");
        }

        if (nextEPG.has("type")){
            type = nextEPG.getString("type");
        }

        ChannelEPG toret = new ChannelEPG(nameL,start,end,desc,type,urlL,"true",path,cid, TMSId, season, number);
        return toret;
    }

    /**
     * The result is cached in onDemandAvailable, so a value of 1 keeps returning false unless the
     * field is reset. A null or empty guide gives 1. The first entry whose avail equals "true"
     * gives 2, and an entry without avail throws, which is caught and also gives 1.
     */
    public boolean isOnDemandAvailable(){
        if (onDemandAvailable == 2) return true;
        if (onDemandAvailable == 0){
            if (epgArray == null || epgArray.length() <= 0) {
                onDemandAvailable = 1;
            } else {
                try {
                    for (int i = 0; i < epgArray.length(); i++) {
                        JSONObject nextEPG = epgArray.getJSONObject(i);
                        if (nextEPG.getString("avail").equals("true")){
                            onDemandAvailable = 2;
                            return true;
                        }
                    }
                } catch (Exception e) {
                    onDemandAvailable=1;
                    return false;
                }
                onDemandAvailable=1;
                return false;
            }
        }
        return false;
    }

    /**
     * Returns the end of the program airing at time. With entries [100,200) and [200,300), a time
     * of 150 returns 200. A time that no entry covers, or a parse failure, returns time unchanged.
     */
    public long GetNextProgramGuide(long time) {
        if (epgArray == null || epgArray.length() <= 0) {
            return time;
        }

        try {
            for (int i = 0; i < epgArray.length(); i++) {
                JSONObject nextEPG = epgArray.getJSONObject(i);
                String startt = nextEPG.getString("start");
                String endt = nextEPG.getString("end");
                long startl = Long.parseLong(startt);
                long endl = Long.parseLong(endt);


                if (endl > time && startl <= time) {
                    return endl;
                }
            }
        } catch (Exception e) {
            return time;
        }

        return time;
    }

    /**
     * With entries [100,200) and [200,300), a time of 250 finds index 1 and returns 100, the start
     * of entry 0. A time of 150 finds index 0 and also returns 100. An uncovered time gives index
     * -1, the lookup at -1 throws and time is returned.
     */
    public long GetPrevProgramGuide(long time) {
        if (epgArray == null || epgArray.length() <= 0) {
            return time;
        }

        try {
            int index = GetIndexforEPG(time);
            index = index - 1;
            if (index >= 0) {
                JSONObject nextEPG = epgArray.getJSONObject(index);
                String startt = nextEPG.getString("start");
                long startl = Long.parseLong(startt);
                return startl;
            }
            // At index 0 there is no earlier entry, so the start of the current program is
            // returned.
            JSONObject nextEPG = epgArray.getJSONObject(index+1);
            String startt = nextEPG.getString("start");
            long startl = Long.parseLong(startt);
            return startl;
        } catch (Exception e) {
            return time;
        }
    }

    public ChannelEPG GetEPGByShowTime(long time) {
        if (epgArray == null || epgArray.length() <= 0) {
            return null;
        }

        try {
            int index = GetIndexforEPG(time);
            return GetEPGByIndex(index);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A linear scan where the first entry whose half-open range [start, end) contains time wins. A
     * parse error is printed and -1 is returned.
     */
    public int GetIndexforEPG(long time) {
        if (epgArray == null || epgArray.length() <= 0) {
            return -1;
        }

        try {
            for (int i = 0; i < epgArray.length(); i++) {
                JSONObject nextEPG = epgArray.getJSONObject(i);
                String startt = nextEPG.getString("start");
                String endt = nextEPG.getString("end");
                long startl = Long.parseLong(startt);
                long endl = Long.parseLong(endt);


                if (endl > time && startl <= time) {
                    return i;
                }
            }
        } catch (Exception e) {
            System.out.println(e.toString());
            return -1;
        }

        return -1;
    }


    /**
     * There is no guide check here; a -1 index or a null guide ends as null through GetEPGByIndex.
     */
    public ChannelEPG findProgramGuide(long time) {
        try{
            int index = GetIndexforEPG(time);
            return GetEPGByIndex(index);
        } catch (Exception e){
            return null;
        }
    }

    public ChannelEPG GetEPGByIndex(int index) {
        if (epgArray == null) {
            return null;
        }

        try {
            // An out-of-range index, including -1, throws and is caught, so null is returned.
            JSONObject nextEPG = epgArray.getJSONObject(index);
            ChannelEPG epgret = ParseEPG(nextEPG);
            return epgret;
        } catch (Exception e) {
        }

        return null;
    }


    public String GetProgramRunning(long time){
        try{
            int index = GetIndexforEPG(time);
            // A -1 index or a null epgArray throws here, and the catch turns it into "".
            JSONObject nextEPG = epgArray.getJSONObject(index);
            ChannelEPG epgret = ParseEPG(nextEPG);
            return epgret.name;
        } catch (Exception e){
            System.out.println(e.toString());
            return "";
        }
    }

    /**
     * Builds "Opening <channel name>-<program name>...". A program with an empty name is shown by
     * its formatted start-end range instead, and any failure returns "".
     */
    public String GetDialogDisplayString(int epgindex){
        try {
            JSONObject nextEPG = epgArray.getJSONObject(epgindex);
            ChannelEPG epgret = ParseEPG(nextEPG);
            String toret = "";
            if (epgret.name.length() > 0)
                toret = epgret.name;
            else if (toret.length() <= 0){
                toret = epgret.formattedStart + "-"+ epgret.formattedEnd;
            }
            toret = "Opening "+this.name+"-"+toret+"...";
            return toret;
        } catch (Exception e) {
            return "";
        }
    }

    public void MoveLeft(){
        EPGDisplayIndex--;
        if (EPGDisplayIndex < 0){
            EPGDisplayIndex = 0;
        }
    }
    public void MoveRight(){
        EPGDisplayIndex++;
        // Clamps at EPGMax, so the cursor stays in 0..EPGMax as long as EPGMax is at least 0.
        if (EPGDisplayIndex > EPGMax){
            EPGDisplayIndex = EPGMax;
        }
    }

    /**
     * Out-of-range indexes are ignored rather than clamped, which leaves the current cursor
     * unchanged.
     */
    public void SetChannelIndex(int index){
        if (index>EPGMax)return;
        if (index < 0)return;
        EPGDisplayIndex = index;
    }

    /**
     * One line per guide entry, in array order, and an entry with an empty name contributes "". A
     * null guide or any entry that fails to parse makes the whole result null.
     */
    public List<String> GetNameAndTimeFull(){
        List<String> temp = new ArrayList<>();

        try{
            for (int i = 0 ; i < epgArray.length();i++){
                temp.add(ParseEPG(epgArray.getJSONObject(i)).GetNameAndTimeFull());
            }
        } catch (Exception e){
            return null;
        }
        return temp;
    }
}
