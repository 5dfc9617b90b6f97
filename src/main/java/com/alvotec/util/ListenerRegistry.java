/*
 * Process-wide singleton list of ChangeListener2 objects; broadcast() and notifyListeners() pass a
 * string to each registered listener in registration order.
 */
package com.alvotec.util;

import java.util.ArrayList;
import java.util.List;

public class ListenerRegistry {
    private static ListenerRegistry instance = new ListenerRegistry();
    private List listeners = new ArrayList();

    private ListenerRegistry() {
    }

    public static ListenerRegistry getInstance() {
        return instance;
    }

    public void addListener(ChangeListener2 listener) {
        listeners.add(listener);
    }

    public void removeListener(ChangeListener2 listener) {
        listeners.remove(listener);
    }

    public void notifyListeners(String value) {
        // A listener that throws ends the loop, so later listeners miss that value; a listener
        // added twice is called twice.
        for (int i = 0; i < listeners.size(); i++) {
            ChangeListener2 listener = (ChangeListener2) listeners.get(i);
            listener.onChange(value);
        }
    }

    public static void broadcast(String value) {
        getInstance().notifyListeners(value);
    }
}
