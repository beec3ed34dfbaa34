/*
 * Shows the converter catalog, filtered live by the search box. render runs on each text change
 * and once at view creation. It asks ConvertCatalog for the image and media matches of the query,
 * rebuilds both group lists, and toggles the clear button and the empty-result label. Each entry's
 * click picks the target activity from its mode and media flag. The three view fields are set in
 * onViewCreated before render first reads them.
 */
package com.brilelio.convert;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brilelio.jjgszh.media.MediaConvertActivity;
import com.brilelio.jjgszh.media.SubtitleReadActivity;
import com.brilelio.pdf.convert.ConvertActivity;
import com.brilelio.pdf.convert.HistoryActivity;

import java.util.List;

/**
 * The converter list: a search box over the two ConvertCatalog groups. Tapping an entry opens the
 * activity of its mode.
 */
public class ConvertFragment extends Fragment {

    private EditText etSearch;
    private View btnSearchClear;
    private TextView tvSearchEmpty;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_convert, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        etSearch = view.findViewById(R.id.et_search);
        btnSearchClear = view.findViewById(R.id.btn_search_clear);
        tvSearchEmpty = view.findViewById(R.id.tv_search_empty);

        btnSearchClear.setOnClickListener(this::clearSearch);
        view.findViewById(R.id.btn_conversion_history).setOnClickListener(this::openHistory);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                render(s.toString());
            }
        });
        // Initial render with the box's current text, so the lists are filled before the first
        // keystroke.
        render(etSearch.getText().toString());
    }

    private void render(String query) {
        View root = requireView();
        // The clear button appears only while there is text to clear.
        btnSearchClear.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
        renderGroup(ConvertCatalog.search(query, ConvertCatalog.GROUP_IMAGE),
                root.findViewById(R.id.tv_group_image_title), root.findViewById(R.id.ll_group_image));
        renderGroup(ConvertCatalog.search(query, ConvertCatalog.GROUP_MEDIA),
                root.findViewById(R.id.tv_group_media_title), root.findViewById(R.id.ll_group_media));
        // The empty label comes from a separate hasAnyMatch call, not from the two lists built
        // above.
        tvSearchEmpty.setVisibility(ConvertCatalog.hasAnyMatch(query) ? View.GONE : View.VISIBLE);
    }

    /** A group with no entries hides its title and its list. */
    private void renderGroup(List<ConvertCatalog.Entry> entries, TextView title, LinearLayout group) {
        // Old rows are dropped first because render runs on every keystroke; without this, each
        // change would append another copy of the entries.
        group.removeAllViews();
        int visibility = entries.isEmpty() ? View.GONE : View.VISIBLE;
        title.setVisibility(visibility);
        group.setVisibility(visibility);
        LayoutInflater inflater = getLayoutInflater();
        for (ConvertCatalog.Entry entry : entries) {
            // Inflated against the group but not attached, so the row gets LinearLayout layout
            // params; addView below attaches it.
            View item = inflater.inflate(R.layout.item_convert_entry, group, false);
            ((TextView) item.findViewById(R.id.tv_entry_badge)).setText(entry.badge);
            ((TextView) item.findViewById(R.id.tv_entry_title)).setText(entry.title);
            ((TextView) item.findViewById(R.id.tv_entry_desc)).setText(entry.description);
            // The lambda captures this entry, so each row opens its own mode.
            item.setOnClickListener(v -> openEntry(entry));
            group.addView(item);
        }
    }

    /** Subtitle reading has its own page; other media modes go to MediaConvertActivity. */
    private void openEntry(ConvertCatalog.Entry entry) {
        Intent intent;
        // Checked before the media flag, so the subtitle-read entry goes to its own page whatever
        // that flag says.
        if (ConvertCatalog.ModeKeys.SUBTITLE_READ.equals(entry.mode)) {
            intent = SubtitleReadActivity.createIntent(requireContext());
        } else {
            // Otherwise the media flag decides: true opens MediaConvertActivity, false opens the
            // pdf ConvertActivity, each given the entry's mode.
            intent = entry.media ? MediaConvertActivity.createIntent(requireContext(), entry.mode)
                    : ConvertActivity.createIntent(requireContext(), entry.mode);
        }
        startActivity(intent);
    }

    private void openHistory(View v) {
        startActivity(new Intent(requireContext(), HistoryActivity.class));
    }

    private void clearSearch(View v) {
        // Setting empty text fires afterTextChanged, which re-renders the full catalog and hides
        // the clear button.
        etSearch.setText("");
    }

    /**
     * Static forwarders for the listener classes outside this class.
     */
    public static void openHistory(ConvertFragment fragment, View view) {
        fragment.openHistory(view);
    }

    public static void clearSearch(ConvertFragment fragment, View view) {
        fragment.clearSearch(view);
    }
}
