/*
 * Shows one row per file command, filled from the command's TaskProgress. getView inflates a row
 * once and stores a ViewHolder as its tag, so recycled rows reuse the holder and only bind runs
 * again. The holder remembers the command it last showed, which lets bind skip resetting the title
 * and bar maximum on repeated refreshes of the same command, and lets the cancel button act on
 * whatever command the row shows now.
 */
package com.sollavex.filemanager.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.listener.ClickListener;
import com.sollavex.filemanager.operation.Command;
import com.sollavex.filemanager.operation.TaskProgress;

import java.util.List;

public class FileProgressAdapter extends ArrayAdapter<Command> {

    private Context context;

    public FileProgressAdapter(Context context, List<Command> objects) {
        super(context, 0, objects);
        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Command item = getItem(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.file_progress_item, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.bind(item, position);

        return convertView;
    }

    /**
     * An inner class, so getContext() inside bind is the adapter's context.
     */
    public class ViewHolder {
        private TextView progressTypeView;
        private TextView fileNameView;
        private TextView sizeView;
        private TextView percentView;
        private TextView countView;
        private ImageButton cancelButton;
        private ProgressBar progressBar;

        /**
         * Command last bound to this row and its type at that time; compared by reference to tell
         * a new command from a refresh of the same one.
         */
        private Command item;
        private int itemKey;

        public ViewHolder(View convertView) {
            bindViews(convertView);
        }

        private void bindViews(View view) {
            progressTypeView = (TextView) view.findViewById(R.id.file_progress_item_tv_progress_type);
            fileNameView = (TextView) view.findViewById(R.id.file_progress_item_tv_file_name);
            sizeView = (TextView) view.findViewById(R.id.file_progress_item_tv_progress_size);
            percentView = (TextView) view.findViewById(R.id.file_progress_item_tv_progress_percent);
            countView = (TextView) view.findViewById(R.id.file_progress_item_tv_progress_count);
            cancelButton = (ImageButton) view.findViewById(R.id.file_progress_item_ib_cancel);
            // The field is read at click time, so after recycling this cancels the command the row
            // now shows.
            cancelButton.setOnClickListener(new ClickListener() {
                @Override
                public void onClicked(View v) {
                    item.requestCancel();
                }
            });
            progressBar = (ProgressBar) view.findViewById(R.id.file_progress_item_pb_total_progress);
        }

        public void bind(Command item, int position) {
            // A null item leaves the row showing the previous command's data.
            if (item == null) return;

            TaskProgress progress = item.getProgressTracker();

            // A different command resets the title and bar maximum; the same command refreshes
            // only the title, and only when its type changed. Example: binding A, then A again
            // with type changed from 1 to 2, updates the summary but not setMax.
            if (this.item == null || this.item != item) {
                this.item = item;
                this.itemKey = item.getType();
                progressTypeView.setText(item.getSummary());
                progressBar.setMax(progress.getTotalAmount());
            } else {
                if (itemKey != item.getType()) {
                    itemKey = item.getType();
                    progressTypeView.setText(item.getSummary());
                }
            }

            // These values change as work proceeds, so every bind rewrites them.
            fileNameView.setText(progress.getName());
            sizeView.setText(progress.getSizeText(getContext()));
            percentView.setText(progress.getPercentText());
            countView.setText(context.getString(R.string.simple_progress_size, progress.getCountText()));
            progressBar.setProgress(progress.getDoneAmount());
        }
    }

}
