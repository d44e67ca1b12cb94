/*
 * Lists failed login attempts as Material cards. Each row shows when and where the attempt
 * happened, the device, a risk level, a masked password hint and a downsampled selfie thumbnail.
 * onBindViewHolder hands each FailedLoginAttempt to its holder's bind, which styles the card by
 * risk level. bind also loads the preview through loadSelfiePreview, which falls back to
 * showNoSelfieState for any missing or unreadable image. Button and card taps resolve the attempt
 * from the adapter's current list at tap time and forward it to the listener, and updateData swaps
 * the list and rebinds all rows.
 */
package com.dorvovex.securething.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.dorvovex.securething.R;
import com.dorvovex.securething.models.FailedLoginAttempt;

import java.io.File;
import java.util.List;

public class FailedLoginAdapter extends RecyclerView.Adapter<FailedLoginAdapter.FailedLoginViewHolder> {

    private List<FailedLoginAttempt> failedAttempts;
    /**
     * Checked for null before every callback, so a null listener makes all three tap targets
     * inert.
     */
    private OnFailedLoginClickListener listener;

    /**
     * The adapter does not remove a row itself when onDeleteAttempt fires; its rows change only
     * through updateData.
     */
    public interface OnFailedLoginClickListener {
        void onViewSelfie(FailedLoginAttempt attempt);
        void onDeleteAttempt(FailedLoginAttempt attempt);
    }

    public FailedLoginAdapter(List<FailedLoginAttempt> failedAttempts, OnFailedLoginClickListener listener) {
        this.failedAttempts = failedAttempts;
        this.listener = listener;
    }

