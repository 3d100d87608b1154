/*
 * Log severities, each with the short prefix that LogEntry writes before the tag, such as E/ for
 * ERROR.
 */
package de.zalriza.fundamentals.logger;

import android.support.annotation.NonNull;

public enum LogLevel {

    DEBUG("D/"), ERROR("E/"), INFO("I/"), VERBOSE("V/"), WARN("W/"), WTF("WTF/");

    private final String prefix;

    private LogLevel(@NonNull String prefix){
        this.prefix = prefix;
    }

    public String getPrefix(){
        return prefix;
    }

}
