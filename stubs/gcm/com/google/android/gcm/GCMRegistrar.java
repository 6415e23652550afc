/*
 * Stand-in for the GCM client library and the push service behind it, which no registry here
 * serves: the registrar hands out a registration id and, as the push service would, delivers the
 * registration and message intents to the app's GCMIntentService.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/** Registers the app with its sender ids. */
public final class GCMRegistrar {

    private GCMRegistrar() {
    }

    private static Intent toService(Context context) {
        return new Intent(GCMBaseIntentService.ACTION_REGISTRATION)
                .setClassName(context, context.getPackageName() + ".GCMIntentService");
    }

    /** The same app and sender ids always get the same registration id. */
    public static void register(Context context, String... senderIds) {
        Intent result = toService(context);
        // An empty sender list gets an INVALID_SENDER error intent here, whereas the library's
        // register throws IllegalArgumentException instead.
        if (senderIds.length == 0 || Arrays.asList(senderIds).contains(null)) {
            result.putExtra(GCMBaseIntentService.EXTRA_ERROR, "INVALID_SENDER");
        } else {
            String id = UUID.nameUUIDFromBytes((context.getPackageName() + Arrays.toString(senderIds))
                    .getBytes(StandardCharsets.UTF_8)).toString();
            result.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, id);
        }
        context.startService(result);
    }
}
