/*
 * Binds each entry of the shared file list to a row that shows its filename and an icon. Rows are
 * recycled through a holder kept in the view's tag. Entries flagged as folders get a folder icon
 * and entries with a decoded bitmap show it. Any other entry shows a progress image while an
 * ImageDownloaderTask fetches its thumbnail through the gallery activity's print controller.
 */
package com.calravio.pickit.FileSystem;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calravio.pickit.R;
import com.calravio.pickit.print.ppvp.PrintController.CalravioFile;

import java.util.List;

class CustomListAdapter extends ArrayAdapter<CalravioFile> {
    private final FileSystemGallery context;
    private final List<CalravioFile> items;
    private LayoutInflater layoutInflater;

    public CustomListAdapter(FileSystemGallery context, List<CalravioFile> items) {
        super(context, R.layout.list_item_filesystem, items);
        this.context = context;
        this.items = items;
        layoutInflater = LayoutInflater.from(context);
    }

    static class ViewHolder {
        TextView textView;
        ImageView imageView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when no recycled view is offered, and the holder caches both
        // child lookups so recycled rows skip findViewById.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.list_item_filesystem, null);
            holder = new ViewHolder();
            holder.textView = (TextView) convertView.findViewById(android.R.id.text1);
            holder.imageView = (ImageView) convertView.findViewById(R.id.list_item_file_system_icon);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        CalravioFile item = items.get(position);
        holder.textView.setText(item.filename);

        // The icon view is looked up by id and may be absent from the inflated layout, so all icon
        // work is skipped when it is null.
        if (holder.imageView != null) {
            //Folder check
            if ((item.attributes & 0x10) == 0x10) {
                holder.imageView.setImageResource(R.drawable.folder);
            } else {
                // A null bitmap means no thumbnail has been decoded for this entry yet; the task
                // stores the decoded bitmap on the entry, so a later bind of the same entry takes
                // the else branch.
                if (item.bitmap == null) {
                    holder.imageView.setImageResource(R.drawable.progress_circle);

                    //Fetch the thumbnail in the background
                    new ImageDownloaderTask(context, holder.imageView).execute(item);
                } else
                    holder.imageView.setImageBitmap(item.bitmap);
            }
        }
        return convertView;
    }
}
