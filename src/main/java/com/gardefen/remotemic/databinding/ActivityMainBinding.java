/*
 * Gives typed access to the views of the main activity layout. inflate turns
 * R.layout.activity_main into a view tree and passes its root to bind. bind looks up every
 * required child by id and either builds an instance holding all of them or throws, naming the
 * first id it could not find. Because the private constructor is called only from bind after each
 * lookup succeeded, every public view field of an instance is non-null. The root is reachable both
 * through getRoot and through the public rootLayout field, and both point to the same object.
 */
package com.gardefen.remotemic.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.gardefen.remotemic.R;

public final class ActivityMainBinding implements ViewBinding {
    public final LinearLayout actionButtonsRow;
    public final View actionDivider;
    public final LinearLayout bottomVoiceSection;
    /**
     * A plain TextView used in the button role, unlike btnCopyText and btnSendToMac, which are
     * MaterialButtons.
     */
    public final TextView btnClearText;
    public final MaterialButton btnCopyText;
    /**
     * The mic control is a FrameLayout, not a Button, so click or touch listeners go on this
     * container rather than on ivMicIcon inside it.
     */
    public final FrameLayout btnMic;
    public final ImageButton btnOpenLogs;
    public final MaterialButton btnSendToMac;
    public final EditText etTranscript;
    public final LinearLayout headerLayout;
    public final ImageView ivMicIcon;
    public final LinearLayout layoutStatus;
    public final LinearLayout mainBoxCard;
    public final FrameLayout micContainer;
    /**
     * Set from the root view itself in bind, so this is the same object getRoot returns, not a
     * separate child.
     */
    public final ConstraintLayout rootLayout;
    /**
     * Kept private and exposed only through getRoot, which the ViewBinding interface requires.
     */
    private final ConstraintLayout rootView;
    public final View statusIndicator;
    public final LinearLayout topBoxBar;
    public final TextView tvCharCount;
    public final TextView tvInstruction;
    public final TextView tvMacStatus;
    public final TextView tvSubtitle;
    public final TextView tvTitle;
    public final View viewGlow;

    /**
     * Private, so bind is the only way to create an instance. The parameter order must match the
     * argument list in bind's constructor call, because many parameters share a type and a swap
     * would still compile.
     */
    private ActivityMainBinding(ConstraintLayout rootView, LinearLayout actionButtonsRow, View actionDivider, LinearLayout bottomVoiceSection, TextView btnClearText, MaterialButton btnCopyText, FrameLayout btnMic, ImageButton btnOpenLogs, MaterialButton btnSendToMac, EditText etTranscript, LinearLayout headerLayout, ImageView ivMicIcon, LinearLayout layoutStatus, LinearLayout mainBoxCard, FrameLayout micContainer, ConstraintLayout rootLayout, View statusIndicator, LinearLayout topBoxBar, TextView tvCharCount, TextView tvInstruction, TextView tvMacStatus, TextView tvSubtitle, TextView tvTitle, View viewGlow) {
        this.rootView = rootView;
        this.actionButtonsRow = actionButtonsRow;
        this.actionDivider = actionDivider;
        this.bottomVoiceSection = bottomVoiceSection;
        this.btnClearText = btnClearText;
        this.btnCopyText = btnCopyText;
        this.btnMic = btnMic;
        this.btnOpenLogs = btnOpenLogs;
        this.btnSendToMac = btnSendToMac;
        this.etTranscript = etTranscript;
        this.headerLayout = headerLayout;
        this.ivMicIcon = ivMicIcon;
        this.layoutStatus = layoutStatus;
        this.mainBoxCard = mainBoxCard;
        this.micContainer = micContainer;
        this.rootLayout = rootLayout;
        this.statusIndicator = statusIndicator;
        this.topBoxBar = topBoxBar;
        this.tvCharCount = tvCharCount;
        this.tvInstruction = tvInstruction;
        this.tvMacStatus = tvMacStatus;
        this.tvSubtitle = tvSubtitle;
        this.tvTitle = tvTitle;
        this.viewGlow = viewGlow;
    }

