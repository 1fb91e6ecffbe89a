/*
 * Builds a dialog that cannot be cancelled, with three buttons, and reports which button was
 * pressed back to Unity. The caller supplies every text, and the dialog is shown at once. All
 * three buttons send the same Unity message, so the Unity side can tell them apart only by the
 * code string each one passes.
 */
package com.syrenor.androidalert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

//shows the terms pop up and reports the pressed button back to unity.
public class AndroidAlert
{
    public static void ShowTermsPopUp(Context activity, String title, String message, String positiveButton,String negativeButton, String neutralButton)
    {
        AlertDialog.Builder builder;
        // On Lollipop and later the Material light alert theme is applied explicitly; older
        // devices keep the builder's default theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
        }
        else
        {
            builder = new AlertDialog.Builder(activity);
        }
        // Create the alert.
        builder.setTitle(title)
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(positiveButton, new DialogInterface.OnClickListener()
                {
                    // UnitySendMessage calls TermsPopUpCallback on the GameObject named
                    // TermsPopUp. The string argument is "0" for the positive button, "1" for the
                    // negative button and "2" for the neutral button.
                    public void onClick(DialogInterface dialog, int id)
                    {
                        UnityPlayer.UnitySendMessage("TermsPopUp", "TermsPopUpCallback", "0");
                    }
                })
                .setNegativeButton(negativeButton, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        UnityPlayer.UnitySendMessage("TermsPopUp", "TermsPopUpCallback", "1");
                    }
                })
                .setNeutralButton(neutralButton, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        UnityPlayer.UnitySendMessage("TermsPopUp", "TermsPopUpCallback", "2");
                    }
                })
                .show();
    }
}
