/*
 * Single shared Observable: syncData marks it changed and notifies every registered Observer at
 * once, on the calling thread.
 */
package net.norvito.waple;

import java.util.Observable;

/**
 * Tells the account screen and its history tabs that account data changed, so they reload.
 */
public class DataSyncObservable extends Observable {
    private static final DataSyncObservable instance = new DataSyncObservable();

    public static DataSyncObservable getInstance() {
        return instance;
    }

    public void syncData() {
        // notifyObservers does nothing unless setChanged was called first.
        setChanged();
        notifyObservers();
    }
}
