package com.facebook.android;

/** Stand-in for the Facebook sign-in service's dialog error, which ZtConnect's listener takes. */
public class DialogError extends Exception
{
}
