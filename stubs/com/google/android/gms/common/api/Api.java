// Stand-in for Google Play Services (a device service, not served by any registry): the handle of
// an API that a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api {
}
