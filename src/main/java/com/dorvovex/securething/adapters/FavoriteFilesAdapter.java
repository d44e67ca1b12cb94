/*
 * Shows favorite SecureFile entries as cards. Each card has a name, a size-and-date line, a filled
 * star, and either an image thumbnail or a colored file-type icon. The Context captured in
 * onCreateViewHolder is reused by bind and both setup helpers, so it is only set once RecyclerView
 * has created a holder, which it always does before binding. Image thumbnails come from decrypting
 * the stored file to a temporary file through FileUtils and passing the result to Glide. Card taps
 * hand the file to the listener, and star taps always report it as being unfavorited.
 */
package com.dorvovex.securething.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.dorvovex.securething.R;
import com.dorvovex.securething.models.SecureFile;
import com.dorvovex.securething.utils.FileUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FavoriteFilesAdapter extends RecyclerView.Adapter<FavoriteFilesAdapter.FavoriteFileViewHolder> {

    private List<SecureFile> favoriteFiles;
    private OnFavoriteFileClickListener listener;
    /**
     * Assigned from the parent in each onCreateViewHolder call, not in the constructor, so it is
     * null until the first holder is created.
     */
    private Context context;

    public interface OnFavoriteFileClickListener {
        void onFavoriteFileClick(SecureFile file);
        void onFavoriteToggle(SecureFile file, boolean isFavorite);
    }

    public FavoriteFilesAdapter(List<SecureFile> favoriteFiles, OnFavoriteFileClickListener listener) {
        this.favoriteFiles = favoriteFiles;
        this.listener = listener;
    }

    @NonNull
    @Override
    public FavoriteFileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_favorite_file, parent, false);
        return new FavoriteFileViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FavoriteFileViewHolder holder, int position) {
        SecureFile file = favoriteFiles.get(position);
        holder.bind(file);
    }

    @Override
    public int getItemCount() {
        return favoriteFiles.size();
    }

    class FavoriteFileViewHolder extends RecyclerView.ViewHolder {
        private CardView cardView;
        private ImageView ivThumbnail;
        private ImageView ivFileType;
        private TextView tvFileName;
        private TextView tvFileInfo;
        private ImageButton btnFavorite;

        public FavoriteFileViewHolder(@NonNull View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cardView);
            ivThumbnail = itemView.findViewById(R.id.ivThumbnail);
            ivFileType = itemView.findViewById(R.id.ivFileType);
            tvFileName = itemView.findViewById(R.id.tvFileName);
            tvFileInfo = itemView.findViewById(R.id.tvFileInfo);
            btnFavorite = itemView.findViewById(R.id.btnFavorite);

            // Click listeners
            cardView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    listener.onFavoriteFileClick(favoriteFiles.get(position));
                }
            });

            // Every star tap reports isFavorite as false, matching the filled star that bind
            // always shows; the adapter does not remove the row itself.
            btnFavorite.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    SecureFile file = favoriteFiles.get(position);
                    listener.onFavoriteToggle(file, false);
                }
            });
        }

        public void bind(SecureFile file) {
            // Set file name
            tvFileName.setText(file.getName());

            // Set file info (size and date)
            String fileSize = FileUtils.formatFileSize(file.getFile().length());
            // The info line joins the formatted length of the stored file and its last-modified
            // time, written in the device locale with the "MMM dd" pattern, separated by a bullet.
            String date = new SimpleDateFormat("MMM dd", Locale.getDefault())
                    .format(new Date(file.getFile().lastModified()));
            tvFileInfo.setText(fileSize + " \u2022 " + date);

            // Set favorite state
            btnFavorite.setImageResource(R.drawable.ic_star_filled);
            // The filled star and its tint are set unconditionally, since every row in this list
            // is shown as a favorite.
            btnFavorite.setColorFilter(ContextCompat.getColor(context, R.color.favorite_color));

            // Setup thumbnail or icon
            if (file.isImage()) {
                // Each branch hides the other image view, which a recycled holder may have left
                // visible.
                setupImageThumbnail(file);
                ivFileType.setVisibility(View.GONE);
            } else {
                setupFileTypeIcon(file);
                ivThumbnail.setVisibility(View.GONE);
            }

            // Animate on bind
            cardView.setOnTouchListener((v, event) -> {
                // Scales the card to 95% over 100 ms on press and back on release or cancel.
                // Returning false leaves the event to the click listener, so taps still reach
                // onFavoriteFileClick. A new touch listener replaces the old one on every bind.
                switch (event.getAction()) {
                    case android.view.MotionEvent.ACTION_DOWN:
                        v.animate().scaleX(0.95f).scaleY(0.95f).setDuration(100).start();
                        break;
                    case android.view.MotionEvent.ACTION_UP:
                    case android.view.MotionEvent.ACTION_CANCEL:
                        v.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
                        break;
                }
                return false;
            });
        }

        /**
         * RoundedCorners(16) clips the loaded bitmap to a 16-pixel corner radius; the image icon
         * is shown while loading and also when loading fails.
         */
        private void setupImageThumbnail(SecureFile file) {
            ivThumbnail.setVisibility(View.VISIBLE);

            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.ic_image)
                    .error(R.drawable.ic_image)
                    .transform(new RoundedCorners(16));

            // Decryption runs synchronously inside bind, before Glide starts, and its resulting
            // temporary file is passed straight to load.
            Glide.with(context)
                    .load(FileUtils.decryptToTempFile(context, file.getFile()))
                    .apply(options)
                    .into(ivThumbnail);
        }

        /**
         * Checks run in order and the first match wins: video, audio, .pdf, office documents,
         * archives, text, then a generic file icon. PDFs, documents and text files share the
         * description icon but get different tints. For example "notes.PDF" is lowercased and
         * takes the pdf branch.
         */
        private void setupFileTypeIcon(SecureFile file) {
            ivFileType.setVisibility(View.VISIBLE);

            int iconRes;
            int colorRes;

            if (file.isVideo()) {
                iconRes = R.drawable.ic_video;
                colorRes = R.color.video_color;
            } else if (file.isAudio()) {
                iconRes = R.drawable.ic_music_note;
                colorRes = R.color.audio_color;
            } else if (file.getName().toLowerCase().endsWith(".pdf")) {
                iconRes = R.drawable.ic_description;
                colorRes = R.color.pdf_color;
            } else if (isDocumentFile(file)) {
                iconRes = R.drawable.ic_description;
                colorRes = R.color.document_color;
            } else if (isArchiveFile(file)) {
                iconRes = R.drawable.ic_archive;
                colorRes = R.color.archive_color;
            } else if (isTextFile(file)) {
                iconRes = R.drawable.ic_description;
                colorRes = R.color.text_color;
            } else {
                iconRes = R.drawable.ic_file;
                colorRes = R.color.default_file_color;
            }

            ivFileType.setImageResource(iconRes);
            ivFileType.setColorFilter(ContextCompat.getColor(context, colorRes));
        }

        /**
         * Extension checks are case-insensitive because the name is lowercased first, and only the
         * final suffix counts, so "report.docx.bak" is not a document.
         */
        private boolean isDocumentFile(SecureFile file) {
            String name = file.getName().toLowerCase();
            return name.endsWith(".doc") || name.endsWith(".docx") ||
                    name.endsWith(".xls") || name.endsWith(".xlsx") ||
                    name.endsWith(".ppt") || name.endsWith(".pptx");
        }

        private boolean isArchiveFile(SecureFile file) {
            String name = file.getName().toLowerCase();
            // "backup.tar.gz" counts as an archive through its ".gz" suffix.
            return name.endsWith(".zip") || name.endsWith(".rar") ||
                    name.endsWith(".7z") || name.endsWith(".tar") ||
                    name.endsWith(".gz");
        }

        private boolean isTextFile(SecureFile file) {
            String name = file.getName().toLowerCase();
            return name.endsWith(".txt") || name.endsWith(".md") ||
                    name.endsWith(".rtf") || name.endsWith(".log");
        }
    }
}
