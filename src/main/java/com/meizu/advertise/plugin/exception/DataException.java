/*
 * Volley error for bad data; the given text is wrapped in brackets after "data error".
 */
package com.meizu.advertise.plugin.exception;

import com.android.volley.VolleyError;

public class DataException extends VolleyError {

    public DataException(String message) {
        super("data error[" + message + "]");
    }
}
