/*
 * Shows any failure of an ApiRequest as a Snackbar on the given view that stays until dismissed,
 * with a white retry action that sends the same request again; subclasses still supply onSuccess.
 */
package com.garberen.android.api;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;

import com.garberen.android.Application;
import com.niido.niidomd.R;

import org.json.JSONObject;

/**
 * Callback that shows failures in a Snackbar with a retry action.
 */
public abstract class RetrySnackbarCallback implements ApiRequest.Callback {
    private final View view;
    private final String defaultMessage;

    public RetrySnackbarCallback(View view) {
        this.view = view;
        // With no message resource there is no fallback text, so an empty failure message is
        // passed on unchanged.
        this.defaultMessage = null;
    }

    public RetrySnackbarCallback(View view, int messageRes) {
        this.view = view;
        this.defaultMessage = Application.getContext().getString(messageRes);
    }

    @Override
    public void onFailure(Integer status, String message, final ApiRequest request, JSONObject response) {
        final Context context = Application.getContext();

        // A null or empty server message is replaced by the resource text from the second
        // constructor.
        if (TextUtils.isEmpty(message)) message = this.defaultMessage;

        Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE)
            .setAction(R.string.retry, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retrying reruns the whole send() path, so the request's body, cache keys and
                    // cache flag are reused as they stand.
                    request.send();
                }
            })
            .setActionTextColor(ContextCompat.getColor(context, android.R.color.white))
            .show();
    }
}
