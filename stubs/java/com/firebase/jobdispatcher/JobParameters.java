/*
 * Stand-in for Firebase JobDispatcher's JobParameters, not the real library (which is not served
 * here). The client reads no member of it.
 */
package com.firebase.jobdispatcher;

public interface JobParameters
{
}
