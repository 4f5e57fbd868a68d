/*
 * A dialog preference whose behaviour depends on its "type" XML attribute. In "set" mode it stores
 * a password typed twice into Hawk storage. In "check" mode it flips and persists a boolean once
 * the stored password is typed. In "list" mode it asks for the stored password, then shows a
 * single-choice list of names and persists the integer value that matches the chosen name.
 * checkPassword compares the first field with either the confirmation field or the Hawk-stored
 * password, and onDialogClosed persists nothing unless that comparison passes.
 */
package com.melvodex.yamato.slideshowclock;

import android.content.Context;
import android.preference.DialogPreference;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;

class PasswordDialogPreference extends DialogPreference {
    private Context mContext;
    private boolean mCheck;
    private LinearLayout mLayout;
    private TextView mTextMsg, mLabelPW1, mLabelPW2;
    private ListView mListCalendar;
    private EditText mTextPassword1, mTextPassword2;
    private String mType;
    private ArrayAdapter<String> mListAdapter;
    private ArrayList<String> mListCalendarNames;
    private ArrayList<Integer> mListCalendarValues;

    private static final String CONST_PASSWORD_PARAMETER = "txtCalendarPassword";
    private static final String CONST_TYPE_CHECK = "check";
    private static final String CONST_TYPE_SET = "set";
    private static final String CONST_TYPE_LIST = "list";

