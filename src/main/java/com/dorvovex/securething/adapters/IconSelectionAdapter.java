/*
 * Shows the launcher icon choices in a RecyclerView grid and highlights the option whose alias
 * equals selectedIconAlias. Each row is inflated from item_icon_option and bound by
 * IconViewHolder. Because IconViewHolder is an inner class, it reads the adapter's current
 * selection and listener on every bind. A tap only reports the option to the listener. The
 * highlight moves only when the owner then calls updateSelection, which redraws just the row
 * losing the highlight and the row gaining it.
 */
package com.dorvovex.securething.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.dorvovex.securething.R;
import com.dorvovex.securething.utils.IconManager.IconOption;

import java.util.List;

/**
 * Adapter for the launcher icon selection grid
 */
public class IconSelectionAdapter extends RecyclerView.Adapter<IconSelectionAdapter.IconViewHolder> {
    
    private final List<IconOption> iconOptions;
    private final OnIconSelectedListener listener;
    /**
     * Compared with each option's alias during bind. It starts as the authentication activity
     * alias, so that option stays highlighted until updateSelection names another.
     */
    private String selectedIconAlias;
    
    /**
     * Receives the tapped option; the adapter itself does not change its selection in response.
     */
    public interface OnIconSelectedListener {
        void onIconSelected(IconOption iconOption);
    }
    
    public IconSelectionAdapter(List<IconOption> iconOptions, OnIconSelectedListener listener) {
        this.iconOptions = iconOptions;
        this.listener = listener;
        this.selectedIconAlias = "com.dorvovex.securething.activities.AuthenticationActivity"; // Default selection
    }
    
    @NonNull
    @Override
    public IconViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_icon_option, parent, false);
        return new IconViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull IconViewHolder holder, int position) {
        IconOption iconOption = iconOptions.get(position);
        holder.bind(iconOption);
    }
    
    @Override
    public int getItemCount() {
        return iconOptions.size();
    }

    /**
     * Update selection from an external source
     */
    public void updateSelection(String iconAlias) {
        // The old alias is saved before it is overwritten, so that both the row losing the
        // highlight and the row gaining it can be redrawn instead of the whole grid.
        String previousSelection = selectedIconAlias;
        selectedIconAlias = iconAlias;

        // Refresh the previously selected item
        for (int i = 0; i < iconOptions.size(); i++) {
            // Only the first option with a matching alias is refreshed, and if no option matches
            // nothing is notified. If the new alias equals the old one, the same row is notified
            // twice.
            if (iconOptions.get(i).alias.equals(previousSelection)) {
                notifyItemChanged(i);
                break;
            }
        }

        // Refresh the newly selected item
        for (int i = 0; i < iconOptions.size(); i++) {
            if (iconOptions.get(i).alias.equals(iconAlias)) {
                notifyItemChanged(i);
                break;
            }
        }
    }
    
    class IconViewHolder extends RecyclerView.ViewHolder {
        
        private final MaterialCardView cardView;
        private final ImageView imageIcon;
        private final TextView textName;
        private final View selectionIndicator;
        
        public IconViewHolder(@NonNull View itemView) {
            super(itemView);
            
            cardView = itemView.findViewById(R.id.cardIconOption);
            imageIcon = itemView.findViewById(R.id.imageIcon);
            textName = itemView.findViewById(R.id.textIconName);
            selectionIndicator = itemView.findViewById(R.id.selectionIndicator);
        }
        
        public void bind(IconOption iconOption) {
            // Set icon preview if available, otherwise use default
            if (iconOption.iconResourceId != 0) {
                // An iconResourceId of 0 skips this call, so the view keeps whatever image it
                // already shows, either from the layout or from an option bound earlier to this
                // recycled holder.
                imageIcon.setImageResource(iconOption.iconResourceId);
            }
            
            // Set icon name
            textName.setText(iconOption.displayName);
            
            // Check if this icon is selected
            boolean isSelected = iconOption.alias.equals(selectedIconAlias);
            
            // Update visual state
            updateSelectionState(isSelected, iconOption);
            
            // Set up click listener
            cardView.setOnClickListener(v -> {
                // The option is captured at bind time, so a tap reports the option this holder
                // last showed. With no listener set, the tap does nothing.
                if (listener != null) {
                    listener.onIconSelected(iconOption);
                }
            });
        }
        
        private void updateSelectionState(boolean isSelected, IconOption iconOption) {
            if (isSelected) {
                // Selected state
                cardView.setCardElevation(8f);
                cardView.setStrokeWidth(4);
                // A selected card gets a stroke in the option's own colour resource, so each
                // option's colorResourceId must name a valid colour.
                cardView.setStrokeColor(ContextCompat.getColor(itemView.getContext(), iconOption.colorResourceId));
                selectionIndicator.setVisibility(View.VISIBLE);
                selectionIndicator.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_check_circle));
                
                // Add subtle scale animation
                cardView.animate()
                    .scaleX(1.05f)
                    .scaleY(1.05f)
                    .setDuration(150)
                    .start();
            } else {
                // Unselected state
                cardView.setCardElevation(2f);
                // Every unselected bind resets elevation, stroke, indicator and scale. This
                // matters because a recycled holder may last have shown the selected option.
                cardView.setStrokeWidth(1);
                cardView.setStrokeColor(ContextCompat.getColor(itemView.getContext(), R.color.stroke_color));
                selectionIndicator.setVisibility(View.GONE);
                
                // Reset scale
                cardView.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(150)
                    .start();
            }
        }
    }
}
