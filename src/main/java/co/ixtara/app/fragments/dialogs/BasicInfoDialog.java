/*
 * Profile dialog for editing first name, last name and nickname. Values given through the setters
 * before showing are put into the three fields by setValues. After that, each field's text
 * listener writes the trimmed text back and sets that field's changed flag, so the getters return
 * the edited values and callers can tell which fields were touched. isValid marks every blank
 * field with an error and fails if any field is blank. Nickname edits pass through a filter that
 * keeps only supported characters. The setValues, setEventHandlers and isValid hooks and mType
 * come from ProfileInfoDialog.
 */
package co.ixtara.app.fragments.dialogs;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.ixtara.app.R;

public class BasicInfoDialog extends ProfileInfoDialog {

    private String mFirstName;
    private String mLastName;
    private String mNickname;

    private TextView mFirstNameTv;
    private TextView mLastNameTv;
    private TextView mNicknameTv;

    private boolean mFirstNameChanged;
    private boolean mLastNameChanged;
    private boolean mNicknameChanged;

    public BasicInfoDialog() {
        super();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Set in onCreateView so the value is in place before onViewCreated calls into the base
        // class.
        mType = 1;
        return inflater.inflate(R.layout.fragment_dialog_basic_info, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mFirstNameTv = view.findViewById(R.id.firstName_tv);
        mLastNameTv = view.findViewById(R.id.lastName_tv);
        mNicknameTv = view.findViewById(R.id.nickname_tv);

        // Values are set before the listeners are attached; in the other order, the initial
        // setText would fire the listeners and mark every field as changed.
        setValues();
        setEventHandlers();

        // The filter is added after the text is set, so a preset nickname is shown as given and
        // only later typing or pasting is filtered.
        mNicknameTv.setFilters(new InputFilter[]{new NicknameFilter()});
    }

    @Override
    protected void setValues() {
        super.setValues();
        mFirstNameTv.setText(mFirstName);
        mLastNameTv.setText(mLastName);
        mNicknameTv.setText(mNickname);
    }

    @Override
    protected boolean isValid() {
        // Every field is checked, so all blank fields show errors at once. Text made only of
        // spaces counts as blank.
        if (mFirstNameTv.getText().toString().trim().isEmpty())
            mFirstNameTv.setError(getString(R.string.enter_first_name));
        if (mLastNameTv.getText().toString().trim().isEmpty())
            mLastNameTv.setError(getString(R.string.enter_last_name));
        if (mNicknameTv.getText().toString().trim().isEmpty())
            mNicknameTv.setError(getString(R.string.enter_your_nickname));
        return !(mFirstNameTv.getText().toString().trim().isEmpty()
                || mLastNameTv.getText().toString().trim().isEmpty()
                || mNicknameTv.getText().toString().trim().isEmpty());
    }

    @Override
    protected void setEventHandlers() {
        super.setEventHandlers();

        mFirstNameTv.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The stored value is trimmed while the field keeps its spaces: "  Sam " is stored
                // as "Sam".
                mFirstName = mFirstNameTv.getText().toString().trim();
                // Set on any edit, even one that ends with the original text.
                mFirstNameChanged = true;
            }
        });

        mLastNameTv.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                mLastName = mLastNameTv.getText().toString().trim();
                mLastNameChanged = true;
            }
        });

        mNicknameTv.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                mNickname = mNicknameTv.getText().toString().trim();
                mNicknameChanged = true;
            }
        });
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setNickname(String nickname) {
        mNickname = nickname;
    }

    public String getNickname() {
        return mNickname;
    }

    /**
     * Gives empty bodies for the two other callbacks so the listeners above only need
     * afterTextChanged.
     */
    public abstract static class TextWatcher implements android.text.TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    }

    private class NicknameFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            boolean keepIt = true;
            for (int i = start; i < end; ++i) {
                if (!isSupported(source.charAt(i))) {
                    keepIt = false;
                    break;
                }
            }
            if (keepIt)
                return null;
            else {
                int sourceLen = end - start;
                char[] v = new char[sourceLen];
                TextUtils.getChars(source, start, end, v, 0);
                StringBuilder stringBuffer = new StringBuilder(sourceLen);
                for (char aV : v) {
                    if (isSupported(aV))
                        stringBuffer.append(aV);
                }
                return stringBuffer.toString();
            }
        }

        /**
         * Accepts the Arabic letters from 'ء' to 'ي', the Arabic-Indic digits, ASCII letters and
         * digits, and underscore.
         */
        private boolean isSupported(char source) {
            return (source >= 'ء' && source <= 'ي')
                    || (source >= '٠' && source <= '٩')
                    || (source >= 'A' && source <= 'Z')
                    || (source >= 'a' && source <= 'z')
                    || (source >= '0' && source <= '9')
                    || source == '_';
        }
    }

    public boolean isFirstNameChanged() {
        return mFirstNameChanged;
    }

    public boolean isLastNameChanged() {
        return mLastNameChanged;
    }

    public boolean isNicknameChanged() {
        return mNicknameChanged;
    }

    public void setFirstNameChanged(boolean firstNameChanged) {
        mFirstNameChanged = firstNameChanged;
    }

    public void setLastNameChanged(boolean lastNameChanged) {
        mLastNameChanged = lastNameChanged;
    }
}