    public PasswordDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Every later branch compares mType with the three type constants. In list mode both
        // dialog buttons are removed, so the dialog closes only through a list click or an
        // explicit dismiss.
        mType = attrs.getAttributeValue(null, "type");
        if (mType.compareTo(CONST_TYPE_LIST) == 0) {
            setPositiveButtonText(null);
            setNegativeButtonText(null);
        }
        mContext = context;
    }

    /**
     * Builds the single-choice list with an empty adapter. Names are added only after the password
     * has been accepted in list mode, and there the click listener set here is replaced.
     */
    private void initCalendar(Context context){
        mListAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice);
        mListCalendar = new ListView(context);
        mListCalendar.setAdapter(mListAdapter);
        mListCalendar.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListCalendar.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(
                    AdapterView<?> parent, View view, int position, long id) {
            }
        });
    }

    @Override
    protected View onCreateDialogView() {
        // The whole view tree is rebuilt each time the dialog opens, so the fields start empty and
        // the list starts unfilled.
        initCalendar(mContext);
        mLayout = new LinearLayout(mContext);
        mLayout.setOrientation(LinearLayout.VERTICAL);
        mTextMsg = new TextView(mContext);
        mTextMsg.setSingleLine(false);

        mLabelPW1 = new TextView(mContext);
        mLabelPW1.setText(R.string.def_password);
        mTextPassword1 = new EditText(mContext);
        mTextPassword1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        mLayout.addView(mLabelPW1);
        mLayout.addView(mTextPassword1);

        // Each focus change on either field runs checkPassword(true). Once both fields are
        // non-empty and differ, the mismatch toast appears.
        if (mType.compareTo(CONST_TYPE_SET) == 0) {
            mTextMsg.setText(R.string.opt_calendar_password_dialog_msg);
            mTextPassword1.setOnFocusChangeListener(new EditText.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    checkPassword(true);
                }
            });

            mLabelPW2 = new TextView(mContext);
            mLabelPW2.setText(R.string.def_password_confirm);
            mTextPassword2 = new EditText(mContext);
            mTextPassword2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            mTextPassword2.setOnFocusChangeListener(new EditText.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    checkPassword(true);
                }
            });

            mLayout.addView(mLabelPW2);
            mLayout.addView(mTextPassword2);
            mLayout.addView(mTextMsg);
        }
        else if (mType.compareTo(CONST_TYPE_LIST) == 0) {
            // The keyboard's action key hides the keyboard and checks the typed text against the
            // stored password. On success the field is removed and either the names are loaded or
            // the label shows an error when there are none. On failure the dialog is dismissed.
            mTextPassword1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    InputMethodManager im =
                            (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    im.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    if (checkPassword(false) == true) {
                        if (mListCalendarNames != null && mListCalendarNames.size() > 0) {
                            int i;
                            mLayout.removeView(mLabelPW1);
                            for (i = 0; i < mListCalendarNames.size(); i++) {
                                mListAdapter.add(mListCalendarNames.get(i));
                            }
                        }
                        else{
                            mLabelPW1.setText(R.string.msg_err_google_cal);
                        }
                        mLayout.removeView(mTextPassword1);
                    }
                    else {
                        PasswordDialogPreference.this.getDialog().dismiss();
                        return false;
                    }
                    return true;
                }
            });

            // 起動時のプリファレンス指定でListの項番を一致させる
            // そのため、エントリバリューリストに値の追加が終わっている事が前提
            int nCalViewID = Integer.parseInt(getPersistedString("-1"));
            // The persisted default "-1" means nothing is selected. With persisted "7" and values
            // [3, 7], position 1 is checked. This relies on setEntryValues having filled
            // mListCalendarValues beforehand.
            if (nCalViewID >= 0) {
                int nPosition = mListCalendarValues.indexOf(nCalViewID);
                mListCalendar.setItemChecked(nPosition, true);
            }
            // There is no positive button, so a click calls onDialogClosed(true) directly. That
            // call checks the password again from the removed field's text, which the EditText
            // object still holds, and then persists the checked item's value.
            mListCalendar.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    mListCalendar.setItemChecked(position, true);
                    onDialogClosed(true);
                    PasswordDialogPreference.this.getDialog().dismiss();
                }
            });
            mLayout.addView(mListCalendar);
        }
        return mLayout;
    }

    /**
     * Copies the display names as plain strings; each index must line up with the same index
     * passed to setEntryValues.
     */
    protected void setEntries(CharSequence[] entries) {
        mListCalendarNames = new ArrayList<>();
        for (int i = 0; i < entries.length; i++) {
            mListCalendarNames.add(entries[i].toString());
        }
    }

    /**
     * Each value must be a decimal integer, otherwise parseInt throws NumberFormatException.
     */
    protected void setEntryValues(CharSequence[] entryValues) {
        mListCalendarValues = new ArrayList<>();
        for (int i = 0; i < entryValues.length; i++) {
            mListCalendarValues.add(Integer.parseInt(entryValues[i].toString()));
        }
    }

    /**
     * Returns the display name for the current selection. Before the dialog is built, it maps the
     * stored preference through the value list: stored "7", values [3, 7] and names [A, B] give
     * "B". An unparsable or unknown value gives "". Afterwards it reads the list's checked
     * position and returns "" while the list is empty or nothing is checked.
     */
    protected String getEntry(){
        if (mListCalendarNames == null) return "";
        if (mListCalendar == null) {
            String strValue = getSharedPreferences().getString(getKey(),"");
            int nPosition;
            try {
                nPosition = mListCalendarValues.indexOf(Integer.parseInt(strValue));
                if (nPosition >= 0)
                    return mListCalendarNames.get(nPosition);
                else
                    return "";
            }
            catch (Exception e) {
                return "";
            }
        }
        int nPosition = mListCalendar.getCheckedItemPosition();
        if (mListAdapter.getCount() != 0 && nPosition >= 0)
            return mListAdapter.getItem(nPosition);
        else
            return "";
    }

    /**
     * An empty field on either side returns false without a toast. Differing non-empty texts show
     * a toast and return false, and only identical texts return true.
     */
    private boolean checkPassword(boolean bCheckPassword2) {
        String pw1, pw2;
        pw1 = mTextPassword1.getText().toString();

        if (bCheckPassword2 == true) {
            pw2 = mTextPassword2.getText().toString();
        }
        else {
            // 第２パスワードをリポジトリから取得
            Hawk.init(mContext).build();
            // With no password ever stored, pw2 is empty and nothing matches.
            pw2 = Hawk.get(CONST_PASSWORD_PARAMETER, "");
        }
        if (pw1.length() == 0 || pw2.length() == 0) {
            return false;
        } else {
            if (pw1.compareTo(pw2) != 0) {
                Toast.makeText(mContext, R.string.msg_err_password_different, Toast.LENGTH_LONG).show();
                return false;
            }
            else{
                return true;
            }
        }
    }

    /**
     * In set mode only the marker "passwordwasset" goes into the preference, and the password
     * itself goes into Hawk. The other modes persist only when the first field matches the stored
     * password.
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            if (mType.compareTo(CONST_TYPE_SET) == 0) {
                if (checkPassword(true) == true) {
                    persistString("passwordwasset");
                    // パスワードをリポジトリに登録
                    Hawk.init(mContext).build();
                    Hawk.put(CONST_PASSWORD_PARAMETER, mTextPassword1.getText().toString());
                }
            } else {
                if (checkPassword(false)) {
                    if (mType.compareTo(CONST_TYPE_LIST) == 0) {
                        int nPosition = mListCalendar.getCheckedItemPosition();
                        if (nPosition >= 0)
                            persistString(mListCalendarValues.get(nPosition).toString());
                    }
                    // Flips mCheck and persists the new value in a single step. mCheck starts as
                    // whatever the caller passed to setCheck.
                    if (mType.compareTo(CONST_TYPE_CHECK) == 0)
                        persistBoolean(mCheck ^= true);
                }
            }
        }
        super.onDialogClosed(positiveResult);
    }

    /**
     * Exposes the in-memory flag that check mode flips and persists.
     */
    protected boolean isChecked() {
        return mCheck;
    }

    protected void setCheck(boolean setCheck) {
        this.mCheck = setCheck;
    }
}
