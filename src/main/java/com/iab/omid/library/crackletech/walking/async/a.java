/*
 * Base for walking tasks that carry target session ids, a JSON payload and a start time for
 * subclasses to read.
 */
package com.iab.omid.library.crackletech.walking.async;

import java.util.HashSet;

import org.json.JSONObject;

public abstract class a extends b {

    protected final HashSet<String> c_3;

    protected final JSONObject d;

    protected final long e;

    public a(b.b_2 jsonDataSource, HashSet<String> sessionIds, JSONObject jsonPayload, long startTime) {
        super(jsonDataSource);
        // A copy, so later changes to the caller's set don't change the targets.
        this.c_3 = new HashSet<>(sessionIds);
        this.d = jsonPayload;
        this.e = startTime;
    }

}
