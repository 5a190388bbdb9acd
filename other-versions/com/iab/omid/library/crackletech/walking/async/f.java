/*
 * Background task that can end without publishing. Its worker step checks payload d against the
 * data source's stored JSON with utils.c.h, and unless that returns true it stores d and returns
 * d's text, which the main thread passes to the b(String, long) publisher call of each session
 * whose id is in c_3.
 */
package com.iab.omid.library.crackletech.walking.async;

import android.text.TextUtils;

import java.util.HashSet;

import org.json.JSONObject;

public class f extends com.iab.omid.library.crackletech.walking.async.a {

    public f(b.b_2 jsonDataSource, HashSet<String> sessionIds, JSONObject jsonPayload, long startTime) {
        super(jsonDataSource, sessionIds, jsonPayload, startTime);
    }

    /**
     * Propagates the given {@code adSessionPayload} to each of the target sessions.
     *
     * @param adSessionPayload JSON to be propagated to the targeted sessions.
     */
    private void b(String adSessionPayload) {
        com.iab.omid.library.crackletech.internal.c stateManager = com.iab.omid.library.crackletech.internal.c.c();
        if (stateManager != null) {
            for (com.iab.omid.library.crackletech.adsession.a session : stateManager.b()) {
                if (c_3.contains(session.getAdSessionId())) {
                    session.getAdSessionStatePublisher().b(adSessionPayload, e);
                }
            }
        }
    }

    @Override
    protected String doInBackground(Object... params) {
        boolean isFinal = com.iab.omid.library.crackletech.utils.c.h(d, b.a());
        // A true result ends the task with null, which the isEmpty check in onPostExecute turns
        // into no publishing, but the finish listener is still notified.
        if (isFinal) {
            return null;
        }

        // d is stored before its text is returned, so the next task's check runs against this
        // payload.
        b.a(d);
        return d.toString();
    }

    @Override
    protected void onPostExecute(String args) {
        if (!TextUtils.isEmpty(args)) {
            b(args);
        }
        super.onPostExecute(args);
    }
}
