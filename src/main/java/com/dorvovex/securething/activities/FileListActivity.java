/*
 * Shows a grid of vault files for one mode, picked by the launching intent's filter_type extra.
 * onCreate builds the toolbar, grid and search box. loadFiles then fills the adapter each time the
 * screen resumes and, in search mode, after every edit of the query. It picks the source by mode,
 * passing any value other than recent, favorites or search to FileUtils.getFilesByType, and shows
 * either the grid or the empty view depending on whether the list is empty.
 */
package com.dorvovex.securething.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvovex.securething.R;
import com.dorvovex.securething.adapters.FileAdapter;
import com.dorvovex.securething.models.SecureFile;
import com.dorvovex.securething.utils.FavoritesManager;
import com.dorvovex.securething.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A list of vault files chosen by the "filter_type" extra (recent, favorites, a FileUtils type,
 * or search by name), titled by the "title" extra. Rows open the viewer.
 */
public class FileListActivity extends AppCompatActivity {
    /**
     * Read once in onCreate and null when the extra is missing, in which case loadFiles falls
     * through to getFilesByType with null.
     */
    private String filterType;
    private FileAdapter adapter;
    private RecyclerView recyclerView;
    private View emptyView;
    private EditText searchInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_list);

        filterType = getIntent().getStringExtra("filter_type");
        setupToolbar(getIntent().getStringExtra("title"));

        recyclerView = findViewById(R.id.recyclerView);
        emptyView = findViewById(R.id.emptyView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, getResources().getInteger(R.integer.grid_columns)));
        adapter = new FileAdapter(this);
        recyclerView.setAdapter(adapter);

        // Runs after filterType is read, because the search box's visibility depends on it.
        setupSearch();
    }

    private void setupToolbar(String title) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> finish());
    }

    private void setupSearch() {
        searchInput = findViewById(R.id.searchInput);
        // Visible only in search mode, the one mode in which loadFiles reads its text.
        searchInput.setVisibility("search".equals(filterType) ? View.VISIBLE : View.GONE);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reloads on every edit, so each keystroke runs searchFiles over the whole vault
                // again.
                loadFiles();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume, not only at creation, picks up changes made while the viewer
        // was on top, such as a deletion or a favorite toggle.
        loadFiles();
    }

    private void loadFiles() {
        List<SecureFile> files;
        if ("recent".equals(filterType)) {
            files = FileUtils.getRecentFiles(this, 10);
        } else if ("favorites".equals(filterType)) {
            files = new FavoritesManager(this).getFavoriteFiles();
        } else if ("search".equals(filterType)) {
            // On the first resume the box is empty, so the needle is "" and contains matches every
            // name: search mode starts with the whole vault listed.
            files = searchFiles(searchInput.getText().toString());
        } else {
            files = FileUtils.getFilesByType(this, filterType);
        }
        adapter.setFiles(files);
        // The empty view and the grid always get opposite visibilities, so exactly one of them
        // shows.
        emptyView.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(files.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Files whose name contains the query, ignoring case.
     */
    private List<SecureFile> searchFiles(String query) {
        // The query is trimmed and folded with Locale.ROOT, and each name is folded the same way.
        // For example, " Report " matches "Annual_report.pdf" on any device locale.
        String needle = query.trim().toLowerCase(Locale.ROOT);
        List<SecureFile> matches = new ArrayList<>();
        for (SecureFile file : FileUtils.getAllSecureFiles(this)) {
            if (file.getName().toLowerCase(Locale.ROOT).contains(needle)) {
                matches.add(file);
            }
        }
        return matches;
    }
}
