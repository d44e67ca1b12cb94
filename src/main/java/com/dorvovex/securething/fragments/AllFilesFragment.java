package com.dorvovex.securething.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvovex.securething.R;
import com.dorvovex.securething.adapters.FileAdapter;
import com.dorvovex.securething.models.SecureFile;
import com.dorvovex.securething.utils.FileUtils;

import java.util.List;

/**
 * Files tab: a grid of every file in the vault, with an empty state. The category tabs extend it
 * and narrow the list to one FileUtils type.
 */
public class AllFilesFragment extends Fragment {
    private RecyclerView recyclerView;
    private View emptyView;
    private FileAdapter adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        emptyView = view.findViewById(R.id.emptyView);
        if (getEmptyText() != null) {
            ((TextView) emptyView).setText(getEmptyText());
        }
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(),
                getResources().getInteger(R.integer.grid_columns)));
        adapter = new FileAdapter(requireContext());
        // Filled by loadFiles in onResume
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadFiles();
    }

    /**
     * Reloads the list from the vault; does nothing before the view exists.
     */
    public void loadFiles() {
        if (adapter == null || getContext() == null) return;
        String type = getFileType();
        List<SecureFile> files = type == null
                ? FileUtils.getAllSecureFiles(getContext())
                : FileUtils.getFilesByType(getContext(), type);
        adapter.setFiles(files);
        emptyView.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(files.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** The FileUtils type this tab shows, or null for all files. */
    protected String getFileType() {
        return null;
    }

    /** The empty state's text for this tab, or null to keep the layout's. */
    protected String getEmptyText() {
        return null;
    }

    protected int getLayoutId() {
        return R.layout.fragment_files;
    }
}
