/*
 * Builds picture-in-picture parameters with a fixed 16:9 ratio and three media control actions. It
 * applies them to an activity either on entering picture-in-picture or as a later refresh. Each
 * action is a broadcast PendingIntent limited to this app's package, with action
 * PictureInPictureModule.ACTION_MEDIA_CONTROL and the control type as an extra: 1 rewind, 2 play
 * or pause, 3 fast-forward. The middle action's icon and title follow the playing flag, so the
 * params must be rebuilt whenever playback state changes.
 */
package com.peldevia.pip;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.util.Rational;

import java.util.ArrayList;
import java.util.List;

abstract class PipParamsHelper {
    private static PictureInPictureParams buildParams(
            Context context,
            boolean playing) {
        PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder()
                .setAspectRatio(new Rational(16, 9));
        builder.setActions(buildActions(context, playing));
        return builder.build();
    }

    private static RemoteAction createControlAction(
            Context context,
            int controlType,
            int iconResId,
            String title) {
        Intent intent = new Intent(PictureInPictureModule.ACTION_MEDIA_CONTROL)
                .setPackage(context.getPackageName())
                .putExtra(PictureInPictureModule.EXTRA_CONTROL_TYPE, controlType);
        // The control type doubles as the request code. Intents that differ only in extras would
        // otherwise share one PendingIntent, and FLAG_UPDATE_CURRENT would then overwrite that
        // shared PendingIntent's extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                controlType,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        return new RemoteAction(
                Icon.createWithResource(context, iconResId),
                title,
                title,
                pendingIntent
        );
    }

    private static List<RemoteAction> buildActions(Context context, boolean playing) {
        List<RemoteAction> actions = new ArrayList<>();
        actions.add(createControlAction(
                context,
                1,
                android.R.drawable.ic_media_rew,
                "后退15秒"
        ));
        actions.add(createControlAction(
                context,
                2,
                playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                playing ? "暂停" : "播放"
        ));
        actions.add(createControlAction(
                context,
                3,
                android.R.drawable.ic_media_ff,
                "前进15秒"
        ));
        return actions;
    }

    static boolean enterPipMode(Activity activity, boolean playing) {
        return activity.enterPictureInPictureMode(buildParams(activity, playing));
    }

    static void updatePipParams(Activity activity, boolean playing) {
        // An IllegalStateException from the platform is swallowed, so a refresh that cannot be
        // applied is silent to the caller.
        try {
            activity.setPictureInPictureParams(buildParams(activity, playing));
        } catch (IllegalStateException ignored) {
        }
    }
}
