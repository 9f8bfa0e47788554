// Stand-in for a Cast device and Google Play services: offline, no real Play services behind it.
package com.google.android.gms.common.api;

/** Names an API (such as Cast.API) that a GoogleApiClient is built with; O is its options type. */
public final class Api<O>
{
}
