/*
 * Shows a title-less dialog that asks for a password and, in some cases, the user's name, then
 * hands the entered text to a PasswordListener. Callers configure it through the chained setters
 * before showing it, because onCreate reads the type and caption once, when the dialog is first
 * built. onCreate uses the type and stored preferences to decide which inputs are visible. onClick
 * checks only the visible inputs, reports the name before the password and dismisses; the cancel
 * button cancels the dialog.
 */
package cz.daldazo.event.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import cz.daldazo.event.IntroFragment;
import cz.daldazo.event.R;
import cz.daldazo.event.helpers.PreferencesHelper;

import timber.log.Timber;

public class PasswordDialog extends Dialog implements View.OnClickListener {

    private PasswordListener mListener;
    private EditText mNameEdit;
    private EditText mPasswordEdit;
    private TextView mPasswordCaption;
    private TextView mContinueButton;
    private TextView mCancelButton;
    private TextView mNameCaption;
    private PasswordDialogType dialogType;
    private String mPasswordValue;
    private String mCaption;


    public PasswordDialog(Context context) {
        super(context);
    }

    public PasswordDialog(Context context, int style) {
        super(context, style);
    }

    /**
     * Only subclasses can use this constructor. It lets a cancel listener be attached, which runs
     * when the cancel button calls cancel().
     */
    protected PasswordDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * A null type, which is what the dialog has when this is never called, behaves like event and
     * catering: the name is hidden and the password is shown.
     */
    public PasswordDialog setType(PasswordDialogType type) {
        dialogType = type;
        return this;
    }

    public PasswordDialog setPassword(String password) {
        mPasswordValue = password;
        return this;
    }

    public PasswordDialog setListener(PasswordListener listener) {
        mListener = listener;

        return this;
    }

    /**
     * An empty or null caption leaves the password label at its default string.
     */
    public PasswordDialog setCaption(String caption) {
        mCaption = caption;
        return this;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, as Android rejects window features requested after the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_password);

        if(getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Clearing these flags lets the dialog window take keyboard focus, and the soft input
            // mode asks for the keyboard to be shown when the dialog appears.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        Typeface regularFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/text_regular.ttf");
        Typeface fontLight = Typeface.createFromAsset(getContext().getAssets(), "fonts/text_light.ttf");

        mContinueButton = (TextView)findViewById(R.id.button_continue);
        mContinueButton.setTypeface(regularFont);
        mContinueButton.setOnClickListener(this);

        mCancelButton = (TextView) findViewById(R.id.button_cancel);
        mCancelButton.setTypeface(regularFont);
        mCancelButton.setOnClickListener(this);

        mNameEdit = (EditText) findViewById(R.id.name_value);
        mNameEdit.setTypeface(fontLight);

        mNameCaption = (TextView)findViewById(R.id.name_caption);
        mNameCaption.setTypeface(regularFont);

        mPasswordEdit = (EditText) findViewById(R.id.password_value);
        mPasswordEdit.setTypeface(fontLight);
        // Focus goes to the password field so that the keyboard opened just below types into it.
        mPasswordEdit.requestFocus();

        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mPasswordEdit, InputMethodManager.SHOW_IMPLICIT);

        mPasswordCaption = (TextView)findViewById(R.id.password_caption);
        mPasswordCaption.setTypeface(regularFont);

        if (!TextUtils.isEmpty(mCaption)) {
            mPasswordCaption.setText(mCaption);
        } else {
            mPasswordCaption.setText(getContext().getString(R.string.password_caption_default));
        }

        Timber.d("dialog type %s", dialogType);
        // Only the question type can show the name input, and only while no name has been saved;
        // every other type hides it.
        if (dialogType == PasswordDialogType.question) {
            if (!PreferencesHelper.isNameSaved(getContext())) {
                mNameEdit.setVisibility(View.VISIBLE);
                mNameCaption.setVisibility(View.VISIBLE);
            } else {
                mNameEdit.setVisibility(View.GONE);
                mNameCaption.setVisibility(View.GONE);
            }
            // -1 means no event is chosen; in that case the password input stays visible whatever
            // the stored zone state is.
            long eid = PreferenceManager.getDefaultSharedPreferences(getContext()).getLong(IntroFragment.KEY_CHOSEN_EVENT_ID, -1);
            // The password field is hidden when the private zone password is already known or the zone is unlocked
            if (eid > -1 && (!TextUtils.isEmpty(PreferencesHelper.getPassword(getContext(), eid, PreferencesHelper.PasswordType.privateZonePassword)) || !PreferencesHelper.isPrivateZoneLocked(getContext(), eid))) {
                mPasswordEdit.setVisibility(View.GONE);
                mPasswordCaption.setVisibility(View.GONE);
            }
        } else {
            mNameEdit.setVisibility(View.GONE);
            mNameCaption.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        Timber.d("onClick");
        switch (view.getId()) {
            case R.id.button_continue: {
                // Checks run on the password first, then on the name. A failed check sets an error
                // on the field and breaks out of the switch, which leaves the dialog open.
                if (mPasswordEdit.getVisibility() == View.VISIBLE && TextUtils.isEmpty(mPasswordEdit.getText())) {
                    mPasswordEdit.setError("Je t\u0159eba zadat heslo");
                    break;
                }
                if (mNameEdit.getVisibility() == View.VISIBLE) {

                    if (TextUtils.isEmpty(mNameEdit.getText())) {
                        mNameEdit.setError("Je t\u0159eba zadat Va\u0161e jm\u00e9no");
                        break;
                    } else if (mListener != null) {
                        mListener.onNameSet(mNameEdit.getText().toString());
                    }
                }
                // Called even when the password input is hidden, and then it passes the hidden
                // field's text. For example, with the question type, a saved name and a stored
                // zone password, both inputs are hidden, so continue calls onPasswordSet at once
                // and dismisses. Without a listener the dialog still just closes.
                if (mListener != null) {
                    mListener.onPasswordSet(mPasswordEdit.getText().toString());
                }
                dismiss();
            }
            break;

            case R.id.button_cancel: {
                cancel();
            }
            break;
        }
    }

    /**
     * Receives the dialog's results. On continue, onNameSet runs first, but only when the name
     * input is shown and filled, and onPasswordSet runs after it.
     */
    public static interface PasswordListener {
        void onPasswordWrong();
        void onPasswordSet(String password);
        void onNameSet(String name);
    }

    /**
     * Within this class only question changes the layout; event and catering show the same single
     * password input.
     */
    public enum PasswordDialogType {
        event,
        catering,
        question
    }
}
