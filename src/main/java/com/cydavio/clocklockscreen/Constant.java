/*
 * Holds one static, non-final string shared across the app.
 */
package com.cydavio.clocklockscreen;

public class Constant {

    //unlock_flage
    public static String LOCK_STATUS = "LockUnlock";
}
