/*
 * Shows two lists from HistoryManager: the activity log and the failed login attempts.
 * onCreateView creates both adapters empty, onResume registers a receiver for two in-app actions
 * and fills the lists, and onPause unregisters it, so registration is paired with the visible
 * period. loadHistory is the one refresh path, used by the receiver, the clear dialog and per-item
 * deletion; it updates the counts and shows each list or its empty message. The fragment is also
 * the failed-login adapter's listener, showing or deleting an attempt.
 */
package com.dorvovex.securething.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvovex.securething.R;
import com.dorvovex.securething.adapters.ActivityHistoryAdapter;
import com.dorvovex.securething.adapters.FailedLoginAdapter;
import com.dorvovex.securething.models.ActivityHistoryItem;
import com.dorvovex.securething.models.FailedLoginAttempt;
import com.dorvovex.securething.utils.HistoryManager;

import java.util.ArrayList;
import java.util.List;

/**
 * History screen: the activity log and the failed logins, both reloaded while shown when
 * HistoryManager broadcasts a new entry.
 */
public class HistoryFragment extends Fragment implements FailedLoginAdapter.OnFailedLoginClickListener {
    private HistoryManager historyManager;
    private ActivityHistoryAdapter activityAdapter;
    private FailedLoginAdapter failedLoginAdapter;
    private TextView tvEmptyActivity, tvEmptyFailedLogins, tvActivityCount, tvFailedLoginCount;
    private RecyclerView recyclerActivityHistory, recyclerFailedLogins;

    /**
     * Registered only between onResume and onPause; either action just reloads both lists.
     */
    private final BroadcastReceiver historyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadHistory();
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history, container, false);
        historyManager = new HistoryManager(requireContext());

        tvEmptyActivity = view.findViewById(R.id.tvEmptyActivity);
        tvEmptyFailedLogins = view.findViewById(R.id.tvEmptyFailedLogins);
        tvActivityCount = view.findViewById(R.id.tvActivityCount);
        tvFailedLoginCount = view.findViewById(R.id.tvFailedLoginCount);
        recyclerActivityHistory = view.findViewById(R.id.recyclerActivityHistory);
        recyclerFailedLogins = view.findViewById(R.id.recyclerFailedLogins);

        recyclerActivityHistory.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerFailedLogins.setLayoutManager(new LinearLayoutManager(getContext()));
        // Filled by loadHistory in onResume
        activityAdapter = new ActivityHistoryAdapter(new ArrayList<>());
        // Passing this makes the fragment receive onViewSelfie and onDeleteAttempt for each row.
        failedLoginAdapter = new FailedLoginAdapter(new ArrayList<>(), this);
        recyclerActivityHistory.setAdapter(activityAdapter);
        recyclerFailedLogins.setAdapter(failedLoginAdapter);

        view.findViewById(R.id.btnClearHistory).setOnClickListener(v -> confirmClearHistory());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both actions share one receiver. RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out,
        // and recent Android versions require that choice to be stated at registration.
        IntentFilter filter = new IntentFilter("com.dorvovex.securething.ACTIVITY_LOGGED");
        filter.addAction("com.dorvovex.securething.FAILED_LOGIN_LOGGED");
        ContextCompat.registerReceiver(requireContext(), historyReceiver, filter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
        // Loaded after registering, so an entry logged in between still triggers a reload.
        loadHistory();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must pair with the registration in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        requireContext().unregisterReceiver(historyReceiver);
    }

    private void loadHistory() {
        // The adapters are null before onCreateView, and every other view field is set alongside
        // them, so this one check covers them all.
        if (activityAdapter == null) return;
        List<ActivityHistoryItem> activities = historyManager.getActivityHistory();
        List<FailedLoginAttempt> attempts = historyManager.getFailedLoginAttempts();
        activityAdapter.updateData(activities);
        failedLoginAdapter.updateData(attempts);
        // The counts come from the same lists given to the adapters, so the text always agrees
        // with the rows.
        tvActivityCount.setText(activities.size() + " activities");
        tvFailedLoginCount.setText(attempts.size() + " failed logins");
        tvEmptyActivity.setVisibility(activities.isEmpty() ? View.VISIBLE : View.GONE);
        recyclerActivityHistory.setVisibility(activities.isEmpty() ? View.GONE : View.VISIBLE);
        tvEmptyFailedLogins.setVisibility(attempts.isEmpty() ? View.VISIBLE : View.GONE);
        recyclerFailedLogins.setVisibility(attempts.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void confirmClearHistory() {
        new AlertDialog.Builder(requireContext())
                .setTitle("Clear History")
                .setMessage("Delete all activity history and failed login records?")
                .setPositiveButton("Clear", (dialog, which) -> {
                    historyManager.clearAllHistory();
                    // The lists are reloaded directly after clearing so the screen shows the
                    // result at once.
                    loadHistory();
                    Toast.makeText(getContext(), "History cleared", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Shows the attempt's photo and details; "No photo" when none was taken.
     */
    @Override
    public void onViewSelfie(FailedLoginAttempt attempt) {
        // Inflated without a parent because the dialog supplies one; layout params on the root are
        // therefore ignored.
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_selfie_viewer, null);
        ImageView photoView = dialogView.findViewById(R.id.photoView);
        TextView tvAttemptDetails = dialogView.findViewById(R.id.tvAttemptDetails);
        // hasSelfie decides both the image and the "No photo" line. decodeFile returns null for an
        // unreadable file, which leaves the image empty.
        if (attempt.hasSelfie()) {
            photoView.setImageBitmap(BitmapFactory.decodeFile(attempt.getSelfiePath()));
        } else {
            photoView.setVisibility(View.GONE);
        }
        // Without a photo, the lines are "No photo", the timestamp, the location, the device, and
        // "Password: " followed by the masked value.
        tvAttemptDetails.setText((attempt.hasSelfie() ? "" : "No photo\n")
                + attempt.getFormattedTimestamp() + "\n" + attempt.getDisplayLocation()
                + "\n" + attempt.getDisplayDevice() + "\nPassword: " + attempt.getMaskedPassword());
        // The dialog is created before the close button's listener is set, so that lambda can
        // dismiss this dialog.
        AlertDialog dialog = new AlertDialog.Builder(requireContext()).setView(dialogView).create();
        dialogView.findViewById(R.id.btnClose).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    @Override
    public void onDeleteAttempt(FailedLoginAttempt attempt) {
        historyManager.deleteFailedLoginAttempt(attempt);
        // Reloads from HistoryManager after deleting instead of removing the row locally, which
        // also updates the count and the empty state.
        loadHistory();
        Toast.makeText(getContext(), "Failed login record deleted", Toast.LENGTH_SHORT).show();
    }
}
