/*
 * Shows a list of activity history entries in a RecyclerView, one row per ActivityHistoryItem
 * inflated from item_activity_history. onBindViewHolder hands each item to its view holder, whose
 * bind fills the text, icon, indicator color and a recency highlight. The click and long-click
 * handlers are set once per holder and look up the item by the holder's current adapter position.
 * They read whatever list the adapter holds at tap time, so after updateData they index into the
 * new list. updateData swaps the whole list and redraws every row.
 */
package com.dorvovex.securething.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvovex.securething.R;
import com.dorvovex.securething.models.ActivityHistoryItem;

import java.util.List;

public class ActivityHistoryAdapter extends RecyclerView.Adapter<ActivityHistoryAdapter.ActivityHistoryViewHolder> {

    /**
     * Held by reference, not copied, and must not be null, since getItemCount and onBindViewHolder
     * call it directly.
     */
    private List<ActivityHistoryItem> activityHistory;
    /**
     * Null when the one-argument constructor is used; the row handlers then ignore taps, and long
     * presses are reported as not consumed.
     */
    private OnActivityClickListener listener;

    public ActivityHistoryAdapter(List<ActivityHistoryItem> activityHistory) {
        this.activityHistory = activityHistory;
    }

    public ActivityHistoryAdapter(List<ActivityHistoryItem> activityHistory, OnActivityClickListener listener) {
        this.activityHistory = activityHistory;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ActivityHistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_activity_history, parent, false);
        return new ActivityHistoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ActivityHistoryViewHolder holder, int position) {
        ActivityHistoryItem item = activityHistory.get(position);
        holder.bind(item);
    }

    @Override
    public int getItemCount() {
        return activityHistory.size();
    }

    /**
     * Replaces the list reference and calls notifyDataSetChanged, so every visible row is rebound;
     * there is no per-item diff or change animation.
     */
    public void updateData(List<ActivityHistoryItem> newActivityHistory) {
        this.activityHistory = newActivityHistory;
        notifyDataSetChanged();
    }

    public interface OnActivityClickListener {
        void onActivityClick(ActivityHistoryItem activity);
        void onActivityLongClick(ActivityHistoryItem activity);
    }

    class ActivityHistoryViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivActivityIcon;
        private TextView tvActivityType;
        private TextView tvDescription;
        private TextView tvTimestamp;
        private TextView tvAdditionalInfo;
        private View indicatorView;

        public ActivityHistoryViewHolder(@NonNull View itemView) {
            super(itemView);
            ivActivityIcon = itemView.findViewById(R.id.tvActivityIcon);
            tvActivityType = itemView.findViewById(R.id.tvActivityType);
            tvDescription = itemView.findViewById(R.id.tvDescription);
            tvTimestamp = itemView.findViewById(R.id.tvTimestamp);
            tvAdditionalInfo = itemView.findViewById(R.id.tvAdditionalInfo);
            indicatorView = itemView.findViewById(R.id.indicatorView);

            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    // NO_POSITION (-1) is returned while the holder is unbound or its item is
                    // pending removal after a data change; skipping it avoids indexing the list
                    // with -1.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        listener.onActivityClick(activityHistory.get(position));
                    }
                }
            });

            // Returns true only when the listener received the item, which consumes the long
            // press; with no listener or no position it returns false, so the event is not
            // consumed.
            itemView.setOnLongClickListener(v -> {
                if (listener != null) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        listener.onActivityLongClick(activityHistory.get(position));
                        return true;
                    }
                }
                return false;
            });
        }

        /**
         * Each optional part is set in both of its states (visible or gone, bold or default, full
         * or reduced alpha) because holders are recycled and would otherwise keep the previous
         * item's look.
         */
        public void bind(ActivityHistoryItem item) {
            // Set icon
            ivActivityIcon.setImageResource(getIconResource(item.getActivityType()));

            // Set activity type
            tvActivityType.setText(item.getActivityTypeDisplayName());

            // Set description
            tvDescription.setText(item.getDescription());

            // Set relative time
            tvTimestamp.setText(item.getRelativeTime());

            // Set additional info if available
            if (item.getAdditionalInfo() != null && !item.getAdditionalInfo().trim().isEmpty()) {
                tvAdditionalInfo.setVisibility(View.VISIBLE);
                tvAdditionalInfo.setText(item.getAdditionalInfo());
            } else {
                tvAdditionalInfo.setVisibility(View.GONE);
            }

            // Set indicator color based on activity type
            setIndicatorColor(item.getActivityType());

            // Highlight recent activities
            boolean isRecent = (System.currentTimeMillis() - item.getTimestamp()) < 5 * 60 * 1000; // 5 minutes
            // The window is 5 * 60 * 1000 = 300,000 ms. An item stamped 120,000 ms ago is drawn
            // bold at full alpha, while one stamped 600,000 ms ago gets the default typeface at
            // 0.85 alpha. The check runs only at bind time, so a row stays bold until it is
            // rebound.
            if (isRecent) {
                // Bold is derived from the current typeface so its family is kept; the other
                // branch resets to DEFAULT rather than removing only the bold style.
                tvActivityType.setTypeface(tvActivityType.getTypeface(), android.graphics.Typeface.BOLD);
                tvDescription.setTypeface(tvDescription.getTypeface(), android.graphics.Typeface.BOLD);
                itemView.setAlpha(1.0f);
            } else {
                tvActivityType.setTypeface(android.graphics.Typeface.DEFAULT);
                tvDescription.setTypeface(android.graphics.Typeface.DEFAULT);
                itemView.setAlpha(0.85f);
            }
        }

        /**
         * Only AUTHENTICATION and FILE_ACCESS get their own icon; every other type falls back to
         * the history icon, including types that setIndicatorColor colors separately. activityType
         * must be non-null, since switching on a null String throws NullPointerException.
         */
        private int getIconResource(String activityType) {
            switch (activityType) {
                case "AUTHENTICATION":
                    return R.drawable.ic_lock;
                case "FILE_ACCESS":
                    return R.drawable.ic_file;
                default:
                    return R.drawable.ic_history;
            }
        }

        /**
         * Maps seven known type strings to color resources and uses colorPrimary for anything
         * else. Matching is exact and case-sensitive, so "security" gets the default color.
         */
        private void setIndicatorColor(String activityType) {
            int color;
            switch (activityType) {
                case "AUTHENTICATION":
                    color = itemView.getContext().getColor(R.color.green);
                    break;
                case "FILE_ACCESS":
                    color = itemView.getContext().getColor(R.color.blue);
                    break;
                case "FILE_OPERATION":
                    color = itemView.getContext().getColor(R.color.teal);
                    break;
                case "APP_LAUNCH":
                    color = itemView.getContext().getColor(R.color.purple);
                    break;
                case "APP_EXIT":
                    color = itemView.getContext().getColor(R.color.gray);
                    break;
                case "SETTINGS_CHANGE":
                    color = itemView.getContext().getColor(R.color.orange);
                    break;
                case "SECURITY":
                    color = itemView.getContext().getColor(R.color.red);
                    break;
                default:
                    color = itemView.getContext().getColor(R.color.colorPrimary);
                    break;
            }
            // The indicator view is optional in the layout; when findViewById found none, the
            // color is computed but not applied.
            if (indicatorView != null) {
                indicatorView.setBackgroundColor(color);
            }
        }
    }
}
