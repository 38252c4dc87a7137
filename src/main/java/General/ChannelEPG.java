/*
 * Represents one program guide entry built from string fields. The constructor parses start and
 * end as epoch seconds, cuts the display name to 25 characters while fullname keeps the original,
 * and formats the times and description text that the getters return. Ordering and repeat
 * detection use fullname. copy takes every field from another entry and then rebuilds the
 * formatted strings through formatData.
 */
package General;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ChannelEPG implements Comparable<ChannelEPG>,Serializable {
    public String name;
    public String showtype;
    public String desc;
    private String start;
    private String end;
    private String url;
    public int chanid;
    private String available;
    public boolean availB;
    public long startT;
    public long endT;
    public String season;
    public String number;
    public String UniqueID;
    private String path;
    public String recordingUrl;
    public String fullname;

    public String formattedEPG;
    public String formattedDesc;
    public String formattedStart;
    public String formattedEnd;
    Date d;
    Date d2;


    public int compareTo(ChannelEPG f)
    {
        // Natural string order of the untruncated names; a null fullname throws
        // NullPointerException.
        return fullname.compareTo(f.fullname);
    }

    public boolean duringTime(long time){
        // The range is half-open, so a time equal to endT already belongs to the next program.
        if (startT <= time && endT > time){
            return true;
        }
        return false;
    }

    /**
     * A repeat needs both the same UniqueID and the same fullname. items must hold only ChannelEPG
     * objects or the cast throws, and an empty list gives false.
     */
    public static boolean IsRepeated(ChannelEPG epg, List items){
        String uid = epg.UniqueID;
        for (int i = 0 ; i < items.size(); i++){
            ChannelEPG epgChecking = (ChannelEPG)items.get(i);
            String uidL = epgChecking.UniqueID;
            if (uid.equals(uidL)){
                if (epg.fullname.equals(epgChecking.fullname)) {
                    return true;
                }
            }

        }
        return false;
    }

    public ChannelEPG(String name, String start, String end, String desc, String showtype, String url, String available, String path, int chanid, String UniqueID, String season, String number) {
        // A 30-character name keeps its first 25 characters in name, while fullname keeps all 30.
        if (name.length() > 25) {
            this.name = name.substring(0, 25);
        } else
            this.name = name;
        fullname = name;
        this.showtype = showtype;
        this.desc = desc;
        this.start = start;
        this.end = end;
        this.url = url;
        this.chanid = chanid;
        this.available = available;
        // Integer.parseInt is used, so a non-numeric value or one beyond int range throws
        // NumberFormatException even though the fields are long.
        startT = Integer.parseInt(start);
        endT = Integer.parseInt(end);
        this.season = season;
        this.number = number;
        this.UniqueID = UniqueID;

        // Any value other than exactly "false" counts as available.
        if (this.available.equals("false")) {
            availB = false;
        } else
            availB = true;
        this.path = path;
        recordingUrl= path+"/"+url;
        // Seconds are multiplied by 1000 for Date, and SimpleDateFormat uses the default time
        // zone. This gives, for example, a start like "Mon 05 07:30" and an end like "08:00PM".
        d = new Date(startT*1000);
        d2 = new Date(endT*1000);
        SimpleDateFormat sdf = new SimpleDateFormat("EEE dd hh:mm", Locale.US);
        SimpleDateFormat sdfend = new SimpleDateFormat("hh:mmaaa", Locale.US);
        formattedStart = sdf.format(d);
        formattedEnd = sdfend.format(d2);
        String showtypeLong = "";
        if (this.showtype.length() > 0){
            // The showtype "Drama,Comedy" becomes "[ Drama Comedy]".
            showtypeLong = "[ "+this.showtype.replace(","," ")+"]";
        }
        // An available entry with an empty name sets neither formattedEPG nor formattedDesc, so in
        // the constructor both stay null.
        if (this.availB){
            if (name.length()>0) {
                if (desc.length() > 0) {
                    formattedEPG = formattedStart + "-" + formattedEnd + " " + name;
                    formattedDesc = showtypeLong+" " +desc;
                } else {
                    formattedEPG = formattedStart + "-" + formattedEnd + " " + name;
                    formattedDesc = showtypeLong;
                }
            }
        } else if (desc.length()>0){
            formattedEPG = formattedStart+"-"+formattedEnd+" "+name;
            formattedDesc = showtypeLong+ " "+desc;
        } else {
            formattedEPG = formattedStart+"-"+formattedEnd+" "+name;
            formattedDesc = showtypeLong;
        }
    }

    /**
     * name is copied already truncated. formatData then rebuilds d, d2 and the formatted strings
     * from the copied values.
     */
    public void copy(ChannelEPG newc) {
        this.name = newc.name;
        this.fullname = newc.fullname;
        this.UniqueID = newc.UniqueID;
        this.season = newc.season;
        this.number = newc.number;
        this.showtype = newc.showtype;
        this.desc = newc.desc;
        this.start = newc.start;
        this.end = newc.end;
        this.url = newc.url;
        this.chanid = newc.chanid;
        this.available = newc.available;
        startT = newc.startT;
        endT = newc.endT;
        if (this.available.equals("false")) {
            availB = false;
        } else
            availB = true;
        this.path = newc.path;
        recordingUrl= path+"/"+url;
        formatData();
    }

    /**
     * Gives, for example, "Mon 05 07:30-08:00PM" followed by a newline and the name, or "" when
     * the name is empty.
     */
    public String GetNameAndTimeFull(){
        if (this.name != null && this.name.length() > 0){
            return formattedStart+"-"+formattedEnd+"\n"+this.name;
        }
        return "";
    }

    public String GetNameAndTime(){
        if (this.name != null && this.name.length() > 0) {
            String temp = this.name;
            // Shortens the stored name, which is at most 25 characters, to 23.
            if (this.name.length() > 23){
                temp = this.name.substring(0,23);
            }
            return formattedStart +"\n"+ temp;
        }

        return "";
    }

    public String GetShortName(){
        if (this.name != null && this.name.length() > 0){
            if (this.name.length() > 23){
                return this.name.substring(0,23);
            }
            return this.name;
        }

        return "";
    }

    public String GetEPGDescFull(){
        // Returns the text precomputed at construction or copy, which can be null for an available
        // entry with an empty name.
        if (desc.length() > 0 || name.length() >0) {
            return this.formattedDesc;
        }
        return "";
    }

    public String GetFullEPGString(){
        String nameL=name;
        if (name.length()>80){
            nameL = name.substring(0,80);
        }
        // The current wall-clock time in seconds is compared with startT and endT using the same
        // half-open rule as duringTime.
        long now = System.currentTimeMillis()/1000;
        String timeInOP = formattedStart+"-"+formattedEnd;
        if (now >= startT && now < endT) {
            if (nameL != null && nameL.length() > 0){
                nameL= "Live Now\n"+nameL;
            } else {
                // A live program with no name still shows "Live Now", whereas a program that is
                // not live and has no name gives "".
                nameL= "Live Now";
            }
        } else {
            if (nameL.length() <= 0){
                return "";
            }
            nameL= timeInOP+"\n"+nameL;
        }
        return nameL;
    }

    /**
     * Repeats the constructor's formatting, except that the formatted EPG line here uses the
     * stored name of at most 25 characters, while the constructor uses the full name argument.
     */
    private void formatData(){
        d = new Date(startT*1000);
        d2 = new Date(endT*1000);
        SimpleDateFormat sdf = new SimpleDateFormat("EEE dd hh:mm", Locale.US);
        SimpleDateFormat sdfend = new SimpleDateFormat("hh:mmaaa", Locale.US);
        formattedStart = sdf.format(d);
        formattedEnd = sdfend.format(d2);

        String showtypeLong = "";
        if (this.showtype.length() > 0){
            showtypeLong = "[ "+this.showtype.replace(","," ")+"]";
        }
        if (this.availB){
            if (this.name.length()>0) {
                if (desc.length() > 0) {
                    formattedEPG = formattedStart + "-" + formattedEnd + " " + this.name;
                    formattedDesc = showtypeLong+" " +desc;
                } else {
                    formattedEPG = formattedStart + "-" + formattedEnd + " " + this.name;
                    formattedDesc = showtypeLong;
                }
            }
        } else if (desc.length()>0){
            formattedEPG = formattedStart+"-"+formattedEnd+" "+this.name;
            formattedDesc = showtypeLong+ " "+desc;
        } else {
            formattedEPG = formattedStart+"-"+formattedEnd+" "+this.name;
            formattedDesc = showtypeLong;
        }
    }
}
