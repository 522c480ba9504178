/*
 * Marker subtype with no constructors of its own, so it only gets the implicit one, which calls
 * the no-argument parent and ends up with DefaultError.
 */
package com.syronor.knowction.http.exception;

public class TokenExpiredException extends OkHttpException {
}