    /**
     * Narrows the ViewBinding return type to ConstraintLayout, which works because bind casts the
     * root to that type.
     */
    @Override
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    /**
     * Inflates with no parent and without attaching. The root's layout parameters are therefore
     * not resolved against any container, and the caller must place the returned root itself.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent is passed to LayoutInflater.inflate only so the root's layout parameters can be built
     * for that container. Attaching is done separately, so parent must be non-null whenever
     * attachToParent is true, or addView fails.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after addView, so if a required view is missing, the exception is thrown while
        // the root is already attached to parent.
        return bind(root);
    }

    /**
     * Before each lookup, id is set to the id about to be searched. The nested ifs continue only
     * while lookups succeed, so on the first null lookup control falls through to the throw with
     * id still naming the missing view. For example, if etTranscript is absent, the eight views
     * before it are found, id equals R.id.etTranscript, and none of the later lookups run.
     */
    public static ActivityMainBinding bind(View rootView) {
        int id = R.id.actionButtonsRow;
        LinearLayout actionButtonsRow = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.actionButtonsRow);
        if (actionButtonsRow != null) {
            id = R.id.actionDivider;
            View actionDivider = ViewBindings.findChildViewById(rootView, R.id.actionDivider);
            if (actionDivider != null) {
                id = R.id.bottomVoiceSection;
                LinearLayout bottomVoiceSection = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.bottomVoiceSection);
                if (bottomVoiceSection != null) {
                    id = R.id.btnClearText;
                    TextView btnClearText = (TextView) ViewBindings.findChildViewById(rootView, R.id.btnClearText);
                    if (btnClearText != null) {
                        id = R.id.btnCopyText;
                        MaterialButton btnCopyText = (MaterialButton) ViewBindings.findChildViewById(rootView, R.id.btnCopyText);
                        if (btnCopyText != null) {
                            id = R.id.btnMic;
                            FrameLayout btnMic = (FrameLayout) ViewBindings.findChildViewById(rootView, R.id.btnMic);
                            if (btnMic != null) {
                                id = R.id.btnOpenLogs;
                                ImageButton btnOpenLogs = (ImageButton) ViewBindings.findChildViewById(rootView, R.id.btnOpenLogs);
                                if (btnOpenLogs != null) {
                                    id = R.id.btnSendToMac;
                                    MaterialButton btnSendToMac = (MaterialButton) ViewBindings.findChildViewById(rootView, R.id.btnSendToMac);
                                    if (btnSendToMac != null) {
                                        id = R.id.etTranscript;
                                        EditText etTranscript = (EditText) ViewBindings.findChildViewById(rootView, R.id.etTranscript);
                                        if (etTranscript != null) {
                                            id = R.id.headerLayout;
                                            LinearLayout headerLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.headerLayout);
                                            if (headerLayout != null) {
                                                id = R.id.ivMicIcon;
                                                ImageView ivMicIcon = (ImageView) ViewBindings.findChildViewById(rootView, R.id.ivMicIcon);
                                                if (ivMicIcon != null) {
                                                    id = R.id.layoutStatus;
                                                    LinearLayout layoutStatus = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.layoutStatus);
                                                    if (layoutStatus != null) {
                                                        id = R.id.mainBoxCard;
                                                        LinearLayout mainBoxCard = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.mainBoxCard);
                                                        if (mainBoxCard != null) {
                                                            id = R.id.micContainer;
                                                            FrameLayout micContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, R.id.micContainer);
                                                            if (micContainer != null) {
                                                                // rootLayout is not looked up: it is rootView cast
                                                                // directly. A root of any other type fails here with
                                                                // a ClassCastException rather than the missing-view
                                                                // exception, and that happens before the later
                                                                // lookups run.
                                                                ConstraintLayout rootLayout = (ConstraintLayout) rootView;
                                                                id = R.id.statusIndicator;
                                                                View statusIndicator = ViewBindings.findChildViewById(rootView, R.id.statusIndicator);
                                                                if (statusIndicator != null) {
                                                                    id = R.id.topBoxBar;
                                                                    LinearLayout topBoxBar = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.topBoxBar);
                                                                    if (topBoxBar != null) {
                                                                        id = R.id.tvCharCount;
                                                                        TextView tvCharCount = (TextView) ViewBindings.findChildViewById(rootView, R.id.tvCharCount);
                                                                        if (tvCharCount != null) {
                                                                            id = R.id.tvInstruction;
                                                                            TextView tvInstruction = (TextView) ViewBindings.findChildViewById(rootView, R.id.tvInstruction);
                                                                            if (tvInstruction != null) {
                                                                                id = R.id.tvMacStatus;
                                                                                TextView tvMacStatus = (TextView) ViewBindings.findChildViewById(rootView, R.id.tvMacStatus);
                                                                                if (tvMacStatus != null) {
                                                                                    id = R.id.tvSubtitle;
                                                                                    TextView tvSubtitle = (TextView) ViewBindings.findChildViewById(rootView, R.id.tvSubtitle);
                                                                                    if (tvSubtitle != null) {
                                                                                        id = R.id.tvTitle;
                                                                                        TextView tvTitle = (TextView) ViewBindings.findChildViewById(rootView, R.id.tvTitle);
                                                                                        if (tvTitle != null) {
                                                                                            id = R.id.viewGlow;
                                                                                            View viewGlow = ViewBindings.findChildViewById(rootView, R.id.viewGlow);
                                                                                            if (viewGlow != null) {
                                                                                                // Reached only when all 22 lookups returned
                                                                                                // non-null, so the instance never holds a null view
                                                                                                // field.
                                                                                                return new ActivityMainBinding((ConstraintLayout) rootView, actionButtonsRow, actionDivider, bottomVoiceSection, btnClearText, btnCopyText, btnMic, btnOpenLogs, btnSendToMac, etTranscript, headerLayout, ivMicIcon, layoutStatus, mainBoxCard, micContainer, rootLayout, statusIndicator, topBoxBar, tvCharCount, tvInstruction, tvMacStatus, tvSubtitle, tvTitle, viewGlow);
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // getResourceName returns the full "package:type/entry" form, so a missing viewGlow is
        // reported as "com.gardefen.remotemic:id/viewGlow" rather than as a raw number.
        String missingId = rootView.getResources().getResourceName(id);
        // Throwing instead of returning null means callers never receive a partly bound object and
        // need no null check on the result.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
