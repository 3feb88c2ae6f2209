package com.fw.gps.anytracking.activity;

import android.app.Activity;

/**
 * The screen a voice notification opens. Its content belongs to the rest of the app; here it is
 * registered so that the notification's intent resolves.
 */
public class VoiceComm extends Activity {
}
