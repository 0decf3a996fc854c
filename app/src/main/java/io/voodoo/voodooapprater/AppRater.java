/*
 * Shows a non-cancelable star-rating dialog and reports the user's choice to Unity through
 * UnitySendMessage, addressed to an object named by TAG. The positive button stays disabled until
 * the rating is at least one star. Its click sends the rounded rating as a string, and the neutral
 * button sends an empty string.
 */
package io.voodoo.voodooapprater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

public class AppRater
{
    private static String TAG = "VoodooAppRater";
    public static void Show(Context context, Activity activity, String title, String message, String okButton, String noButton)
    {
        // The package name is used only to look up the application icon.
        final String packageName = context.getPackageName();
        final AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.VoodooRatingDialog);
        builder.setTitle(title);
        builder.setCancelable(false);
        // If the icon lookup throws, the exception is swallowed and the dialog is shown without an
        // icon.
        try
        {
            builder.setIcon(context.getPackageManager().getApplicationIcon(packageName));
        }
        catch(Exception e)
        {
        }

        LayoutInflater inflater =  activity.getLayoutInflater();
        View rateDialogView = inflater.inflate(R.layout.rating_bar_layout,null);
        builder.setView(rateDialogView);
        final RatingBar ratingBar = rateDialogView.findViewById(R.id.rating);

        final TextView messageText = rateDialogView.findViewById(R.id.message);
        messageText.setText(message);

        builder.setPositiveButton(okButton, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // The float rating is rounded and sent as text; for example, 3.5 becomes "4".
                UnityPlayer.UnitySendMessage(TAG,"OnPositiveButtonClick",""+Math.round(ratingBar.getRating()));
            }
        });

        builder.setNeutralButton(noButton, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog,int which)
            {
                // This message carries no rating, so Unity receives an empty payload.
                UnityPlayer.UnitySendMessage(TAG,"OnNeutralButtonClick","");
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
        // getButton can return null before the dialog is shown, so disabling must come after
        // show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener()
        {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
            {
                // A rating cleared to 0 disables the button again, so any rating of one star or
                // more enables it.
                if(rating >= 1)
                {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }
                else
                {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }
        });
    }
}
