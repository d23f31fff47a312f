/*
 * Queues script events as int triples and dispatches them to GTL listeners registered by event
 * type. addEvent appends to one shared queue, and cycle publishes, in order, the events queued
 * before it started. Each listener's gtvm runs while its event sits at the queue head, so
 * getEventType, getEventParam and setEventParam called from a listener see that event. removeEvent
 * can cancel a queued event or cut the current dispatch short. All state is static, so the whole
 * process shares one queue and one registry.
 */
package com.tordetix.core.world;

import com.tordetix.core.script.GTL;
import com.tordetix.core.script.VM;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class EventManager {

    /**
     * Queue of int[]{type, param, autoFree ? 1 : 0}, plus the stick marker while cycle runs; index
     * 0 is the event being dispatched.
     */
    private static Vector events = new Vector();
    /**
     * Marker compared by identity and never cast to int[]; hasEvent and removeEvent skip it.
     */
    private static final Byte stick = new Byte((byte) 0);
    private static Hashtable register = new Hashtable();
    /**
     * Type whose dispatch should stop; -1 means none. publishEvent resets it before its listener
     * loop.
     */
    private static int removeType = -1;
    /** Set while cycle dispatches the event at index 0, so removeEvent leaves that one alone. */
    private static boolean dispatching = false;

    public static void cycle() {
        // Events added during this cycle land after the marker, so they wait for the next call;
        // e.g. with A and B queued and a listener adding C, A and B run and C stays queued.
        events.addElement(stick);
        while (events.size() > 0) {
            Object obj = events.elementAt(0);
            if (obj == stick) {
                events.removeElementAt(0);
                break;
            } else {
                int[] evt = (int[]) obj;
                dispatching = true;
                publishEvent(evt);
                dispatching = false;
                // A listener may have emptied the queue with clear, which also removes the marker
                // and ends the loop.
                if (events.size() > 0) {
                    events.removeElementAt(0);
                }
            }
        }
    }

    /**
     * No duplicate check, so a GTL registered twice for a type is called twice per event.
     */
    public static void regEvent(int type, GTL gtl) {
        Integer ty = new Integer(type);
        Vector listeners = (Vector) register.get(ty);
        if (listeners == null) {
            listeners = new Vector();
            register.put(ty, listeners);
        }
        listeners.addElement(gtl);
    }

    /**
     * The listeners are copied first, so listeners registered during dispatch are first called on
     * a later event, and one unregistered during dispatch is not called. When autoFree is set, the
     * param is freed after dispatch even if nobody listens.
     */
    private static void publishEvent(int[] evt) {

        int type = evt[0];

        Vector listeners = (Vector) register.get(new Integer(type));
        if (listeners != null) {
            removeType = -1;
            Object[] gtls = new Object[listeners.size()];
            listeners.copyInto(gtls);
            for (int i = 0; i < gtls.length; i++) {
                GTL gtl = (GTL) gtls[i];
                if (type == removeType) {
                    removeType = -1;
                    break;
                } else {
                    if (gtl.gtvm != null && listeners.contains(gtl)) {
                        gtl.gtvm.execute(6);
                    }
                }
            }
            // The param is freed only after all listeners ran, so they can still read it through
            // getEventParam.
            if (evt[2] == 1) {
                freeObjParam(evt[1]);
            }
        } else {
            if (evt[2] == 1) {
                freeObjParam(evt[1]);
            }
        }
    }

    /**
     * Treats the object at addr as an array of further addresses, frees each one, then frees the
     * array itself.
     */
    private static void freeMultiObjParam(int addr) {
        int[] addrs = (int[]) VM.getHeapObj(addr);
        for (int i = 0; i < addrs.length; i++) {
            freeObjParam(addrs[i]);
        }
        freeObjParam(addr);
    }

    private static void freeObjParam(int addr) {
        // Only the low 16 bits of the value are passed as the heap address.
        VM.heapFreeStatic(addr & 0xFFFF);
    }

    public static void addEvent(int type, int param, boolean autoFree) {
        int[] evt = new int[]{
            type, param, autoFree ? 1 : 0
        };
        events.addElement(evt);
    }

    /**
     * Removes only the first queued event of this type. It also flags the type so any dispatch of
     * it in progress stops after the current listener. While that type is dispatched, the first is
     * the current event, which cycle drops (and frees) after its listeners.
     */
    public static void removeEvent(int type) {
        removeType = type;
        if (dispatching && getEventType() == type) {
            return;
        }
        int[] event;
        for (int i = dispatching ? 1 : 0; i < events.size(); i++) {
            Object obj = events.elementAt(i);
            if (obj != stick) {
                event = (int[]) obj;
                if (event[0] == type) {
                    events.removeElementAt(i);
                    if (event[2] == 1) {
                        freeObjParam(event[1]);
                    }
                    return;
                }
            }
        }
    }

    public static int getEventParam() {
        return hasEvent() ? ((int[]) events.elementAt(0))[1] : 0;
    }

    public static void setEventParam(int param) {
        if (hasEvent()) {
            int[] evt = (int[]) events.elementAt(0);
            // The old param is freed before being replaced; the autoFree flag stays, so the new
            // param is freed after dispatch instead.
            if (evt[2] == 1) {
                freeObjParam(evt[1]);
            }
            evt[1] = param;
        }
    }

    private static boolean hasEvent() {
        return events.size() > 0 && events.elementAt(0) != stick;
    }

    public static int getEventType() {
        int i;
        if (hasEvent()) {
            int[] evt = (int[]) events.elementAt(0);
            i = evt[0];
        } else {
            // Returned whenever no event is at the head.
            i = 123456789;
        }
        return i;
    }

    public static void unreg(int type, GTL gtl) {
        Vector listeners = (Vector) register.get(new Integer(type));
        if (listeners != null) {
            int cnt = listeners.size();
            // Scans from the end and removes only the last matching entry, compared by identity.
            for (int i = cnt - 1; i >= 0; i--) {
                if (listeners.elementAt(i) == gtl) {
                    listeners.removeElementAt(i);
                    return;
                }
            }
        }
    }

    public static void unreg(GTL gtl) {
        Enumeration enumer = register.keys();
        while (enumer.hasMoreElements()) {
            int type = ((Integer) enumer.nextElement()).intValue();
            unreg(type, gtl);
        }
    }

    /**
     * Drops all registrations and queued events without freeing their params.
     */
    public static void clear() {
        register.clear();
        events.removeAllElements();
    }

}
