/*
 * Keeps four status flags and, once started, broadcasts every second the one status message that
 * currently applies. Callers set the flags at any time, and the timer task reads them on the
 * timer's daemon thread. It sends the chosen text under the action and extra key from PontoConst.
 * stopTimer cancels the schedule and leaves a new timer ready for the next startTimer.
 */
package br.com.jalvimex.tools;

import android.content.Context;
import android.content.Intent;

import br.com.jalvimex.R;
import br.com.jalvimex.core.objects.PontoConst;

import java.util.Timer;
import java.util.TimerTask;

public class MessageCtrl {

    private Context mCtx;
    private Timer mTimer;
    private boolean mIsUpdating = false;
    private boolean mIsExpired = false;
    private boolean mIsSearchingForGPS = false;
    private boolean mIsWithUpdateError = false;

    public MessageCtrl(Context ctx) {
        mTimer = new Timer(true);
        mCtx = ctx;
    }

    public void setUpdating(boolean isUpdating) {
        mIsUpdating = isUpdating;

    }

    public void setExpired(boolean expired) {
        this.mIsExpired = expired;
    }

    public void setGpsSearch(boolean gpsSearch) {
        this.mIsSearchingForGPS = gpsSearch;
    }

    public void startTimer() {


        // The first run comes after one second, then one every second. Downloading beats update
        // error, which beats expiry, which beats GPS search. With no flag set, an empty message is
        // still broadcast.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                String msg = "";

                if (mIsUpdating) {
                    msg = mCtx.getString(R.string.downloading_file);
                } else if (mIsWithUpdateError) {
                    msg = mCtx.getString(R.string.update_error);
                } else if (mIsExpired) {
                    msg = mCtx.getString(R.string.license_expired);
                } else if (mIsSearchingForGPS) {
                    msg = mCtx.getString(R.string.gps);
                }

                Intent intent = new Intent();
                intent.setAction(PontoConst.INTENT_MESSAGE_CTR);
                intent.putExtra(PontoConst.INTENT_MESSAGE_CTR_DATA, msg);
                mCtx.sendBroadcast(intent);
            }
        }, 1000, 1000);

    }

    public void stopTimer() {
        mTimer.purge();
        mTimer.cancel();
        // A cancelled Timer cannot schedule again, so a new daemon timer replaces it.
        mTimer = new Timer(true);
    }

    public void setUpdateError(boolean updateError) {
        this.mIsWithUpdateError = updateError;
    }
}
