/*
 * Shows recently used vault files as thumbnails with names and reports taps to a listener. The
 * adapter keeps the list object it was given rather than copying it, so the owner must notify the
 * adapter after changing that list. On each bind, the file is decrypted to a temporary copy
 * through FileUtils. For images and videos, that copy is handed to Glide. The listener is passed
 * to each holder when the holder is created.
 */
package com.dorvovex.securething.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dorvovex.securething.R;
import com.dorvovex.securething.models.SecureFile;
import com.dorvovex.securething.utils.FileUtils;

import java.io.File;
import java.util.List;

public class RecentFilesAdapter extends RecyclerView.Adapter<RecentFilesAdapter.RecentFileViewHolder> {

    public interface OnRecentFileClickListener {
        void onRecentFileClick(SecureFile file);
    }

    private final List<SecureFile> recentFiles;
    private final OnRecentFileClickListener listener;

    public RecentFilesAdapter(List<SecureFile> recentFiles, OnRecentFileClickListener listener) {
        this.recentFiles = recentFiles;
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecentFileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_recent_file, parent, false);
        return new RecentFileViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull RecentFileViewHolder holder, int position) {
        SecureFile file = recentFiles.get(position);
        holder.bind(file);
    }

    @Override
    public int getItemCount() {
        return recentFiles.size();
    }

    static class RecentFileViewHolder extends RecyclerView.ViewHolder {
        private final ImageView ivThumbnail;
        private final TextView tvFileName;
        private final OnRecentFileClickListener listener;

        RecentFileViewHolder(@NonNull View itemView, OnRecentFileClickListener listener) {
            super(itemView);
            this.listener = listener;
            ivThumbnail = itemView.findViewById(R.id.ivThumbnail);
            tvFileName = itemView.findViewById(R.id.tvFileName);
        }

        void bind(SecureFile file) {
            tvFileName.setText(file.getName());

            // Load thumbnail - try decrypt first, show broken if fails
            loadThumbnail(file);

            // Click to open file
            itemView.setOnClickListener(v -> {
                // With a null listener, taps do nothing. The file reported is the one captured at
                // the last bind.
                if (listener != null) {
                    listener.onRecentFileClick(file);
                }
            });
        }

        private void loadThumbnail(SecureFile file) {
            Context context = itemView.getContext();
            // Decryption runs inside onBindViewHolder, so every bind, including rebinding a row
            // that is scrolled back into view, calls decryptToTempFile again before any thumbnail
            // appears.
            File decrypted = FileUtils.decryptToTempFile(context, file.getFile());
            if (decrypted != null) {
                // Images and videos load from the decrypted copy, each with a type-specific
                // placeholder while loading and a broken icon if Glide fails.
                if (file.isImage()) {
                    Glide.with(context)
                            .load(decrypted)
                            .placeholder(R.drawable.ic_image)
                            .error(R.drawable.ic_broken_image)
                            .into(ivThumbnail);
                } else if (file.isVideo()) {
                    Glide.with(context)
                            .load(decrypted)
                            .placeholder(R.drawable.ic_video)
                            .error(R.drawable.ic_broken_video)
                            .into(ivThumbnail);
                } else {
                    // Other file types still go through decryption, and a successful result only
                    // selects the generic file icon.
                    ivThumbnail.setImageResource(R.drawable.ic_file);
                }
            } else {
                // A null decryption result shows the broken image icon for every file type,
                // including videos and documents.
                ivThumbnail.setImageResource(R.drawable.ic_broken_image);
            }
        }
    }
}
