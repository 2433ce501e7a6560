/*
 * Binds the voice recognition layout so its buttons, status texts and glow view can be used as
 * typed fields. inflate builds R.layout.activity_voice_recognition and passes the root to bind,
 * which looks up each of the seven required children in a fixed order. bind then either returns a
 * fully populated instance or throws, naming the first missing id.
 */
package com.gardefen.remotemic.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.gardefen.remotemic.R;

public final class ActivityVoiceRecognitionBinding implements ViewBinding {
    public final MaterialButton btnDialogCancel;
    public final MaterialButton btnDialogDone;
    /**
     * The dialog's mic control is a FrameLayout container, so touch handling attaches here rather
     * than to a Button.
     */
    public final FrameLayout btnDialogMic;
    public final View dialogGlow;
    private final LinearLayout rootView;
    public final TextView tvDialogStatus;
    public final TextView tvDialogTitle;
    public final TextView tvDialogTranscript;

    private ActivityVoiceRecognitionBinding(LinearLayout rootView, MaterialButton btnDialogCancel, MaterialButton btnDialogDone, FrameLayout btnDialogMic, View dialogGlow, TextView tvDialogStatus, TextView tvDialogTitle, TextView tvDialogTranscript) {
        this.rootView = rootView;
        this.btnDialogCancel = btnDialogCancel;
        this.btnDialogDone = btnDialogDone;
        this.btnDialogMic = btnDialogMic;
        this.dialogGlow = dialogGlow;
        this.tvDialogStatus = tvDialogStatus;
        this.tvDialogTitle = tvDialogTitle;
        this.tvDialogTranscript = tvDialogTranscript;
    }

    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static ActivityVoiceRecognitionBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent only shapes the root's layout parameters during inflation. It must be non-null when
     * attachToParent is true because addView is then called on it, and that happens before bind
     * checks the views.
     */
    public static ActivityVoiceRecognitionBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_voice_recognition, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * id always holds the id currently being searched, so after the first failed lookup it
     * identifies the missing view. For example, a layout lacking tvDialogTitle stops after five
     * successful lookups and is reported by that name.
     */
    public static ActivityVoiceRecognitionBinding bind(View rootView) {
        int id = R.id.btnDialogCancel;
        MaterialButton btnDialogCancel = (MaterialButton) ViewBindings.findChildViewById(rootView, R.id.btnDialogCancel);
        if (btnDialogCancel != null) {
            id = R.id.btnDialogDone;
            MaterialButton btnDialogDone = (MaterialButton) ViewBindings.findChildViewById(rootView, R.id.btnDialogDone);
            if (btnDialogDone != null) {
                id = R.id.btnDialogMic;
                FrameLayout btnDialogMic = (FrameLayout) ViewBindings.findChildViewById(rootView, R.id.btnDialogMic);
                if (btnDialogMic != null) {
                    id = R.id.dialogGlow;
                    View dialogGlow = ViewBindings.findChildViewById(rootView, R.id.dialogGlow);
                    if (dialogGlow != null) {
                        id = R.id.tvDialogStatus;
                        TextView tvDialogStatus = (TextView) ViewBindings.findChildViewById(rootView, R.id.tvDialogStatus);
                        if (tvDialogStatus != null) {
                            id = R.id.tvDialogTitle;
                            TextView tvDialogTitle = (TextView) ViewBindings.findChildViewById(rootView, R.id.tvDialogTitle);
                            if (tvDialogTitle != null) {
                                id = R.id.tvDialogTranscript;
                                TextView tvDialogTranscript = (TextView) ViewBindings.findChildViewById(rootView, R.id.tvDialogTranscript);
                                if (tvDialogTranscript != null) {
                                    // The root is cast to LinearLayout only after all lookups
                                    // succeed, so a wrongly typed root fails here with a
                                    // ClassCastException.
                                    return new ActivityVoiceRecognitionBinding((LinearLayout) rootView, btnDialogCancel, btnDialogDone, btnDialogMic, dialogGlow, tvDialogStatus, tvDialogTitle, tvDialogTranscript);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reports the missing view by its full resource name, for example
        // "com.gardefen.remotemic:id/dialogGlow".
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
