/*
 * AlertDialog builder built around an inflated layout with an autocomplete text field and a hint
 * view. Each button hands the dialog and the field to its own listener, and the dialog never
 * closes by itself. The set*Button methods store a listener and register an empty placeholder, so
 * that AlertDialog creates the button. show() then replaces every button's click handler, which
 * bypasses AlertDialog's automatic dismiss, so listeners must dismiss the dialog themselves.
 * Buttons must be set before show() for their handlers to be attached.
 */
package com.rallerix.tools;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import pl.rallerix.wicar.R;

public class EditTextDialogBuilder extends AlertDialog.Builder {
    private AutoCompleteTextView editText;
    private TextView hintView;
    private View contentView;
    /**
     * A null listener means that button does nothing and the dialog stays open.
     */
    private OnEditTextButtonListener positiveListener = null;
    private OnEditTextButtonListener negativeListener = null;
    private OnEditTextButtonListener neutralListener = null;

    public EditTextDialogBuilder(Context context) {
        super(context);

        contentView = LayoutInflater.from(context).inflate(
                R.layout.dialog_edittext_with_info, null, false);
        hintView = contentView.findViewById(R.id.hint);

        editText = contentView.findViewById(R.id.editText);
        // Tapping the content area outside the field clears the field's error.
        contentView.setOnClickListener(view -> clearError(view));
        setView(contentView);
    }

    private void onPositiveClick(AlertDialog dialog, View buttonView) {
        if (positiveListener != null) {
            positiveListener.onButtonClick(dialog, getEditText(),
                    DialogInterface.BUTTON_POSITIVE);
        }
    }

    private void onNeutralClick(AlertDialog dialog, View buttonView) {
        if (neutralListener != null) {
            neutralListener.onButtonClick(dialog, getEditText(),
                    DialogInterface.BUTTON_NEUTRAL);
        }
    }

    private void onNegativeClick(AlertDialog dialog, View buttonView) {
        if (negativeListener != null) {
            negativeListener.onButtonClick(dialog, getEditText(),
                    DialogInterface.BUTTON_NEGATIVE);
        }
    }

    private void clearError(View view) {
        editText.setError(null);
    }

    public EditTextDialogBuilder setNegativeButton(int textId,
                                                   OnEditTextButtonListener listener) {
        negativeListener = listener;
        // This placeholder does nothing. Clicks are routed to the stored listener by the handlers
        // set in show().
        super.setNegativeButton(textId, (dialogInterface, i) -> {

        });
        return this;
    }

    public EditTextDialogBuilder setNeutralButton(int textId,
                                                  OnEditTextButtonListener listener) {
        neutralListener = listener;
        // Same pattern as the negative button: the empty placeholder only makes AlertDialog create
        // the button.
        super.setNeutralButton(textId, (dialogInterface, i) -> {

        });
        return this;
    }

    public EditTextDialogBuilder setPositiveButton(int textId,
                                                   OnEditTextButtonListener listener) {
        // The listener is read at click time, so it can be changed after show() as long as the button
        // was created.
        positiveListener = listener;
        super.setPositiveButton(textId, (dialogInterface, i) -> {

        });
        return this;
    }

    @Override
    public EditTextDialogBuilder setTitle(int messageId) {
        super.setTitle(messageId);
        return this;
    }

    @Override
    public EditTextDialogBuilder setTitle(CharSequence message) {
        super.setTitle(message);
        return this;
    }

    @Override
    public AlertDialog show() {
        // Buttons exist only after the dialog is shown. Swapping their click listeners here stops
        // AlertDialog's own handler, and with it the automatic dismiss, from running.
        final AlertDialog dialog = super.show();

        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // getButton returns null for a button that was never set, so that button gets no handler.
        if (positiveButton != null) {
            positiveButton.setOnClickListener(view -> onPositiveClick(dialog, view));
        }
        Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        if (neutralButton != null) {
            neutralButton.setOnClickListener(view -> onNeutralClick(dialog, view));
        }
        Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (negativeButton != null) {
            negativeButton.setOnClickListener(view -> onNegativeClick(dialog, view));
        }

        return dialog;
    }

    public AutoCompleteTextView getEditText() {
        return editText;
    }

    public TextView getHintView() {
        return hintView;
    }

    public View getContentView() {
        return contentView;
    }

    /**
     * whichButton is one of DialogInterface.BUTTON_POSITIVE, BUTTON_NEUTRAL or BUTTON_NEGATIVE.
     */
    public interface OnEditTextButtonListener {
        void onButtonClick(DialogInterface dialog,
                           AutoCompleteTextView editText, int whichButton);
    }
}
