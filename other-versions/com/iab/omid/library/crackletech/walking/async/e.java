/*
 * Background task whose worker step only turns payload d into text. On the main thread that text
 * and time e go to the a(String, long) publisher call of each session from c.c().b() whose id is
 * in c_3, and then the base class notifies the finish listener.
 */
package com.iab.omid.library.crackletech.walking.async;

import java.util.HashSet;

import org.json.JSONObject;

public class e extends com.iab.omid.library.crackletech.walking.async.a {

    public e(b.b_2 jsonDataSource, HashSet<String> sessionIds, JSONObject jsonPayload, long startTime) {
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
                    session.getAdSessionStatePublisher().a(adSessionPayload, e);
                }
            }
        }
    }

    @Override
    protected String doInBackground(Object... params) {
        return d.toString();
    }

    @Override
    protected void onPostExecute(String args) {
        // Publishing runs before super, so the finish listener hears of the task only after every
        // matching session has received the payload.
        b(args);
        super.onPostExecute(args);
    }
}
