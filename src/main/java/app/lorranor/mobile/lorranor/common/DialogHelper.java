/*
 * Static helpers that each build an AlertDialog on the given Context and show it at once,
 * returning nothing to the caller.
 */
package app.lorranor.mobile.lorranor.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogHelper {
    //DialogBox: one button
    public static void makeOneBtnDialog(Context context, String btnName, String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Not cancelable by the back key or an outside touch, so the single button, which only
        // cancels the dialog, is the way to close it.
        builder.setMessage(message)
                .setCancelable(false)
                .setNegativeButton(btnName, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();

        alert.show();
    }

    /**
     * Title and both buttons are always set; a null listener still shows its button, which then
     * just closes the dialog.
     */
    public static void showDialog(Context context, String message, String title, String positive, String negative, final DialogInterface.OnClickListener listenerPositive, final DialogInterface.OnClickListener listenerNegative) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setPositiveButton(positive, listenerPositive);
        builder.setNegativeButton(negative, listenerNegative);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Like showDialog but with no title and no negative button; this dialog stays cancelable.
     */
    public static void showDialogOnlyPositive(Context context, String message, String positive, final DialogInterface.OnClickListener listenerPositive){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(positive, listenerPositive);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
