// Stand-in for the Tencent X5 (TBS) SDK's TbsVideo: plays through the app's VideoActivity (the activity of this
// package answering the PLAY action), which shows the video with android.widget.VideoView.
package com.tencent.smtt.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class TbsVideo {
    public static final String ACTION_PLAY = "com.tencent.smtt.tbs.video.PLAY";

    private static Intent playIntent(Context context) {
        Intent intent = new Intent(ACTION_PLAY);
        intent.setPackage(context.getPackageName());
        return intent;
    }

    public static boolean canUseTbsPlayer(Context context) {
        return context.getPackageManager().resolveActivity(playIntent(context), 0) != null;
    }

    public static void openVideo(Context context, String videoUrl, Bundle extraData) {
        Intent intent = playIntent(context);
        intent.putExtra("videoUrl", videoUrl);
        if (extraData != null) intent.putExtra("extraData", extraData);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
