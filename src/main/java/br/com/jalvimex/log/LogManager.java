/*
 * Keeps a process-wide, in-memory list of log lines. getInstance creates the single instance on
 * first use, addLog prefixes each message with the current locale date-time and " # ", and getLogs
 * joins the entries in insertion order.
 */
package br.com.jalvimex.log;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class LogManager {
    private static LogManager mInstance;

    private ArrayList<String> mLogs;

    private LogManager() {
        mLogs = new ArrayList<>();
    }

    public static LogManager getInstance() {
        if (mInstance == null) {
            mInstance = new LogManager();
        }
        return mInstance;
    }

    public void addLog(String message) {
        String date = DateFormat.getDateTimeInstance().format(new Date());
        String logMessage = date + " # " + message;
        mLogs.add(logMessage);
    }

    public String getLogs() {
        Iterator<String> iterator = mLogs.iterator();
        // Each entry ends with CRLF. An empty list gives an empty string.
        String returnString = "";
        while (iterator.hasNext()) {
            returnString += iterator.next() + "\r\n";
        }
        return returnString;
    }
}
