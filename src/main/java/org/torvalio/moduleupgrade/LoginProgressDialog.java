/*
 * Shows a ProgressDialog with the view_login_loading layout. Touching outside never dismisses it.
 * The four-argument constructor can hide its progress bar.
 */
package org.torvalio.moduleupgrade;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

public class LoginProgressDialog extends ProgressDialog {

	private String message = null;
	private ProgressBar progressBar;
	/**
	 * Read in onCreate, which runs on the first show, so it must be set before show; the
	 * constructors set it.
	 */
	boolean isShowProgressBar = true;

	public LoginProgressDialog(Context context) {
		super(context);
		initDialog();
		message = "";
	}

	public LoginProgressDialog(Context context, String message) {
		super(context);
		this.message = message;
		setCancelable(true);
		initDialog();
	}

	public LoginProgressDialog(Context context, String message, String title, boolean isShowProgressBar) {
		super(context);
		initDialog();
		this.message = message;
		this.isShowProgressBar = isShowProgressBar;
		// With cancelable true, the Back key still cancels the dialog even though outside touches
		// do not.
		setCancelable(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_login_loading);
		progressBar = findViewById(R.id.pg_progress);
		// Hidden with GONE, so the layout leaves no space for the bar.
		if (!isShowProgressBar)
			progressBar.setVisibility(View.GONE);
	}

	private void initDialog() {
		setCanceledOnTouchOutside(false);
		WindowManager m = getWindow().getWindowManager();
		m.getDefaultDisplay();
		getWindow().getAttributes();
	}

}
