/*
 * Styles Material snackbars. Each static helper changes one part of the given snackbar and returns
 * it, and SnackbarBuilder stores optional settings and applies them all in build. A null boxed
 * field means that setting is left unchanged.
 */
package com.rallerix.tools;

import android.content.Context;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import androidx.core.content.ContextCompat;

import pl.rallerix.wicar.R;

public class SnackbarUtils {

	public static class SnackbarBuilder {
		private Integer background = null;
		private Integer textColor = null;
		private Integer maxLines = null;
		private boolean singleLine = true;
		private boolean dismissible = true;
		private Snackbar snackbar;

		public SnackbarBuilder(Snackbar snackbar) {
			this.snackbar = snackbar;
		}

		/**
		 * Settings are applied in a fixed order, and single-line mode always comes last, with true
		 * as the default, so it acts after any maxLines value.
		 */
		public Snackbar build() {
			Snackbar s = snackbar;
			if (background != null) {
				s = SnackbarUtils.setBackground(s, background);
			}
			if (textColor != null) {
				s = SnackbarUtils.setTextColor(s, textColor);
			}
			if (maxLines != null) {
				s = SnackbarUtils.setMaxLines(s, maxLines);
			}
			// Only a non-dismissible builder changes the duration; otherwise the snackbar keeps
			// the duration it was created with.
			if (!dismissible) {
				s.setDuration(Snackbar.LENGTH_INDEFINITE);
			}
			s = SnackbarUtils.setSingleLine(s, singleLine);
			return s;
		}

		public SnackbarBuilder setBackground(int background) {
			this.background = background;
			return this;
		}

		public SnackbarBuilder setBackgroundRes(Context context, int colorId) {
			return setBackground(ContextCompat.getColor(context, colorId));
		}

		/**
		 * Sets the accent background and the message text color in one call.
		 */
		public SnackbarBuilder applyDefaultStyle(Context context) {
			return setBackgroundRes(context, R.color.colorAccent)
					.setTextColorRes(context, R.color.colorTextKomunikatu);
		}

		public SnackbarBuilder setSingleLine(boolean singleLine) {
			this.singleLine = singleLine;
			return this;
		}

		/**
		 * false keeps the snackbar up until the user dismisses it or taps its action.
		 */
		public SnackbarBuilder setDismissible(boolean dismissible) {
			this.dismissible = dismissible;
			return this;
		}

		public SnackbarBuilder setTextColor(int textColor) {
			this.textColor = textColor;
			return this;
		}

		public SnackbarBuilder setTextColorRes(Context context, int colorId) {
			return setTextColor(ContextCompat.getColor(context, colorId));
		}

		public void show() {
			this.build().show();
		}
	}

	public static Snackbar setBackground(Snackbar s, int background) {
		s.getView().setBackgroundColor(background);
		return s;
	}

	public static Snackbar setTextColor(Snackbar s, int color) {
		// The same color is used for the action button text and for the message text.
		s.setActionTextColor(color);
		// These helpers cast the snackbar's root view to SnackbarLayout and find the message
		// TextView by the Material id snackbar_text.
		Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) s.getView();
		TextView v = (TextView) layout.findViewById(R.id.snackbar_text);
		v.setTextColor(color);
		return s;
	}

	public static Snackbar setMaxLines(Snackbar s, int maxLines) {
		Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) s.getView();
		TextView v = (TextView) layout.findViewById(R.id.snackbar_text);
		v.setMaxLines(maxLines);
		return s;
	}

	public static Snackbar setSingleLine(Snackbar s, boolean singleLine) {
		Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) s.getView();
		TextView v = (TextView) layout.findViewById(R.id.snackbar_text);
		v.setSingleLine(singleLine);
		return s;
	}

}
