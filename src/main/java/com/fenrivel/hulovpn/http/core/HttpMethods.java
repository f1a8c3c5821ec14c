/*
 * Names the HTTP request methods a request can use.
 */
package com.fenrivel.hulovpn.http.core;

public enum HttpMethods {
    GET,
    HEAD,
    TRACE,
    OPTIONS,
    DELETE,
    PUT,
    POST,
    PATCH
}
