package com.pribetro.providers.uploads;

/** Switches for the upload code's logging. */
public class Constants {
    /** Logs each upload's main steps. */
    public static final boolean LOGV = false;
    /** Also logs each step of the requests. */
    public static final boolean LOGVV = false;
}
