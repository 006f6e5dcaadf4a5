package com.hp.hpflow.util;

import android.content.Context;
import android.content.Intent;

import com.hp.hpflow.R;

/**
 * Builds the intent that sends a document's share link.
 */
public class ShareFileIntentFactory {

    /**
     * An ACTION_SEND of plain text, subject naming the file and body holding the link, wrapped in a
     * chooser. It is started from an activity, so no new-task flag is set.
     */
    public static Intent shareFileMailActivity(String fileName, String shareLink, Context context) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.flow_share_mail_subject, fileName));
        send.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.flow_share_mail_body, fileName, shareLink));
        return Intent.createChooser(send, context.getString(R.string.flow_share_chooser_title));
    }
}
