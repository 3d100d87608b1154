/*
 * Supplies the log screen's content: a LogListAdapter over the lines of the file named in the
 * intent extras, or over every log file when no file is given, plus the title resource and the
 * up-button choice.
 */
package de.zalriza.fundamentals.logger;

import android.os.Bundle;

import de.zalriza.fundamentals.R;
import de.zalriza.fundamentals.adapter.LogListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LogLoader {

    public LogListAdapter loadEntries(Bundle extras){
        File targetFile = null;
        if(extras != null)
            targetFile = (File) extras.get("de.zalriza.fundamentals.EXTRA_FILE");
        List<String> lines = new ArrayList<>();
        if(targetFile != null)
            lines.addAll(Logger.readLines(targetFile));
        else
            lines.addAll(Logger.readAllLines());
        return new LogListAdapter(lines);
    }

    public int getTitleResId(){
        return R.string.actionbar_title_feedback;
    }

    public boolean isHomeUpEnabled(){
        return true;
    }

}
