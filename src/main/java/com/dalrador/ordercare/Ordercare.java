package com.dalrador.ordercare;

import com.google.gson.Gson;

/**
 * App-wide shared objects.
 */
public class Ordercare {
    /**
     * One Gson instance for the screens that pass the account between them as JSON.
     */
    public static final Gson mGson = new Gson();
}
