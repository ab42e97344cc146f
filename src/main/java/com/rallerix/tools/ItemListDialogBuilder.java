/*
 * Builder for a list-picking dialog with a fixed title plus Cancel and OK buttons, in which the
 * builder itself listens for clicks on both buttons and rows. An empty list shows a message
 * instead of rows, and setMessage is ignored once items exist, so a message and a list never
 * appear together. Tapping a row passes the item and its index to itemListener.
 */
package com.rallerix.tools;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import pl.rallerix.wicar.R;

public class ItemListDialogBuilder<T> extends AlertDialog.Builder implements
        DialogInterface.OnClickListener {
    /**
     * Called for OK when set; when it is null, OK only closes the dialog.
     */
    private DialogInterface.OnClickListener okListener = null;
    private OnItemChosenListener<T> itemListener = null;
    private ArrayList<T> items;

    public ItemListDialogBuilder(Context context, ArrayList<T> items) {
        super(context);
        // items must be set before any call below, because the overridden setMessage methods read it. Null
        // becomes an empty list.
        this.items = (items == null) ? new ArrayList<>() : items;

        setTitle(R.string.wybierz_ulubione);
        setNegativeButton(android.R.string.cancel, this);
        // Registers this builder as the OK listener, so OK goes through onClick to okListener.
        setOkButtonText(android.R.string.ok);

        if (this.items.size() == 0) {
            setMessage(R.string.brak_zdefiniowanych_elementow);
        } else {
            ArrayAdapter<T> adapter = new ArrayAdapter<>(getContext(),
                    android.R.layout.simple_list_item_1, this.items);
            setAdapter(adapter, this);
        }

    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Button constants are negative, so any non-negative i is a row position: tapping the
        // third row gives i = 2 and items.get(2).
        if (i == DialogInterface.BUTTON_POSITIVE) {
            if (okListener != null) {
                okListener.onClick(dialogInterface, i);
            }
        } else if (i == DialogInterface.BUTTON_NEGATIVE) {
            // cancel() fires any cancel listener and then closes the dialog.
            dialogInterface.cancel();
        } else if (i >= 0 && i < items.size()) {
            if (itemListener != null) {
                itemListener.onItemChosen(dialogInterface, items.get(i), i);
            }
        }
    }

    public ItemListDialogBuilder setItemListener(final OnItemChosenListener<T> listener) {
        this.itemListener = listener;
        return this;
    }

    @Override
    public ItemListDialogBuilder setMessage(int messageId) {
        if (items.size() == 0) {
            super.setMessage(messageId);
        }
        return this;
    }

    @Override
    public ItemListDialogBuilder setMessage(CharSequence message) {
        if (items.size() == 0) {
            super.setMessage(message);
        }
        return this;
    }

    public ItemListDialogBuilder setOkListener(final DialogInterface.OnClickListener listener) {
        this.okListener = listener;
        return this;
    }

    /**
     * Can be called again with another label, since it replaces the positive button while keeping
     * this builder as its listener.
     */
    public ItemListDialogBuilder setOkButtonText(int text) {
        super.setPositiveButton(text, this);
        return this;
    }

    public interface OnItemChosenListener<T> {
        void onItemChosen(DialogInterface dialogInterface, T item, int index);
    }
}
