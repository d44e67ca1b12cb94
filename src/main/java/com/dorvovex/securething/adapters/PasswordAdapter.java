/*
 * Lists saved passwords in a RecyclerView, hiding each password behind a mask until its text is
 * tapped, and narrows the list with a case-insensitive search. passwordItems is what is shown and
 * is the same list object the caller passed in or later set through updateList. passwordItemsFull
 * is a separate copy that filter searches. passwordVisible holds one flag per shown row, and every
 * method that changes the shown list replaces it with a fresh all-false array before notifying.
 * Copying the password happens here; deletes, item taps, icon taps and the username and notes
 * copies are passed to the listener by position.
 */
package com.dorvovex.securething.adapters;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvovex.securething.R;
import com.dorvovex.securething.models.PasswordItem;
import com.dorvovex.securething.utils.PlatformIconManager;

import java.util.ArrayList;
import java.util.List;

public class PasswordAdapter extends RecyclerView.Adapter<PasswordAdapter.ViewHolder> {

    private List<PasswordItem> passwordItems;
    /**
     * Built as a copy in the constructor and in updateList. filter never changes it, so clearing
     * the search brings back the full set.
     */
    private List<PasswordItem> passwordItemsFull; // for search filtering
    /**
     * Indexed by adapter position, not by item, so it is rebuilt whenever the shown list changes
     * and every password is masked again.
     */
    private boolean[] passwordVisible;

    /**
     * Only onDeleteClick and onItemClick must be implemented; the other callbacks do nothing by
     * default.
     */
    public interface OnItemClickListener {
        default void onPlatformIconClick(int position) {} // Default implementation
        void onDeleteClick(int position);
        void onItemClick(int position);
        default void onCopyUsername(int position) {} // Default implementation
        default void onCopyNotes(int position) {} // Default implementation
    }

    private OnItemClickListener listener;

    // Setter for the click listener
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public PasswordAdapter(List<PasswordItem> passwordItems) {
        this.passwordItems = passwordItems;
        this.passwordItemsFull = new ArrayList<>(passwordItems);
        this.passwordVisible = new boolean[passwordItems.size()];
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_password, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PasswordItem item = passwordItems.get(position);

        holder.tvPlatform.setText(item.getPlatform());
        holder.tvUsername.setText(item.getUsername());
        // The mask is always eight dots, so its length does not reveal the length of the real
        // password.
        holder.tvPassword.setText(passwordVisible[position] ? item.getPassword() : "••••••••");
        holder.tvNotes.setText(item.getNotes());
        
        // Set platform icon
        if (holder.ivPlatformIcon != null) {
            int iconResource = PlatformIconManager.getIconResource(item.getPlatform());
            holder.ivPlatformIcon.setImageResource(iconResource);
            
            // Set click listener for platform icon
            holder.ivPlatformIcon.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onPlatformIconClick(position);
                }
            });
            
            // Set accessibility label
            String displayName = PlatformIconManager.getDisplayName(item.getPlatform());
            holder.ivPlatformIcon.setContentDescription("Login to " + displayName);
        }

        // Show/hide password
        holder.tvPassword.setOnClickListener(v -> {
            // Flips this row's flag and redraws only this row, which rebinds it with either the
            // password or the mask.
            passwordVisible[position] = !passwordVisible[position];
            notifyItemChanged(position);
        });

        // Copy button
        holder.btnCopy.setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager)
                    v.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            // The password is put on the system clipboard here under the label "password", without
            // going through the listener.
            ClipData clip = ClipData.newPlainText("password", item.getPassword());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(v.getContext(),
                    "Password for " + item.getPlatform() + " copied to clipboard",
                    Toast.LENGTH_SHORT).show();
        });

        // Copy username on long click
        holder.tvUsername.setOnLongClickListener(v -> {
            if (listener != null) {
                listener.onCopyUsername(position);
            }
            return true;
        });

        // Copy notes on long click
        holder.tvNotes.setOnLongClickListener(v -> {
            // Rows with empty notes do not report a copy. getNotes is expected to be non-null,
            // since isEmpty is called on it here and toLowerCase is called on it in filter.
            if (listener != null && !item.getNotes().isEmpty()) {
                listener.onCopyNotes(position);
            }
            return true;
        });

        // Delete
        holder.btnDelete.setOnClickListener(v -> {
            if (listener != null) {
                listener.onDeleteClick(position);
            }
        });

        // Item click
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return passwordItems.size();
    }

    public void filter(String text) {
        // Clears the shown list in place, so the caller's own list object changes too. Because
        // matching then runs against passwordItemsFull, the results depend only on the current
        // text, not on earlier searches.
        passwordItems.clear();
        if (text.isEmpty()) {
            passwordItems.addAll(passwordItemsFull);
        } else {
            // Example: the text "Git" becomes "git" and keeps an item whose platform is "GitHub",
            // or whose username or notes contain "git" in any case.
            String lower = text.toLowerCase();
            for (PasswordItem item : passwordItemsFull) {
                if (item.getPlatform().toLowerCase().contains(lower) ||
                        item.getUsername().toLowerCase().contains(lower) ||
                        item.getNotes().toLowerCase().contains(lower)) {
                    passwordItems.add(item);
                }
            }
        }
        passwordVisible = new boolean[passwordItems.size()];
        notifyDataSetChanged();
    }

    public void updateList(List<PasswordItem> newList) {
        // Unlike the constructor, this adopts newList itself as the shown list, so later filter
        // calls clear and refill newList.
        passwordItems = newList;
        passwordItemsFull = new ArrayList<>(newList);
        passwordVisible = new boolean[passwordItems.size()];
        notifyDataSetChanged();
    }

    // Count of filtered items
    public int getFilteredCount() {
        return passwordItems.size();
    }

    // Total count of items
    public int getTotalCount() {
        return passwordItemsFull.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvPlatform, tvUsername, tvPassword, tvNotes;
        ImageButton btnCopy, btnDelete;
        ImageView ivPlatformIcon;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvPlatform = itemView.findViewById(R.id.tvPlatform);
            tvUsername = itemView.findViewById(R.id.tvUsername);
            tvPassword = itemView.findViewById(R.id.tvPassword);
            tvNotes = itemView.findViewById(R.id.tvNotes);
            btnCopy = itemView.findViewById(R.id.btnCopy);
            btnDelete = itemView.findViewById(R.id.btnDelete);
            ivPlatformIcon = itemView.findViewById(R.id.ivPlatformIcon);
        }
    }
}
