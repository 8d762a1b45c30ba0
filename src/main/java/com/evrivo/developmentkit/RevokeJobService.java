/*
 * The periodic revoke job: it groups the stored vCard UUIDs by the server that issued them,
 * launches one RevokeCheck per server, counts the checks still pending, and finishes the job when
 * the last one ends. isRevokeHappening is set while checks run and blocks any new start.
 */
package com.evrivo.developmentkit;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The periodic job that ArcBlue schedules: asks each server that issued vCards which of them are
 * revoked, through one RevokeCheck per server, and finishes once every check has ended.
 */
public final class RevokeJobService extends JobService implements OnRevoke {
    private ArcBlue arcBlue;
    private JobParameters params;
    private int pendingChecks;

    @Override
    public boolean onStartJob(JobParameters params) {
        arcBlue = ArcBlue.getInstance(this);
        DB db = arcBlue.getDB();
        // Returning false tells the scheduler there is no work left running.
        if (db == null || OnlineCommunicator.isDoingOnlineComm() || ArcBlue.isRevokeHappening)
            return false;

        // [uuid, server] pairs grouped by server
        Map<String, List<String>> uuidsByServer = new LinkedHashMap<>();
        // Pairs [u1,A], [u2,B], [u3,A] give A→[u1,u3] and B→[u2], in first-seen order.
        for (List<String> pair : db.getUUIDandOriginatingServersList()) {
            List<String> uuids = uuidsByServer.get(pair.get(1));
            if (uuids == null) {
                uuids = new ArrayList<>();
                uuidsByServer.put(pair.get(1), uuids);
            }
            uuids.add(pair.get(0));
        }
        if (uuidsByServer.isEmpty())
            return false;

        this.params = params;
        // One per server, e.g. 2 for A and B; each check's end decrements it once.
        pendingChecks = uuidsByServer.size();
        // Set before any check launches, so a start during the checks returns false.
        ArcBlue.isRevokeHappening = true;
        arcBlue.setOnRevokeListener(this);
        for (Map.Entry<String, List<String>> server : uuidsByServer.entrySet()) {
            new RevokeCheck(arcBlue, this, server.getKey(), server.getValue()).launchRevoke();
        }
        return true;
    }

    @Override
    public void onPartRevokeEnded() {
        if (--pendingChecks == 0)
            OnRevokeSubject.onCompleteRevokeEnd(this);
    }

    @Override
    public void onCompleteRevokeEnded() {
        // removed once the subject has finished calling its listeners
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                arcBlue.removeOnRevokeListener(RevokeJobService.this);
            }
        });
        jobFinished(params, false);
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        arcBlue.removeOnRevokeListener(this);
        ArcBlue.isRevokeHappening = false;
        // true asks the scheduler to run the job again later.
        return true;
    }
}
