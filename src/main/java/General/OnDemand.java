/*
 * Gathers on-demand show listings downloaded from a Server into a Hashtable keyed by TMSId.
 * UpdateOnDemand adds only ids not seen before and drops items whose cid names no channel of the
 * parent TVServices. It also clears the category cache, which GetListOfCategories then rebuilds
 * from the comma-separated type fields. GetListOfShows filters by category text and sorts by a
 * name with any part suffix removed, then by TMSId.
 */
package General;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnDemand {
    /**
     * Keys are TMSId strings and values are OnDemandItem objects; only the first item seen for
     * each id is kept.
     */
    public Hashtable listOnDemandbyTMID;
    /**
     * Sorted, de-duplicated categories cached by GetListOfCategories; null means it must be
     * rebuilt.
     */
    public List listCats;
    TVServices parent;

    public OnDemand(TVServices parent){
        this.parent = parent;
        listOnDemandbyTMID = new Hashtable(1000);
        listCats = null;
    }

    public boolean TMIDExists(String tmid){
        if (listOnDemandbyTMID.containsKey(tmid)){
            return true;
        }
        return false;
    }

    public OnDemandItem GetShowInfo(String TMID){
        if (listOnDemandbyTMID==null){
            return null;
        }
        return (OnDemandItem) listOnDemandbyTMID.get(TMID);
    }

    public class OnDemandItem implements Comparable<OnDemandItem>, Serializable{
        public int cid;
        public String name;
        public String desc;
        public String TMSId;
        public String type;
        public String number;
        public long start;
        public int ServerID;
        public String progType;
        public String season;

        public String sortName;

        /**
         * Returns 0 when this item's name or TMSId is null. Otherwise it orders by sortName and
         * breaks ties by TMSId, so the parts of one show stay adjacent and in a fixed order.
         */
        public int compareTo(OnDemandItem f)
        {
            if (name == null || TMSId == null)
                return 0;
            else {
                int retcheck = sortName.compareTo(f.sortName);
                if (retcheck == 0){
                    return TMSId.compareTo(f.TMSId);
                }
                return retcheck;
            }
        }
    }

    /**
     * Matching is a substring test on the type field, so "Drama" matches the type "Drama,Comedy".
     * The result is sorted with compareTo, and any exception makes the result null instead of an
     * empty list.
     */
    public List GetListOfShows(String category){
        try {
            List toret = new ArrayList();
            if (listOnDemandbyTMID==null){
                return toret;
            }
            Enumeration enu = listOnDemandbyTMID.keys();
            Object obj;
            while (enu.hasMoreElements()) {
                obj = enu.nextElement();
                OnDemandItem temp = (OnDemandItem) listOnDemandbyTMID.get(obj);
                if (temp.type.contains(category)) {
                    toret.add(temp);
                }
            }
            Collections.sort(toret);
            return toret;
        }catch (Exception e){
            return null;
        }
    }

    public List GetListOfCategories() {
        // Rebuilt only when the cache is null; UpdateOnDemand clears it after each successful
        // download.
        if (listCats==null) {
            try {
                listCats = new ArrayList();
                if (listOnDemandbyTMID == null) {
                    return listCats;
                }
                Enumeration enu = listOnDemandbyTMID.keys();
                Object obj;
                while (enu.hasMoreElements()) {
                    obj = enu.nextElement();
                    OnDemandItem temp = (OnDemandItem) listOnDemandbyTMID.get(obj);
                    String type = temp.type;
                    // Types are split on commas. Empty pieces are skipped and duplicates are
                    // caught by a linear search of the list built so far.
                    List listL = Arrays.asList(type.split(","));
                    for (int i = 0 ; i < listL.size(); i++){
                        String catL = (String)listL.get(i);
                        boolean exists = false;
                        for (int ii = 0 ; ii < listCats.size() && !exists; ii++){
                            String listCatsitem = (String )listCats.get(ii);
                            if (listCatsitem.equals(catL)){
                                exists = true;
                            }
                        }
                        if (exists == false && catL.length() > 0) {
                            listCats.add(catL);
                        }
                    }
                }
                Collections.sort(listCats);
            } catch (Exception e) {
                // A failure leaves the cache null, so the next call tries again and this call
                // returns null.
                listCats = null;
            }
        }
        return listCats;
    }



    /**
     * Returns true after a download with a readable list, even when nothing new was added. A null
     * server or parent, a null download, or a thrown error gives false.
     */
    public boolean UpdateOnDemand(Server server){
        try {
            if (server!=null && parent!=null) {
                JSONObject toProcess = server.DownloadOnDemand();

                if (toProcess==null){
                    return false;
                }
                // A response without "list" throws JSONException, which the outer catch turns into
                // false.
                JSONArray listJSON = toProcess.getJSONArray("list");

                if (listJSON!=null && listJSON.length() > 0) {
                    for (int i = 0; i < listJSON.length(); i++) {
                        JSONObject o = listJSON.getJSONObject(i);
                        String TMSIdL = o.getString("TMSId");
                        if (TMIDExists(TMSIdL) == false) {
                            OnDemandItem newItem = new OnDemandItem();
                            try {
                                if (o.has("cid")) {
                                    String cidL = o.getString("cid");
                                    newItem.cid = Integer.parseInt(cidL);
                                    // Items tied to a channel that the parent does not know are
                                    // skipped. Items with no cid get 0 and are kept.
                                    if (parent.GetChannel(newItem.cid)==null)
                                        continue;
                                } else {
                                    newItem.cid = 0;
                                }
                                // A missing required key throws inside the inner try, so only that
                                // item is skipped and the loop goes on.
                                newItem.name = o.getString("name");
                                newItem.desc = o.getString("desc");
                                newItem.type = o.getString("type");
                                newItem.number = o.getString("number");
                                newItem.progType = o.getString("progType");
                                newItem.season = o.getString("season");
                                if (o.has("startt")) {
                                    String startTStr = o.getString("startt");
                                    newItem.start = Long.parseLong(startTStr);
                                }
                                newItem.TMSId = TMSIdL;
                                newItem.ServerID = server.id;
                                newItem.sortName = newItem.name;
                                // Removes the last three characters when the name ends in P1, P2
                                // or P3. "Show P1" is 7 characters, so sortName becomes "Show" and
                                // all parts sort together.
                                if (newItem.name.length()>2) {
                                    if (newItem.name.endsWith("P1") || newItem.name.endsWith("P2") || newItem.name.endsWith("P3")) {
                                        newItem.sortName = newItem.name.substring(0, newItem.name.length() - 3);
                                    }
                                }
                                listOnDemandbyTMID.put(newItem.TMSId, newItem);
                            } catch (Exception e){
                                System.out.println(e.toString());
                            }
                        }
                    }
                }
                // The category cache is cleared so the next GetListOfCategories call includes the
                // new types.
                listCats=null;
                return true;
            }
        }catch (Exception e){
            System.out.println(e.toString());
        }
        return false;
    }
}
