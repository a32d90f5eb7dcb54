/*
 * Lets any row type that carries a user id reuse the columns from LoginUserColumns.
 */
package com.raldefen.realfire.internal.reports.loginhistory;

public interface HasUserId {

    String getUserId();

}
