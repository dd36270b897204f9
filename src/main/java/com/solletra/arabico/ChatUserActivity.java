package com.solletra.arabico;

import android.app.Activity;

/**
 * The chat with the user whose id comes in the extra "userIDvisited".
 */
public class ChatUserActivity extends Activity {
}
