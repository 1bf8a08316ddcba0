/*
 * Launcher activity built on GBox3 that starts GameSDK and passes build settings to the native
 * layer. onCreate hands GameSDK the activity before init, then sends one semicolon-separated
 * string to GBox3Lib.defineEve. That string holds a fixed pack version, the src.cfg value and the
 * manifest "define" meta-data. Each lifecycle, result, permission and intent override calls the
 * superclass first and then the matching GameSDK method.
 */
package com.zenranex.lmzy;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.android.gbox3.GBox3;
import com.android.gbox3.GBox3Lib;
import com.zenranex.sdk.GameSDK;

public class MainActivity extends GBox3 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameSDK.onCreate(this, savedInstanceState);
        GameSDK.init();
        String src = LmzyUtil.getSrcCfg(this);
        // Drops the fixed prefix, e.g. "APKSRC = abc" becomes "abc". A missing, unreadable or
        // shorter config gives "".
        src = src == null || src.length() < "APKSRC = ".length() ? "" : src.substring("APKSRC = ".length());

        String value = LmzyUtil.getMetaData(this,"define");
        // With src "abc" and meta-data "X=1" this sends "_APKPACKVERSION=3216;APKSRC=abc;X=1". An
        // empty src still leaves "APKSRC=;", and a null meta-data value appends the text "null".
        GBox3Lib.defineEve("_APKPACKVERSION=3216"+";APKSRC="+src+";"+value);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Runs for every back-key event dispatched, and the event still goes on to super
        // afterwards.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            GameSDK.exit();
        }
        return super.dispatchKeyEvent(event);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GameSDK.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        GameSDK.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        GameSDK.onNewIntent(intent);
    }
    @Override
    protected void onResume() {
        super.onResume();
        GameSDK.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        GameSDK.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        GameSDK.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        GameSDK.onRestart();
    }

    @Override
    public void onStop() {
        super.onStop();
        GameSDK.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // GameSDK is told last, after GBox3 has run its own destroy work.
        GameSDK.onDestroy();
    }
}