    @NonNull
    @Override
    public FailedLoginViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_failed_login, parent, false);
        return new FailedLoginViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FailedLoginViewHolder holder, int position) {
        FailedLoginAttempt attempt = failedAttempts.get(position);
        holder.bind(attempt);
    }

    @Override
    public int getItemCount() {
        return failedAttempts.size();
    }

    public void updateData(List<FailedLoginAttempt> newFailedAttempts) {
        this.failedAttempts = newFailedAttempts;
        notifyDataSetChanged();
    }

    class FailedLoginViewHolder extends RecyclerView.ViewHolder {
        private MaterialCardView cardView;
        private ImageView ivSelfiePreview;
        private TextView tvTimestamp;
        private TextView tvLocation;
        private TextView tvDevice;
        private TextView tvRiskLevel;
        private TextView tvPasswordHint;
        private MaterialButton btnViewSelfie;
        private MaterialButton btnDelete;
        private View riskIndicator;

        public FailedLoginViewHolder(@NonNull View itemView) {
            super(itemView);
            // The cast requires the root view of item_failed_login to be a MaterialCardView; any
            // other root type throws ClassCastException when a holder is created.
            cardView = (MaterialCardView) itemView;
            ivSelfiePreview = itemView.findViewById(R.id.ivSelfiePreview);
            tvTimestamp = itemView.findViewById(R.id.tvTimestamp);
            tvLocation = itemView.findViewById(R.id.tvLocation);
            tvDevice = itemView.findViewById(R.id.tvDevice);
            tvRiskLevel = itemView.findViewById(R.id.tvRiskLevel);
            tvPasswordHint = itemView.findViewById(R.id.tvPasswordHint);
            btnViewSelfie = itemView.findViewById(R.id.btnViewSelfie);
            btnDelete = itemView.findViewById(R.id.btnDelete);
            riskIndicator = itemView.findViewById(R.id.riskIndicator);

            // Setup click listeners
            btnViewSelfie.setOnClickListener(v -> {
                if (listener != null) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        listener.onViewSelfie(failedAttempts.get(position));
                    }
                }
            });

            btnDelete.setOnClickListener(v -> {
                if (listener != null) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        listener.onDeleteAttempt(failedAttempts.get(position));
                    }
                }
            });

            // Tapping anywhere on the card calls the same onViewSelfie callback as the button.
            // Unlike the button, the card is never disabled, so the listener can receive attempts
            // that have no selfie.
            cardView.setOnClickListener(v -> {
                if (listener != null) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        listener.onViewSelfie(failedAttempts.get(position));
                    }
                }
            });
        }

        /**
         * Every optional part is set in both states because recycled holders keep the previous
         * attempt's visibility, button label, icon, enabled flag and card stroke.
         */
        public void bind(FailedLoginAttempt attempt) {
            // Set basic info
            tvTimestamp.setText(attempt.getRelativeTime());
            tvLocation.setText(attempt.getDisplayLocation());
            tvDevice.setText(attempt.getDisplayDevice());

            // Set risk level
            String riskLevel = attempt.getRiskLevel();
            // riskLevel drives both this label and the card styling switch below; it must not be
            // null, since switching on a null String throws NullPointerException.
            tvRiskLevel.setText("Risk: " + riskLevel);
            tvRiskLevel.setTextColor(attempt.getRiskColor());

            // Set risk indicator color
            if (riskIndicator != null) {
                riskIndicator.setBackgroundColor(attempt.getRiskColor());
            }

            // Show password hint if available
            if (attempt.getPasswordEntered() != null && !attempt.getPasswordEntered().trim().isEmpty()) {
                tvPasswordHint.setVisibility(View.VISIBLE);
                tvPasswordHint.setText("Attempted: " + attempt.getMaskedPassword());
            } else {
                tvPasswordHint.setVisibility(View.GONE);
            }

            // Load selfie preview if available
            loadSelfiePreview(attempt);

            // Set button states
            if (attempt.hasSelfie()) {
                // The button is visible in both cases; only its label, icon and enabled state
                // differ, and without a selfie it is disabled.
                btnViewSelfie.setVisibility(View.VISIBLE);
                btnViewSelfie.setText("View Selfie");
                btnViewSelfie.setEnabled(true);
                btnViewSelfie.setIcon(itemView.getContext().getDrawable(R.drawable.ic_image));
            } else {
                btnViewSelfie.setVisibility(View.VISIBLE);
                btnViewSelfie.setText("No Selfie");
                btnViewSelfie.setEnabled(false);
                btnViewSelfie.setIcon(itemView.getContext().getDrawable(R.drawable.ic_image_not_found));
            }

            // Set card appearance based on risk level
            switch (riskLevel) {
                // Matching is exact and case-sensitive. "High" gets 12f elevation and a 2-pixel
                // stroke, and "Medium" gets 8f and 1 pixel. Anything else, such as "Low" or
                // "high", gets 4f elevation and no stroke.
                case "High":
                    cardView.setCardElevation(12f);
                    cardView.setStrokeWidth(2);
                    cardView.setStrokeColor(attempt.getRiskColor());
                    break;
                case "Medium":
                    cardView.setCardElevation(8f);
                    cardView.setStrokeWidth(1);
                    cardView.setStrokeColor(attempt.getRiskColor());
                    break;
                // Width 0 hides the stroke, so the stroke color left from an earlier High or
                // Medium binding is not drawn.
                default:
                    cardView.setCardElevation(4f);
                    cardView.setStrokeWidth(0);
                    break;
            }
        }

        /**
         * Falls back to showNoSelfieState when no selfie is recorded, when the file is missing on
         * disk, or when decodeFile returns null. It also falls back on any exception, such as a
         * null path reaching the File constructor.
         */
        private void loadSelfiePreview(FailedLoginAttempt attempt) {
            if (attempt.hasSelfie()) {
                try {
                    File selfieFile = new File(attempt.getSelfiePath());
                    if (selfieFile.exists()) {
                        // Load thumbnail
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // A sample size of 8 keeps one pixel in eight along each dimension, so a
                        // 4000x3000 photo decodes to about 500x375. With RGB_565 at 2 bytes per
                        // pixel that bitmap takes about 375,000 bytes, instead of 48,000,000 at
                        // full size in ARGB_8888.
                        options.inSampleSize = 8; // Reduce memory usage
                        options.inPreferredConfig = Bitmap.Config.RGB_565;

                        Bitmap selfieBitmap = BitmapFactory.decodeFile(attempt.getSelfiePath(), options);
                        // decodeFile returns null rather than throwing when the bytes cannot be
                        // decoded as an image, so this check is the usual failure path.
                        if (selfieBitmap != null) {
                            ivSelfiePreview.setImageBitmap(selfieBitmap);
                            ivSelfiePreview.setVisibility(View.VISIBLE);
                            ivSelfiePreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            ivSelfiePreview.setBackground(itemView.getContext().getDrawable(R.drawable.hint_background));
                        } else {
                            showNoSelfieState();
                        }
                    } else {
                        showNoSelfieState();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showNoSelfieState();
                }
            } else {
                showNoSelfieState();
            }
        }

        /**
         * Keeps the preview visible with a centered placeholder icon and a different background.
         * This also resets the scale type and background that a successful load may have set on
         * this recycled view.
         */
        private void showNoSelfieState() {
            ivSelfiePreview.setImageResource(R.drawable.ic_image);
            ivSelfiePreview.setVisibility(View.VISIBLE);
            ivSelfiePreview.setScaleType(ImageView.ScaleType.CENTER);
            ivSelfiePreview.setBackground(itemView.getContext().getDrawable(R.drawable.animated_circle_background));
        }
    }
}
