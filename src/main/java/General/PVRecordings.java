/*
 * Parses one recording schedule from the back end's JSON. Numeric fields arrive as strings and are
 * parsed, the freq code is split into a series flag, a repeat interval and an episode limit, and
 * each entry of recordings becomes a PVRRecording. A missing key or an unparsable number throws
 * out of the constructor.
 */
package General;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PVRecordings {
    public int recordId;
    public int cid;
    public String show;
    public boolean isAvailable;
    public boolean IsSeries;
    // 0 weekly, 1 daily
    public int repeatInterval;
    public int maxBeforeRoll;
    public long startepoch;
    public long endepoch;
    public List<PVRRecording> listRecordings = new ArrayList<>();

    public static class PVRRecording {
        public String recid;
        public String link;
        public String key;
    }

    public PVRecordings(JSONObject o) throws Exception {
        recordId = Integer.parseInt(o.getString("recordId"));
        cid = Integer.parseInt(o.getString("cid"));
        show = o.getString("show");
        startepoch = Long.parseLong(o.getString("start"));
        endepoch = Long.parseLong(o.getString("end"));

        // freq as ConfigurePVR builds it: 0 once, 0x1000100 | max daily, 0x1000200 | max weekly
        int freq = Integer.parseInt(o.getString("freq"));
        // Bit 24 marks a series and bit 8 chooses daily: 0x1000100 | 20 gives IsSeries true,
        // repeatInterval 1 and maxBeforeRoll 20, while 0x1000200 | 15 gives repeatInterval 0
        // (weekly) and maxBeforeRoll 15.
        IsSeries = (freq & 0x1000000) != 0;
        repeatInterval = (freq & 0x100) != 0 ? 1 : 0;
        // Only the low byte is kept, so the limit ranges from 0 to 255.
        maxBeforeRoll = freq & 0xFF;

        JSONArray recordings = o.getJSONArray("recordings");
        for (int i = 0; i < recordings.length(); i++) {
            JSONObject r = recordings.getJSONObject(i);
            PVRRecording rec = new PVRRecording();
            rec.recid = r.getString("recid");
            rec.link = r.getString("link");
            rec.key = r.getString("key");
            listRecordings.add(rec);
        }
        // Available means at least one recorded episode exists, whatever the schedule says.
        isAvailable = listRecordings.size() > 0;
    }
}
