/*
 * Holds at most one pending PushMessageEntry in a lazily created, process-wide instance. The GCM
 * service stores the newest push and getEntry hands it out once, then returns null until another
 * arrives.
 */
package com.welveren.accatracker.GCM;

import java.util.ArrayList;

public class PushMessageContainer {

    private ArrayList<PushMessageEntry> mList = new ArrayList<>();

    private static PushMessageContainer ourInstance = null;

    public static PushMessageContainer getInstance() {
        if (ourInstance == null) ourInstance = new PushMessageContainer();
        return ourInstance;
    }

    void PushMessageContainer(){

    }

    /**
     * Clearing first keeps only the newest entry.
     */
    public void addEntry(PushMessageEntry pme) {
        mList.clear();
        mList.add(pme);
    }

    public PushMessageEntry getEntry(){
        PushMessageEntry entry;
        if (mList.size() == 0) entry=null;
        else{
            entry = mList.get(0);
            mList.remove(0);
        }
        return entry;
    }

}
