package de.zalriza.fundamentals.logger;

import android.support.annotation.NonNull;

/**
 * Prefixes mirror logcat level letters and are written in front of the tag.
 */
public enum LogLevel {

    DEBUG("D/"), ERROR("E/"), INFO("I/"), VERBOSE("V/"), WARN("W/"), WTF("WTF/");

    private final String mType;

    private LogLevel(@NonNull String type){
        mType = type;
    }

    public String getPrefix(){
        return mType;
    }

}
