/*
 * Checked exception carrying a message for a failed HTTP request.
 */
package com.fenrivel.hulovpn.http.exception;

/**
 * 类描述: http请求出错设置
 *
 */
public class ServerHttpException extends Exception{
    public ServerHttpException(String message) {
        super(message);
    }
}
