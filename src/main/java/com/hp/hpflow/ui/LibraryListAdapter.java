/*
 * Renders each RTFile in a shared vector as one library list row, recycling row views the list
 * hands back. getView picks the icon from the file's kind: a folder icon that depends on shared
 * state and on whether the signed-in user is the author, or a file icon that depends on download
 * and publish state. File rows also show size, relative modified time and an in-use flag, all of
 * which folder rows hide. The constructor's context must be an Activity whose application is a
 * FlowApplication, because file rows fetch their icons from it.
 */
package com.hp.hpflow.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.hp.hpflow.AppContext;
import com.hp.hpflow.FlowApplication;
import com.hp.hpflow.R;
import com.hp.hpflow.RTFile;
import com.hp.hpflow.authenticator.AuthenticationManager;
import com.hp.hpflow.authenticator.Me;
import com.hp.hpflow.util.DisplayUtils;
import com.hp.hpflow.util.UIUtils;

import java.util.Vector;

public class LibraryListAdapter extends ArrayAdapter<RTFile> {
    private final Context context;
    /**
     * The same vector is handed to the ArrayAdapter superclass, so getView and getItem read one
     * shared list of rows.
     */
    private final Vector<RTFile> items;

    public LibraryListAdapter(Context context, Vector<RTFile> values) {
        super(context, R.layout.list_item_library, values);
        this.context = context;
        this.items = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A non-null convertView is a row scrolled off screen; reusing it skips inflation, but
        // every view it holds keeps the old row's state until reset below.
        View rowView = convertView;
        if (rowView == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the layout's root layout parameters are not applied
            // from the list.
            rowView = vi.inflate(R.layout.list_item_library, null);
        }

        RTFile rtFile = items.get(position);
        // A null entry leaves a recycled row showing whatever file it displayed before; only the
        // arrow below is reset.
        if (rtFile != null) {
            String ext = rtFile.getExtension();
            // Folders are recognised by comparing the type string with AppContext.FOLDER, not by
            // isDirectory, which is what the fragments use for click routing.
            boolean isFolder = (rtFile.getType().equals(AppContext.FOLDER));

            TextView fileName = (TextView) rowView.findViewById(R.id.Filename);
            ImageView fileIcon = (ImageView) rowView.findViewById(R.id.imageView1);
            ImageView fileInUseIcon = (ImageView) rowView.findViewById(R.id.inuseFlag);
            TextView fileSizeV = (TextView) rowView.findViewById(R.id.file_size);
            TextView lastModV = (TextView) rowView.findViewById(R.id.last_mod);
            TextView sepV = (TextView) rowView.findViewById(R.id.sep);

            if (fileName != null)
                fileName.setText(rtFile.getName());

            if (isFolder) {

                // get the author of the shared folder ...
                if (rtFile.getShared()) {
                    String author = rtFile.getAuthor();
                    // A shared folder whose author or signed-in user is unknown shows as shared by
                    // another.
                    fileIcon.setImageResource(R.drawable.ic_folder_shared);
                    if (rtFile.getAuthor() != null){
                        Me me = AuthenticationManager.getAuthenticationManager().getMe();
                        if (me != null) {
                            // The author name is compared by exact string equality with the
                            // signed-in user's name; a case difference counts as shared by
                            // another.
                            if(author.equals(me.getName())){
                                //shared by me
                                fileIcon.setImageResource(R.drawable.ic_folder_sharing);
                            }else{
                                //shared by other
                                fileIcon.setImageResource(R.drawable.ic_folder_shared);
                            }
                        }
                    }

                }else {
                    fileIcon.setImageResource(R.drawable.ic_folder);
                }

                // Folder rows hide size, date and separator, and the file branch makes them
                // visible again, because a recycled row may have come from the other kind.
                fileSizeV.setVisibility(View.GONE);
                lastModV.setVisibility(View.GONE);
                sepV.setVisibility(View.GONE);
                fileInUseIcon.setVisibility(View.INVISIBLE);
            }
            else {
                // Requires the adapter's context to be an Activity whose application is a
                // FlowApplication, or this cast throws ClassCastException on the first file row.
                FlowApplication app = (FlowApplication) ((Activity) context).getApplication();

                // Two flags pick one of four icon lookups for the extension: downloaded and
                // published, downloaded only, published only, or neither. A non-null published
                // moniker counts as published.
                if (rtFile.isDown()) {
                    if (rtFile.getPublishedMoniker() != null)
                        fileIcon.setImageResource(app.getResForExtensionDownloadedAndPublished(ext));
                    else
                        fileIcon.setImageResource(app.getResForExtensionDownloaded(ext));
                }
                else {
                    if (rtFile.getPublishedMoniker() != null)
                        fileIcon.setImageResource(app.getResForExtensionPublished(ext));
                    else
                        fileIcon.setImageResource(app.getResForExtension(ext));
                }

                // INVISIBLE rather than GONE keeps the flag's space, so names stay aligned whether
                // or not a file is in use.
                if (rtFile.inUse())
                    fileInUseIcon.setVisibility(View.VISIBLE);
                else
                    fileInUseIcon.setVisibility(View.INVISIBLE);

                fileSizeV.setVisibility(View.VISIBLE);
                // The raw byte count from getSize is formatted by DisplayUtils for display.
                fileSizeV.setText(DisplayUtils.bytesToHumanReadable(rtFile.getSize()));

                lastModV.setVisibility(View.VISIBLE);
                sepV.setVisibility(View.VISIBLE);
                lastModV.setText(UIUtils.getTimeAgo(rtFile.getFileModifiedWhen()));
            }
        }

        View arrow = rowView.findViewById(R.id.imageView2);
        // The arrow is hidden on every row, folder or file.
        arrow.setVisibility(View.INVISIBLE);

        return rowView;
    }
}
