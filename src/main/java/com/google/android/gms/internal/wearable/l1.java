/*
 * Keeps and merges lists looked up by an object and an offset through k3.s, storing results back
 * with k3.t. a replaces the found list with j1's j() result or an unmodifiable view, unless it is
 * already of class c or is both h2 and b1_2. b appends a source object's list onto a target's,
 * first swapping the target's list for a growable one when it is empty, of class c, an f3, or a
 * b1_2 for which a() is false.
 */
package com.google.android.gms.internal.wearable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class l1 extends n1 {
    /**
     * The runtime class of an unmodifiable list. A list of this class or a subclass is left alone
     * by a and copied into a new ArrayList by b before anything is appended.
     */
    private static final Class<?> c = Collections.unmodifiableList(Collections.emptyList()).getClass();

    l1(k1 varientHelp) {
        super(null);
    }

    @Override
    final void a(Object message, long offset) {
        List<?> myList;
        List<?> list = (List) k3.s(message, offset);
        if (list instanceof j1) {
            myList = ((j1) list).j();
        } else if (!c.isAssignableFrom(list.getClass())) {
            // A list that is both h2 and b1_2 is never wrapped: b() is called only when a() is
            // true, and k3.t is not called either way.
            if ((list instanceof h2) && (list instanceof b1_2)) {
                b1_2 builder = (b1_2) list;
                if (builder.a()) {
                    builder.b();
                    return;
                }
                return;
            }
            myList = Collections.unmodifiableList(list);
        } else {
            return;
        }
        k3.t(message, offset, myList);
    }

    @Override
    final <E> void b(Object target, Object source, long offset) {
        List targetList;
        List<E> sourceList = (List) k3.s(source, offset);
        int targetSize = sourceList.size();
        List currentDest = (List) k3.s(target, offset);
        // An empty target is replaced by a new list sized to the source, of a kind matching the
        // old one.
        if (currentDest.isEmpty()) {
            if (currentDest instanceof j1) {
                currentDest = new i1(targetSize);
            } else if ((currentDest instanceof h2) && (currentDest instanceof b1_2)) {
                currentDest = ((b1_2) currentDest).g(targetSize);
            } else {
                currentDest = new ArrayList(targetSize);
            }
            k3.t(target, offset, currentDest);
            targetList = currentDest;
        } else if (c.isAssignableFrom(currentDest.getClass())) {
            ArrayList<E> newDest = new ArrayList(currentDest.size() + targetSize);
            newDest.addAll(currentDest);
            k3.t(target, offset, newDest);
            targetList = newDest;
        } else if (currentDest instanceof f3) {
            i1 newDest2 = new i1(currentDest.size() + targetSize);
            newDest2.addAll(newDest2.size(), (f3) currentDest);
            k3.t(target, offset, newDest2);
            targetList = newDest2;
        } else {
            targetList = currentDest;
            if (!(!(currentDest instanceof h2) || !(currentDest instanceof b1_2))) {
                b1_2 immutableList = (b1_2) currentDest;
                if (!immutableList.a()) {
                    targetList = immutableList.g(currentDest.size() + targetSize);
                    k3.t(target, offset, targetList);
                }
            }
        }
        // Appends only when both lists have elements; if the target is empty, k3.t gets the source
        // list itself, not a copy. For example, target 0 and source 3 stores the source; target 2
        // and source 3 gives a target list of 5.
        int currentDestSize = targetList.size();
        int sourceSize = sourceList.size();
        if (currentDestSize > 0 && sourceSize > 0) {
            targetList.addAll(sourceList);
        }
        k3.t(target, offset, currentDestSize > 0 ? targetList : sourceList);
    }
}
