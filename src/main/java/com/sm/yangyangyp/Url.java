package com.sm.yangyangyp;

/**
 * The backend's root, ending in "/". It points at the stand-in in stubs/ on this machine; a run or
 * test sets it to its own server.
 */
public class Url {

    public static String BaseUrl = "http://localhost:8080/";
}
