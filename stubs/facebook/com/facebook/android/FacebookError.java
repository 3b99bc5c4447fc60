package com.facebook.android;

/** Stand-in for the Facebook sign-in service's error, which ZtConnect's listener takes. */
public class FacebookError extends RuntimeException
{
}
