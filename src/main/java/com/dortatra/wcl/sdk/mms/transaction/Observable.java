package com.dortatra.wcl.sdk.mms.transaction;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Something observers can attach to and be told of its changes.
 */
public abstract class Observable {
    private final CopyOnWriteArrayList<Observer> mObservers = new CopyOnWriteArrayList<Observer>();

    public void attach(Observer observer) {
        mObservers.addIfAbsent(observer);
    }

    public void detach(Observer observer) {
        mObservers.remove(observer);
    }

    public void notifyObservers() {
        for (Observer observer : mObservers) {
            observer.update(this);
        }
    }
}
