/*
 * Builds a cancelable, untitled confirmation dialog from the confirm_dialog layout and styles its
 * texts and buttons with a font loaded from the app's assets. The caller supplies the send action
 * through setSendOnClick and can cover the dialog with a loading overlay through showLoading,
 * while the cancel button just cancels the dialog.
 */
package cz.daldazo.event.layout;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import cz.daldazo.event.MainActivity;
import cz.daldazo.event.R;

public class CateringConfirmDialog extends Dialog
{
    private FrameLayout loading;
    private TextView send;
    private MainActivity activity;

    public CateringConfirmDialog(MainActivity activity)
    {
        super(activity);

        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setCancelable(true);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.confirm_dialog);

        Typeface reg = Typeface.createFromAsset(activity.getAssets(), "fonts/text_regular.ttf");

        loading = (FrameLayout) findViewById(R.id.loading_overlay);

        TextView txt = (TextView) findViewById(R.id.txt);
        TextView txt1 = (TextView) findViewById(R.id.txt1);
        send = (TextView) findViewById(R.id.send_vote);

        TextView cancel = (TextView) findViewById(R.id.cancel_vote);

        txt.setTypeface(reg);
        txt1.setTypeface(reg);
        send.setTypeface(reg);
        cancel.setTypeface(reg);

        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                cancel();
            }
        });
    }

    /**
     * Call only after the dialog has been created, for example after show(), because send is
     * looked up in onCreate and is null before that.
     */
    public void setSendOnClick(View.OnClickListener clickListener)
    {
        send.setOnClickListener(clickListener);
    }

    /**
     * Nothing in this class hides the overlay again, so it stays visible for as long as the dialog
     * is shown.
     */
    public void showLoading()
    {
        loading.setVisibility(View.VISIBLE);
    }
}
