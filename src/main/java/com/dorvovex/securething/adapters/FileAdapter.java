/*
 * Lists SecureFile entries by name with a thumbnail, and opens FileViewerActivity with the file's
 * absolute path when a row is tapped. The list is null until setFiles is called, and getItemCount
 * reports zero until then. On bind, images and videos get Glide thumbnails loaded from a decrypted
 * temporary copy, and other files show a generic icon.
 */
package com.dorvovex.securething.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dorvovex.securething.R;
import com.dorvovex.securething.activities.FileViewerActivity;
import com.dorvovex.securething.models.SecureFile;
import com.dorvovex.securething.utils.FileUtils;

import java.io.File;
import java.util.List;

public class FileAdapter extends RecyclerView.Adapter<FileAdapter.FileViewHolder> {

    private List<SecureFile> files;
    private Context context;

    /**
     * Held for the adapter's lifetime and used for inflation, for starting the viewer and for
     * every Glide request.
     */
    public FileAdapter(Context context) {
        this.context = context;
    }

    /**
     * Stores the caller's list by reference and rebinds every row; passing null empties the list
     * because getItemCount treats null as zero.
     */
    public void setFiles(List<SecureFile> files) {
        this.files = files;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public FileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_file, parent, false);
        return new FileViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FileViewHolder holder, int position) {
        SecureFile file = files.get(position);
        holder.tvFileName.setText(file.getName());

        // The listener is replaced on every bind and captures this row's file, so a recycled row
        // opens whichever file it was last bound to.
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(context, FileViewerActivity.class);
            intent.putExtra("file_path", file.getFile().getAbsolutePath());
            context.startActivity(intent);
        });

        // Decrypts to a temp file synchronously on every bind. A null result shows the broken icon
        // and returns early; the row still opens the viewer, which shows its error state.
        File decryptedFile = FileUtils.decryptToTempFile(context, file.getFile());
        if (decryptedFile == null) {
            holder.ivThumbnail.setImageResource(R.drawable.ic_broken_image);
            return;
        }

        Uri decryptedUri = Uri.fromFile(decryptedFile);

        if (file.isImage()) {
            Glide.with(context)
                    .load(decryptedUri)
                    .placeholder(R.drawable.ic_image)
                    .error(R.drawable.ic_broken_image)
                    .centerCrop()
                    .into(holder.ivThumbnail);
        } else if (file.isVideo()) {
            // frame(1_000_000) asks for the frame at 1,000,000 microseconds, one second into the
            // video. The video icon shows while it loads, and the broken-video icon shows if
            // extraction fails.
            Glide.with(context)
                    .asBitmap()
                    .load(decryptedUri)
                    .frame(1_000_000)
                    .placeholder(R.drawable.ic_video)
                    .error(R.drawable.ic_broken_video)
                    .centerCrop()
                    .into(holder.ivThumbnail);
        } else {
            holder.ivThumbnail.setImageResource(R.drawable.ic_file);
        }
    }

    @Override
    public int getItemCount() {
        return files != null ? files.size() : 0;
    }

    static class FileViewHolder extends RecyclerView.ViewHolder {
        ImageView ivThumbnail;
        TextView tvFileName;

        FileViewHolder(View itemView) {
            super(itemView);
            ivThumbnail = itemView.findViewById(R.id.ivThumbnail);
            tvFileName = itemView.findViewById(R.id.tvFileName);
        }
    }
}
