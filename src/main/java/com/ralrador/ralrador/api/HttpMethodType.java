/*
 * Defines two request method constants, GET and POST, declared in that order.
 */
package com.ralrador.ralrador.api;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum HttpMethodType {
    GET,
    POST;

    private static final EnumEntries<HttpMethodType> $ENTRIES = EnumEntriesKt.enumEntries(values());
}
