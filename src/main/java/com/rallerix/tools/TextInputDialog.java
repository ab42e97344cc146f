/*
 * A name-entry dialog built on EditTextDialogBuilder. It starts with the given text, or empty text
 * for null, and hides the hint view. Both buttons are routed to onButtonClick: cancel cancels the
 * dialog, and confirm passes the field's current text to the InputConfirmListener, if setListener
 * has set one.
 */
package com.rallerix.tools;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AutoCompleteTextView;

import pl.rallerix.wicar.R;

public class TextInputDialog extends EditTextDialogBuilder implements EditTextDialogBuilder
		.OnEditTextButtonListener {

	private InputConfirmListener listener = null;

	public TextInputDialog(Context context, String oldName) {
		super(context);

		// oldName is an empty string by default
		if (oldName == null) oldName = "";

		getHintView().setVisibility(View.GONE);

		getEditText().setText(oldName);

		setTitle(R.string.wpisz_nazwe);  // dialog title

		setNegativeButton(android.R.string.cancel, this);  // cancel button
		// This overload registers this dialog as the click handler, so the confirm button reaches
		// onButtonClick.
		setPositiveButton(android.R.string.ok);  // confirm button
	}

	public TextInputDialog setListener(InputConfirmListener listener) {
		this.listener = listener;
		return this;
	}

	public TextInputDialog setPositiveButton(int textId) {
		super.setPositiveButton(textId, this);
		return this;
	}

	@Override
	public void onButtonClick(DialogInterface dialogInterface,
	                          AutoCompleteTextView editText,
	                          int which) {
		switch (which) {
			case DialogInterface.BUTTON_NEGATIVE:  // cancel
				dialogInterface.cancel();
				break;
			case DialogInterface.BUTTON_POSITIVE:  // confirm
				// With no listener set, confirm does nothing here. The text is read from
				// getEditText(), not from the editText parameter.
				if (listener != null)
					listener.onConfirm(dialogInterface, getEditText().getText().toString(), which);
				break;
		}
	}

	public interface InputConfirmListener {
		void onConfirm(DialogInterface dialogInterface, String input, int which);
	}

}
