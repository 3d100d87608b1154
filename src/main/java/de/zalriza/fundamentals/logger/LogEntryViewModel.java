package de.zalriza.fundamentals.logger;

import android.databinding.a_2;

import de.zalriza.fundamentals.BindingIds;

/**
 * Bound model for one log row; setText notifies the row binding.
 */
public class LogEntryViewModel extends a_2 {

    private String text;

    public String getText(){
        return text;
    }

    public void setText(String text){
        this.text = text;
        a(BindingIds.logListEntry);
    }

}
