package com.sm.yangyangyp.utils;

import com.google.gson.Gson;

public class GsonUtils {

    private static final Gson gson = new Gson();

    /**
     * Parses a JSON body; a body that does not parse throws JsonSyntaxException.
     */
    public static <T> T GsonToBean(String json, Class<T> cls) {
        return gson.fromJson(json, cls);
    }
}
