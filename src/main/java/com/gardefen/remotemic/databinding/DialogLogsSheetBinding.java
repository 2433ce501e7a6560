/*
 * Binds the logs sheet layout: a scrollable log text plus copy and clear buttons. inflate builds
 * R.layout.dialog_logs_sheet and passes the root to bind. bind checks the four required children
 * in order and either returns an instance with all of them set or throws, naming the first missing
 * one.
 */
package com.gardefen.remotemic.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.gardefen.remotemic.R;

public final class DialogLogsSheetBinding implements ViewBinding {
    public final MaterialButton btnSheetClearLogs;
    public final MaterialButton btnSheetCopyLogs;
    private final LinearLayout rootView;
    /**
     * The scroll container around tvSheetLogs, exposed so callers can scroll it, for example to
     * the end after appending log lines.
     */
    public final ScrollView scrollViewSheetLogs;
    public final TextView tvSheetLogs;

    private DialogLogsSheetBinding(LinearLayout rootView, MaterialButton btnSheetClearLogs, MaterialButton btnSheetCopyLogs, ScrollView scrollViewSheetLogs, TextView tvSheetLogs) {
        this.rootView = rootView;
        this.btnSheetClearLogs = btnSheetClearLogs;
        this.btnSheetCopyLogs = btnSheetCopyLogs;
        this.scrollViewSheetLogs = scrollViewSheetLogs;
        this.tvSheetLogs = tvSheetLogs;
    }

    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static DialogLogsSheetBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When attachToParent is true, parent must be non-null, and the root is added to it before
     * bind runs.
     */
    public static DialogLogsSheetBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.dialog_logs_sheet, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Each lookup first stores its id, so the throw below reports exactly the first view not
     * found. For example, a missing scrollViewSheetLogs leaves id at R.id.scrollViewSheetLogs.
     */
    public static DialogLogsSheetBinding bind(View rootView) {
        int id = R.id.btnSheetClearLogs;
        MaterialButton btnSheetClearLogs = (MaterialButton) ViewBindings.findChildViewById(rootView, R.id.btnSheetClearLogs);
        if (btnSheetClearLogs != null) {
            id = R.id.btnSheetCopyLogs;
            MaterialButton btnSheetCopyLogs = (MaterialButton) ViewBindings.findChildViewById(rootView, R.id.btnSheetCopyLogs);
            if (btnSheetCopyLogs != null) {
                id = R.id.scrollViewSheetLogs;
                ScrollView scrollViewSheetLogs = (ScrollView) ViewBindings.findChildViewById(rootView, R.id.scrollViewSheetLogs);
                if (scrollViewSheetLogs != null) {
                    id = R.id.tvSheetLogs;
                    TextView tvSheetLogs = (TextView) ViewBindings.findChildViewById(rootView, R.id.tvSheetLogs);
                    if (tvSheetLogs != null) {
                        // The root must be a LinearLayout; the cast happens only after all four
                        // lookups succeed.
                        return new DialogLogsSheetBinding((LinearLayout) rootView, btnSheetClearLogs, btnSheetCopyLogs, scrollViewSheetLogs, tvSheetLogs);
                    }
                }
            }
        }
        // Builds the message from the resource name rather than the numeric id, so the missing
        // view can be identified.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
