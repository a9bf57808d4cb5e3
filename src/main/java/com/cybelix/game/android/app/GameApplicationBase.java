/*
 * Application subclass that brings up logging, AppContext and AppConfig at process start, then
 * checks for a native crash, and supplies the crash reporter it extends with a report address and
 * the strings for its dialog and email.
 */
package com.cybelix.game.android.app;

import android.os.Bundle;

import com.cybelix.game.android.crashreporter.CrashReportingApplication;
import com.cybelix.game.android.crashreporter.GameBugReporter;
import com.cybelix.game.android.utils.Log;

public class GameApplicationBase extends CrashReportingApplication {

    @Override 
    public void onCreate() {
        super.onCreate();

        // Runs in Application.onCreate, before any activity; GameActivityBase's field initializers
        // call AppConfig.getInstance(), so AppConfig.init has to happen here first.
        Log.init(this, debuggable());
        AppContext.init(this);
        AppConfig.init(this);
        GameBugReporter.getInstance().checkNativeCrashAndEmail(null);
    }

    @Override
    public void onTerminate()
    {
        super.onTerminate();
    }

    /**
     * Returns a constant false, so Log.init is always told the build is not debuggable.
     */
    private boolean debuggable() {
        return false;
    }

    @Override
    public String getReportEmail() {
        return "support@mail.example";
    }

    @Override
    public Bundle getCrashResources() {
        Bundle result = new Bundle();
        // The crash reporter reads these values by key name; the email subject is formatted with
        // the client GUID.
        result.putInt("RES_DIALOG_ICON", getApplicationInfo().icon);
        result.putString("RES_DIALOG_TITLE", getString(R.string.crash_dialog_title));
        result.putString("RES_DIALOG_TEXT", getString(R.string.crash_dialog_message));
        result.putString("RES_EMAIL_SUBJECT", getString(R.string.report_email_title,
                AppConfig.getInstance().getClientGUID()));
        result.putString("RES_EMAIL_TEXT", getString(R.string.report_email_text));
        result.putString("RES_BUTTON_REPORT", getString(R.string.crash_dialog_report));
        result.putString("RES_BUTTON_CANCEL", getString(R.string.crash_dialog_cancel));
        return result;
    }
}
